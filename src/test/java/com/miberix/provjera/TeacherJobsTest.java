/*
 * Drives the teacher screens against the local exam server. Logging in with the password opens
 * Form5, Form5 loads subjects and opens Form6 to pick questions, Izradi test creates a test and
 * opens Form7, and Form7 shows results, saves and prints reports, and ends the test. The helpers
 * chain in that order, and startTest builds the whole path to a running Form7 for PIN 147. back()
 * plays Form6's back key together with the result delivery Form5 then receives. Checks read the
 * server's files in the data folder and the files written to the app's external files folder.
 */
package com.miberix.provjera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Extending JobTestSupport gives each test a freshly started server, an empty data folder, and
 * Form1.URLServer pointing at that server.
 */
@RunWith(RobolectricTestRunner.class)
public class TeacherJobsTest extends JobTestSupport {

    /** Form1 as the teacher logs in: the Form5 it starts, once the subjects have come. */
    static Form5 teacher() throws InterruptedException {
        // Clicking the second radio child switches to the teacher login, and pass is the password
        // that opens Form5.
        Form1 form1 = Robolectric.buildActivity(Form1.class).setup().get();
        ((RadioButton) ((android.widget.RadioGroup) form1.findViewById(R.id.radioUser)).getChildAt(1)).performClick();
        ((EditText) form1.findViewById(R.id.Ime)).setText("pass");
        form1.findViewById(R.id.Pokreni).performClick();
        // Form1 starts Form5 right on the click, so its Intent is read at once and used to build a
        // real Form5.
        Form5 form5 = Robolectric.buildActivity(Form5.class, shadowOf(form1).getNextStartedActivity()).setup().get();
        // The subject spinner fills only after the server answers, so later steps wait here until
        // it has items.
        waitFor(() -> ((Spinner) form5.findViewById(R.id.SpinnerPredmeti)).getCount() > 0);
        return form5;
    }

