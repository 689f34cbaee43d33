package com.miberix.provjera;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import examserver.ExamServer;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the exam server's replacement from stubs/ on a free port and points the app at it. */
public abstract class JobTestSupport {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    HttpServer server;
    File data;

    @Before
    public void startServer() throws Exception {
        data = folder.newFolder("data");
        server = ExamServer.start(0, data, new File("stubs/examserver/baza.txt"));
        Form1.URLServer = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The exam server unreachable (a port that nobody listens on), or back again. */
    void serverDown(boolean down) throws java.io.IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            Form1.URLServer = "http://127.0.0.1:" + (down ? free.getLocalPort() : server.getAddress().getPort()) + "/";
        }
    }

    static NetworkInfo wifi;

    /** The phone's network off, or back as it was. */
    static void network(boolean on) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        if (!on) wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? wifi : null);
    }

    /** A request as another phone or the teacher's app sends it. */
    String http(String path) throws Exception {
        try (InputStream in = new URL(Form1.URLServer + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A file in the server's data folder, or null. */
    String file(String name) {
        return read(new File(data, name));
    }

    static String read(File f) {
        try {
            return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Runs the main looper (100 ms of app time a step) until the value is there; its background tasks run for real. */
    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return null;
    }

    /** Form1 as a student uses it: a name, Pokreni. */
    static Form1 pokreni(String name) {
        Form1 form1 = Robolectric.buildActivity(Form1.class).setup().get();
        ((EditText) form1.findViewById(R.id.Ime)).setText(name);
        form1.findViewById(R.id.Pokreni).performClick();
        return form1;
    }

    /** The Intent of the test screen that Form1 starts for the student. */
    static Intent join(String name) throws InterruptedException {
        Form1 form1 = pokreni(name);
        Intent intent = waitFor(() -> shadowOf(form1).getNextStartedActivity());
        assertNotNull("Form1 started no test screen", intent);
        return intent;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(android.app.Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Whether the newest alert says that, once the app's requests have come back. */
    static boolean alerted(String message) throws InterruptedException {
        return waitFor(() -> message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))) != null;
    }

    /** The positive button of the dialog on the screen. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
