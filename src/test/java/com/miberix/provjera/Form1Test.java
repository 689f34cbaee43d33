/*
 * Builds Form1 through its whole setup lifecycle, clicks Pokreni without typing anything into Ime,
 * and expects the newest toast to be the f1_s3 string resource.
 */
package com.miberix.provjera;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Form1Test {
    @Test
    public void emptyNameShowsToast() {
        Form1 form1 = Robolectric.buildActivity(Form1.class).setup().get();
        ((Button) form1.findViewById(R.id.Pokreni)).performClick();
        assertEquals(form1.getString(R.string.f1_s3), ShadowToast.getTextOfLatestToast());
    }
}