    /**
     * findViewsWithText matches, case-insensitively, any view whose text contains the string,
     * anywhere in the window. The first match is clicked; with no match, get(0) throws
     * IndexOutOfBoundsException.
     */
    static void click(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** The questions button on Form5 for the subject at that spinner position: the Form6 it opens. */
    static Form6 questions(Form5 form5, int subject) throws InterruptedException {
        ((Spinner) form5.findViewById(R.id.SpinnerPredmeti)).setSelection(subject);
        // The Form6 Intent is awaited rather than read at once because it arrives asynchronously.
        click(form5, "Odaberi pitanja");
        Intent intent = waitFor(() -> shadowOf(form5).getNextStartedActivity());
        return Robolectric.buildActivity(Form6.class, intent).setup().get();
    }

    static void pick(Form6 form6, int... rows) {
        ListView list = form6.findViewById(R.id.list);
        // Clicks rows in the given order, which matters because the chosen questions are kept in
        // click order.
        for (int row : rows) list.performItemClick(null, row, list.getItemIdAtPosition(row));
    }

    /** Form6's back, and Form5 taking its result as Android hands it over. */
    static void back(Form5 form5, Form6 form6) {
        form6.onBackPressed();
        // A plain back gives RESULT_CANCELED with no data, and receiveResult hands exactly that to
        // Form5 as the system would.
        shadowOf(form5).receiveResult(new Intent(form5, Form6.class), Activity.RESULT_CANCELED, null);
    }

    /** Matematika, questions 3 then 1 chosen, a test made with the given time and jokers: the Form7 it opens, with its controller. */
    ActivityController<Form7> startTest(String minutes, String jokers) throws Exception {
        // Rows 2 and 0 of Matematika are questions 3 and 1 (row + 1), clicked in that order.
        Form5 form5 = teacher();
        Form6 form6 = questions(form5, 0);
        pick(form6, 2, 0);
        back(form5, form6);
        ((EditText) form5.findViewById(R.id.MaxVrijeme)).setText(minutes);
        ((EditText) form5.findViewById(R.id.BrojJokera)).setText(jokers);
        // Izradi test asks for confirmation first, and confirm accepts it.
        click(form5, "Izradi test");
        confirm();
        Intent intent = waitFor(() -> shadowOf(form5).getNextStartedActivity());
        // The questions file has five ~-separated fields before the first question text, so field
        // 5 must be the first picked question.
        assertEquals("Koji je broj prost?", waitFor(() -> file("questions147.txt")).split("~")[5]);
        return Robolectric.buildActivity(Form7.class, intent).setup();
    }

    /**
     * Matematika lists 4 questions. Picking rows 3 and 0 sets the title count to 2, and a long
     * press toasts the full text of the pressed row's question.
     */
    @Test
    public void chooseQuestionsInClickOrder() throws Exception {
        Form5 form5 = teacher();
        assertEquals("Matematika", ((Spinner) form5.findViewById(R.id.SpinnerPredmeti)).getSelectedItem());
        Form6 form6 = questions(form5, 0);
        ListView list = form6.findViewById(R.id.list);
        assertEquals(4, list.getCount());
        pick(form6, 3, 0);
        assertEquals(form6.getString(R.string.f6_s1) + " 2", form6.getTitle().toString());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertEquals("Koliko stupnjeva ima pravi kut?", ShadowToast.getTextOfLatestToast());

        // Menu 21 lists the picked questions, numbered in click order, so row 3's question comes
        // first.
        shadowOf(form6).clickMenuItem(21);
        assertEquals(" 1. Koliko je 2 na desetu?\n 2. Koliko je 7 x 8?\n",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Menu 1 checks all four rows, and menu 11 clears every check.
        shadowOf(form6).clickMenuItem(1);
        assertEquals(form6.getString(R.string.f6_s1) + " 4", form6.getTitle().toString());
        shadowOf(form6).clickMenuItem(11);
        assertEquals(0, list.getCheckedItemCount());
        // Rows 1, 2 and 0 map to IDs 2, 3 and 1, which Form5 keeps as 2;3;1; with a trailing
        // separator; textView4 reports the count 3.
        pick(form6, 1, 2, 0);
        back(form5, form6);
        assertEquals(form5.getString(R.string.f5_s1) + " 3 " + form5.getString(R.string.f5_s2),
                text(form5, R.id.textView4));
        assertEquals("2;3;1;", form5.PitanjaIDS);
    }

    /**
     * With radioButton3 checked, subject 1 offers one question, which Form5.arrPitanja holds, and
     * radioButton1 is disabled afterwards.
     */
    @Test
    public void eachGameLoadsItsQuestionTypeAndASubjectWithoutThemToasts() throws Exception {
        Form5 form5 = teacher();
        ((RadioButton) form5.findViewById(R.id.radioButton3)).setChecked(true);
        Form6 form6 = questions(form5, 1);
        assertEquals("Koje more zapljuskuje hrvatsku obalu?", Form5.arrPitanja.get(0).getNaziv());
        assertEquals(1, ((ListView) form6.findViewById(R.id.list)).getCount());
        assertFalse(form5.findViewById(R.id.radioButton1).isEnabled());

        // Subject 2 has no question for that choice, so Odaberi pitanja toasts f5_s9 and starts no
        // Form6.
        Form5 physics = teacher();
        ((RadioButton) physics.findViewById(R.id.radioButton3)).setChecked(true);
        ((Spinner) physics.findViewById(R.id.SpinnerPredmeti)).setSelection(2);
        click(physics, "Odaberi pitanja");
        assertEquals(physics.getString(R.string.f5_s9), waitFor(() -> ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(physics).getNextStartedActivity());
    }

    /**
     * Izradi test with nothing chosen toasts f5_s8. IzradiDefinitivno is then called directly to
     * check the time and joker fields alone.
     */
    @Test
    public void startTestSendsTheChoiceAndRefusesWrongValues() throws Exception {
        Form5 form5 = teacher();
        EditText time = form5.findViewById(R.id.MaxVrijeme);
        EditText jokers = form5.findViewById(R.id.BrojJokera);
        click(form5, "Izradi test");
        confirm();
        assertEquals(form5.getString(R.string.f5_s8), ShadowToast.getTextOfLatestToast());
        // A time of 0 or an empty time is refused with f5_s6.
        time.setText("0");
        form5.IzradiDefinitivno();
        assertEquals(form5.getString(R.string.f5_s6), ShadowToast.getTextOfLatestToast());
        time.setText("");
        form5.IzradiDefinitivno();
        assertEquals(form5.getString(R.string.f5_s6), ShadowToast.getTextOfLatestToast());
        // With time 7, jokers of 5 or empty are refused with f5_s7.
        time.setText("7");
        jokers.setText("5");
        form5.IzradiDefinitivno();
        assertEquals(form5.getString(R.string.f5_s7), ShadowToast.getTextOfLatestToast());
        jokers.setText("");
        form5.IzradiDefinitivno();
        assertEquals(form5.getString(R.string.f5_s7), ShadowToast.getTextOfLatestToast());

        // Volume keys step the focused number field and are consumed. Jokers stay at 4 going up,
        // and time stays at 1 going down and goes from 1 to 2 going up.
        jokers.setText("4");
        jokers.requestFocus();
        assertTrue(form5.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals("4", jokers.getText().toString());
        time.setText("1");
        time.requestFocus();
        form5.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("1", time.getText().toString());
        form5.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("2", time.getText().toString());

        ((RadioButton) form5.findViewById(R.id.radioButton2)).setChecked(true);
        ((Switch) form5.findViewById(R.id.Izmijesaj)).setChecked(true);
        // Game type 2 with Izmijesaj on and subject 1's rows 2 and 0 must hand mode=2&PIN=147 to
        // Form7. It must also write a questions file with those two questions in pick order.
        Form6 form6 = questions(form5, 1);
        pick(form6, 2, 0);
        back(form5, form6);
        click(form5, "Izradi test");
        confirm();
        Intent intent = waitFor(() -> shadowOf(form5).getNextStartedActivity());
        assertEquals("mode=2&PIN=147", intent.getStringExtra("args"));
        String questions = waitFor(() -> file("questions147.txt"));
        // The file opens with five header fields; then come each question's text and the fields
        // that follow it.
        assertTrue(questions, questions.startsWith("2~1~2~2~4~Koliko kontinenata ima Zemlja?~-~5~6~8~7~4~Glavni grad Hrvatske je~"));
    }

    /**
     * With the server unreachable, Form5 toasts f2_s3 on opening, and Odaberi pitanja starts
     * nothing.
     */
    @Test
    public void anUnreachableServerIsShownAndOpensNoScreen() throws Exception {
        serverDown(true);
        Form5 form5 = Robolectric.buildActivity(Form5.class).setup().get();
        assertEquals(form5.getString(R.string.f2_s3), waitFor(() -> ShadowToast.getTextOfLatestToast()));
        click(form5, "Odaberi pitanja");
        assertNull(shadowOf(form5).getNextStartedActivity());

        // With a question chosen, creating the test against a dead server also toasts f2_s3 and
        // starts no Form7. ShadowToast.reset clears the earlier toast so waitFor sees only a new
        // one.
        serverDown(false);
        Form5 teacher = teacher();
        Form6 form6 = questions(teacher, 0);
        pick(form6, 0);
        back(teacher, form6);
        serverDown(true);
        ShadowToast.reset();
        click(teacher, "Izradi test");
        confirm();
        assertEquals(teacher.getString(R.string.f2_s3), waitFor(() -> ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(teacher).getNextStartedActivity());
    }

    /**
     * Form7 loads the results page within 600 ms of app time. Menu 11 switches it to the solutions
     * page, and menu 1 switches it back.
     */
    @Test
    public void watchResultsAndSolutions() throws Exception {
        ActivityController<Form7> screen = startTest("5", "1");
        Form7 form7 = screen.get();
        WebView results = form7.findViewById(R.id.Rezultati);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Form1.URLServer + "rez.php?mode=1&PIN=147", shadowOf(results).getLastLoadedUrl());
        shadowOf(form7).clickMenuItem(11);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Form1.URLServer + "solutions147.html", shadowOf(results).getLastLoadedUrl());
        shadowOf(form7).clickMenuItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Form1.URLServer + "rez.php?mode=1&PIN=147", shadowOf(results).getLastLoadedUrl());

        // After recreate, the old WebView is set to about:blank and still shows it 600 ms later,
        // so the old instance no longer reloads results.
        screen.recreate();
        results.loadUrl("about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("about:blank", shadowOf(results).getLastLoadedUrl());
    }

    /**
     * Waits until the file in the app's external files folder contains </table>, so a file still
     * being written is never compared half-done.
     */
    String saved(String name) throws Exception {
        File f = new File(org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        return waitFor(() -> {
            String s = read(f);
            return s != null && s.contains("</table>") ? s : null;
        });
    }

    /**
     * Appends one answer line, with %3B as an encoded semicolon, so the saved file has a result
     * row to order against.
     */
    @Test
    public void saveSolutionsWritesDateSolutionsAndResults() throws Exception {
        Form7 form7 = startTest("5", "0").get();
        http("odg.php?datoteka=answers147.txt&text=Ivan_Horvat%3B10&mode=a");
        File dir = form7.getExternalFilesDir(null);
        shadowOf(form7).clickMenuItem(21);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Saving with an empty file name toasts f7_s6 and writes no file.
        dialog.findViewById(R.id.SaveTest).performClick();
        assertEquals(form7.getString(R.string.f7_s6), ShadowToast.getTextOfLatestToast());
        assertEquals(0, dir.list().length);

        shadowOf(form7).clickMenuItem(21);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.NazivDatoteke)).setText("ispit");
        dialog.findViewById(R.id.SaveTest).performClick();
        assertEquals(form7.getString(R.string.f7_s5), ShadowToast.getTextOfLatestToast());
        String html = saved("ispit.html");
        int date = html.indexOf(form7.getString(R.string.f7_s7));
        int solutions = html.indexOf("<h3>Rješenja</h3>");
        int blank = html.indexOf("<br><br>", solutions);
        int results = html.indexOf("Ivan Horvat");
        assertTrue(html, date > 0 && date < solutions && solutions < blank && blank < results);
        assertTrue(html, html.contains("background-color:green; color:white;"));
    }

    /** Robolectric's PrintManager stands for the device's: it keeps the name of the job it is given. */
    @Implements(PrintManager.class)
    public static class ShadowPrinter {
        /**
         * Name of the last print job, which stays null until print is called.
         */
        static String job;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            job = name;
            // Returns no PrintJob; only the name is recorded.
            return null;
        }
    }

    /** Keeps each WebView by the page it loads, so that the test can play the end of the load. */
    @Implements(WebView.class)
    public static class ShadowLoadingWebView extends ShadowWebView {
        /**
         * Maps each loaded URL to the WebView that loaded it; a later load of the same URL
         * replaces the entry.
         */
        static final Map<String, WebView> loaded = new HashMap<>();
        @RealObject WebView real;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Runs the stock shadow first so getLastLoadedUrl keeps working.
            super.loadUrl(url);
            loaded.put(url, real);
        }
    }

    /**
     * Both shadows replace their classes for this test only.
     */
    @Test
    @Config(shadows = {ShadowPrinter.class, ShadowLoadingWebView.class})
    public void printReportWritesItWithoutColoursAndPrintsIt() throws Exception {
        Form7 form7 = startTest("5", "0").get();
        http("odg.php?datoteka=answers147.txt&text=Ivan_Horvat%3B10&mode=a");
        // Menu 31 writes report.html with the questions as an ordered list in pick order and grey
        // in place of colour, then loads it into a WebView.
        shadowOf(form7).clickMenuItem(31);
        String html = saved("report.html");
        assertTrue(html, html.contains("<ol><li>Koji je broj prost?</li><li>Koliko je 7 x 8?</li></ol>"));
        assertTrue(html, html.contains("lightgrey") && html.contains("Ivan Horvat") && !html.contains("background-color:green"));
        String url = "file://" + new File(form7.getExternalFilesDir(null), "report.html").getAbsolutePath();
        WebView page = waitFor(() -> ShadowLoadingWebView.loaded.get(url));
        // Nothing is printed until the page finishes loading. Playing onPageFinished by hand
        // starts the print job named after the app.
        assertNull(ShadowPrinter.job);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertEquals(form7.getString(R.string.app_name) + " Document", ShadowPrinter.job);
    }

    /**
     * Ending with the server down toasts f2_s3 and keeps Form7 open. With the server up, back asks
     * f7_s8, and on confirm Form7 finishes.
     */
    @Test
    public void endTestArchivesItSoNobodyCanJoin() throws Exception {
        Form7 form7 = startTest("5", "0").get();
        serverDown(true);
        form7.onBackPressed();
        confirm();
        assertEquals(form7.getString(R.string.f2_s3), waitFor(() -> ShadowToast.getTextOfLatestToast()));
        assertFalse(form7.isFinishing());
        serverDown(false);
        form7.onBackPressed();
        assertEquals(form7.getString(R.string.f7_s8), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        assertTrue(waitFor(form7::isFinishing));
        // The ended test's questions file is gone, and the data folder holds exactly one entry, a
        // folder of three files.
        assertNull(file("questions147.txt"));
        File[] archive = data.listFiles();
        assertEquals(1, archive.length);
        assertEquals(3, archive[0].list().length);

        // A student joining afterwards is never sent to a test screen.
        Form1 form1 = pokreni("Ana");
        assertNull(waitFor(() -> shadowOf(form1).getNextStartedActivity()));
    }
}
