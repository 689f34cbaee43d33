/*
 * Drives the student screens end to end against the local exam server that JobTestSupport starts
 * before each test. Most tests first create a test over HTTP with gentest.php, giving PIN 147, the
 * game type, the time in minutes, the jokers and the question IDs. They then join through Form1
 * and build Form2, Form3 or Form4 from the Intent that Form1 started. Lost network is played
 * through the ConnectivityManager shadow and a lost server through a port nobody listens on. What
 * a screen sent is read back from answers147.txt in the server's data folder.
 */
package com.miberix.provjera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import java.nio.file.Files;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Extending JobTestSupport gives every test a freshly started server, an empty data folder, and
 * Form1.URLServer pointing at that server.
 */
@RunWith(RobolectricTestRunner.class)
public class StudentJobsTest extends JobTestSupport {

    /**
     * Returns the drawable resource id that the button's current background was created from, so a
     * selected or unselected look can be compared with R.drawable constants.
     */
    static int background(Button b) {
        return shadowOf(b.getBackground()).getCreatedFromResId();
    }

    /**
     * Vrijeme=5 must reach Form3 as the tt extra in seconds, 5 × 60 = 300. The space in the typed
     * name becomes an underscore in Form1.player.
     */
    @Test
    public void joinStartsTheExamWithTimeAndShuffledAnswersKeepTheirRightNumber() throws Exception {
        // Mixed=1 lets the answer order change, so the loop below checks that each right-answer
        // number still points at the right text rather than at a fixed slot.
        http("gentest.php?PredmetID=1&VrstaIgre=1&PIN=147&Mixed=1&Vrijeme=5&Jokeri=0&PitanjaIDs=3;1;2;4;");
        Intent intent = join("Ivan Horvat");
        assertEquals(Form3.class.getName(), intent.getComponent().getClassName());
        assertEquals(300, intent.getExtras().getInt("tt"));
        assertEquals("Ivan_Horvat", Form1.player);
        assertEquals(4, Form1.TotalPitanja);
        assertEquals("Koji je broj prost?", Form1.arrPitanja[0]);
        String[] right = {"13", "56", "90", "1024"};
        // Answers sit four per question in arrOdgovori, and arrTocniOdgovori holds a 1-based slot.
        // Question i's right text is therefore at i*4 + slot - 1; for the second question with
        // slot 3 that is 4 + 3 - 1 = 6.
        for (int i = 0; i < 4; i++)
            assertEquals(right[i], Form1.arrOdgovori[i * 4 + Form1.arrTocniOdgovori[i] - 1]);
    }

    /**
     * With the questions file cut short, Form1 must keep waiting and start nothing, then start
     * Form2 once the whole file is there.
     */
    @Test
    public void joinKeepsPollingAnIncompleteQuestionList() throws Exception {
        http("gentest.php?PredmetID=1&VrstaIgre=2&PIN=147&Mixed=0&Vrijeme=1&Jokeri=0&PitanjaIDs=1;2;");
        File questions = new File(data, "questions147.txt");
        String whole = file("questions147.txt");
        // Keeps only the text before the question that starts with Koliko stupnjeva, so the file
        // holds an incomplete list.
        Files.write(questions.toPath(), whole.substring(0, whole.indexOf("Koliko stupnjeva")).getBytes("UTF-8"));
        Form1 form1 = pokreni("Ana");
        // waitFor gives up after 400 steps of 100 ms, about 40 s of app time, so null here means
        // Form1 started no screen during all of that time.
        assertNull(waitFor(() -> shadowOf(form1).getNextStartedActivity() == null ? null : "started"));
        assertEquals(form1.getString(R.string.f1_s4), text(form1, R.id.abc));
        // Writing the whole file back lets a later check find every question. VrstaIgre=2 leads to
        // Form2, and Vrijeme=1 gives tt = 1 × 60 = 60.
        Files.write(questions.toPath(), whole.getBytes("UTF-8"));
        Intent intent = waitFor(() -> shadowOf(form1).getNextStartedActivity());
        assertEquals(Form2.class.getName(), intent.getComponent().getClassName());
        assertEquals(60, intent.getExtras().getInt("tt"));
    }

    /**
     * Checking the second radio child switches Form1 to the teacher login, where Ime holds the
     * password.
     */
    @Test
    public void teacherPasswordOpensForm5AndAWrongOneIsAStudentName() throws Exception {
        Form1 form1 = Robolectric.buildActivity(Form1.class).setup().get();
        RadioGroup radio = form1.findViewById(R.id.radioUser);
        radio.check(radio.getChildAt(1).getId());
        ((EditText) form1.findViewById(R.id.Ime)).setText("pass");
        form1.findViewById(R.id.Pokreni).performClick();
        // The password pass opens Form5 at once; the Intent is read without waiting.
        assertEquals(Form5.class.getName(), shadowOf(form1).getNextStartedActivity().getComponent().getClassName());

        ((EditText) form1.findViewById(R.id.Ime)).setText("lozinka");
        form1.findViewById(R.id.Pokreni).performClick();
        assertEquals("lozinka", Form1.player);
        assertEquals(form1.getString(R.string.f1_s4), text(form1, R.id.abc));
        assertFalse(form1.findViewById(R.id.Pokreni).isEnabled());
    }

    /**
     * Walks Form3 through one exam of questions 3 and 1, kept in that order by Mixed=0, with two
     * jokers. The exam is then ended first with the server down and again with it back up.
     */
    @Test
    public void examNavigatesMarksUsesJokersAndSendsTheScore() throws Exception {
        http("gentest.php?PredmetID=1&VrstaIgre=1&PIN=147&Mixed=0&Vrijeme=5&Jokeri=2&PitanjaIDs=3;1;");
        ActivityController<Form3> screen = Robolectric.buildActivity(Form3.class, join("Ivan Horvat")).setup();
        Form3 exam = screen.get();
        // With Jokeri=2 the Joker2 button is visible and Joker3 is gone.
        assertEquals(View.VISIBLE, exam.findViewById(R.id.Joker2).getVisibility());
        assertEquals(View.GONE, exam.findViewById(R.id.Joker3).getVisibility());

        // Prev on the first question wraps to the last, and volume up moves forward, wrapping from
        // 2/2 back to 1/2.
        exam.findViewById(R.id.Prev).performClick();
        assertEquals("2/2", text(exam, R.id.ActiveQuestion));
        exam.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("1/2", text(exam, R.id.ActiveQuestion));
        assertEquals("Koji je broj prost?", text(exam, R.id.Question));

        // Tapping the question text opens a dialog whose WebView loads the link attached to that
        // question.
        exam.findViewById(R.id.Question).performClick();
        Dialog image = ShadowDialog.getLatestDialog();
        assertEquals("https://hr.wikipedia.org/wiki/Prosti_broj",
                shadowOf((WebView) image.findViewById(R.id.webView)).getLastLoadedUrl());
        image.dismiss();

        // The joker blanks a wrong answer, here B, to a single space and turns itself invisible
        // after one use.
        exam.findViewById(R.id.Joker1).performClick();
        assertEquals(" ", text(exam, R.id.AnswerB));
        assertEquals(View.INVISIBLE, exam.findViewById(R.id.Joker1).getVisibility());

        // The chosen answer turns darkgold while the unchosen ones keep gold.
        exam.findViewById(R.id.AnswerD).performClick();
        assertEquals(R.drawable.darkgold, background(exam.findViewById(R.id.AnswerD)));
        assertEquals(R.drawable.gold, background(exam.findViewById(R.id.AnswerA)));
        // A landscape configuration change must leave the same Form3 instance in place, so the
        // chosen answer and the running clock are not lost to recreation.
        Configuration turned = new Configuration(exam.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen.configurationChange(turned);
        assertSame(exam, screen.get());
        // After volume down changes question, the Question view on the new one is disabled, and
        // AnswerA is chosen there.
        exam.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(exam.findViewById(R.id.Question).isEnabled());
        exam.findViewById(R.id.AnswerA).performClick();

        // With the server unreachable, End first asks f3_s12. The send then fails with f3_s11, and
        // the exam stays open.
        serverDown(true);
        exam.findViewById(R.id.End).performClick();
        assertEquals(exam.getString(R.string.f3_s12), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        assertTrue(alerted(exam.getString(R.string.f3_s11)));
        confirm();
        String time = text(exam, R.id.Time);
        // One second of app time must change the Time text, showing the countdown kept running
        // after the failed send.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNotEquals(time, text(exam, R.id.Time));
        serverDown(false);
        // With the server back, End sends the answers. One right and one wrong out of two gives
        // 50.00 %, one line is appended to answers147.txt, and the last confirm finishes Form3.
        exam.findViewById(R.id.End).performClick();
        confirm();
        assertTrue(alerted(" 1 točnih\n 1 netočnih\n 50.00 %"));
        // empty() turns a missing or still-empty file into null, so waitFor keeps polling until
        // the line is there.
        assertEquals("Ivan Horvat;10\n", waitFor(() -> empty(file("answers147.txt"))));
        confirm();
        assertTrue(exam.isFinishing());
    }

    /**
     * Mixed=0 with IDs 4;1;2;3 puts question q's right answer in slot q + 1, so each question
     * tests the joker on a different slot.
     */
    @Test
    public void eachJokerBlanksTwoWrongAnswersAndKeepsTheRightOne() throws Exception {
        http("gentest.php?PredmetID=1&VrstaIgre=1&PIN=147&Mixed=0&Vrijeme=5&Jokeri=4&PitanjaIDs=4;1;2;3;");
        Form3 exam = Robolectric.buildActivity(Form3.class, join("Ana")).setup().get();
        int[] answers = {R.id.AnswerA, R.id.AnswerB, R.id.AnswerC, R.id.AnswerD};
        for (int q = 0; q < 4; q++) {
            assertEquals(q + 1, Form1.arrTocniOdgovori[q]);
            // Joker1 + q relies on Joker1 to Joker4 having consecutive ids, so each question uses
            // its own joker.
            exam.findViewById(R.id.Joker1 + q).performClick();
            String shown = "";
            // Builds a four-letter pattern, - for a blanked answer and x for a shown one, such as
            // x-x- for the first question. It must contain exactly two dashes and an x at the
            // right slot.
            for (int answer : answers) shown += text(exam, answer).equals(" ") ? "-" : "x";
            assertEquals(2, shown.replace("x", "").length());
            assertEquals('x', shown.charAt(q));
            exam.findViewById(R.id.Next).performClick();
        }
    }

    /**
     * Maps null and the empty string to null, the value waitFor treats as not yet there.
     */
    static String empty(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    /**
     * Vrijeme=1 gives 60 s, so idling 61 s runs the clock out. The network is switched off first
     * so the send after time-out fails.
     */
    @Test
    public void examTimeOutSendsTheAnswersAndBackAbandons() throws Exception {
        http("gentest.php?PredmetID=1&VrstaIgre=1&PIN=147&Mixed=0&Vrijeme=1&Jokeri=0&PitanjaIDs=1;2;");
        Intent intent = join("Ana");
        Form3 exam = Robolectric.buildActivity(Form3.class, intent).setup().get();
        exam.findViewById(R.id.AnswerB).performClick();
        network(false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        // Time-out raises a dialog titled f3_s1 and stops the clock at 00:00.
        AlertDialog timeOut = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(exam.getString(R.string.f3_s1), shadowOf(timeOut).getTitle());
        assertEquals("00:00", text(exam, R.id.Time));
        // Confirming tries the send, which fails with f3_s11 and leaves Form3 open.
        confirm();
        assertEquals(exam.getString(R.string.f3_s11), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        assertFalse(exam.isFinishing());
        // Once the network is back, the time-out dialog appears again within a second. Confirming
        // it sends the answers, and Form3 finishes.
        network(true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(exam.getString(R.string.f3_s1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        confirm();
        assertEquals("Ana;10\n", waitFor(() -> empty(file("answers147.txt"))));
        assertTrue(waitFor(exam::isFinishing));

        // A second Form3 built from the same Intent checks the back key. It asks f3_s4 and on
        // confirm finishes and sets Form1.abandoned, and answers147.txt still holds only the
        // earlier line.
        Form3 left = Robolectric.buildActivity(Form3.class, intent).setup().get();
        left.onBackPressed();
        assertEquals(left.getString(R.string.f3_s4), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        assertTrue(left.isFinishing());
        assertTrue(Form1.abandoned);
        assertEquals("Ana;10\n", file("answers147.txt"));
    }

    /**
     * Waits for Form2's own result dialog to be showing and ignores any other dialog that happens
     * to be the latest.
     */
    static Dialog raceResult() throws InterruptedException {
        return waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof Form2.CustomDialogClass && d.isShowing() ? d : null;
        });
    }

    /**
     * Reads the colour of the dialog window's background. That background must be a ColorDrawable,
     * or the cast throws.
     */
    static int colour(Dialog d) {
        return ((ColorDrawable) d.getWindow().getDecorView().getBackground()).getColor();
    }

    /**
     * Answering both race questions wins. The player's name is written to answers147.txt with no
     * newline, and the result dialog shows it in capitals on green.
     */
    @Test
    public void raceWinnerGetsTheGreenDialog() throws Exception {
        http("gentest.php?PredmetID=2&VrstaIgre=2&PIN=147&Mixed=0&Vrijeme=5&Jokeri=1&PitanjaIDs=7;8;");
        Form2 race = Robolectric.buildActivity(Form2.class, join("Ivan Horvat")).setup().get();
        race.findViewById(R.id.AnswerB).performClick();
        // A chosen race answer turns darkcyan.
        assertEquals(R.drawable.darkcyan, background(race.findViewById(R.id.AnswerB)));
        race.findViewById(R.id.Next).performClick();
        // After the joker, AnswerC still shows Nil, and that answer is the one then chosen.
        race.findViewById(R.id.Joker1).performClick();
        assertEquals("Nil", text(race, R.id.AnswerC));
        race.findViewById(R.id.AnswerC).performClick();
        Dialog result = raceResult();
        assertEquals("Ivan Horvat", file("answers147.txt"));
        assertEquals(race.getString(R.string.f2_s2) + "IVAN HORVAT", text(result, R.id.result));
        assertEquals(Color.GREEN, colour(result));
    }

    /**
     * Another player's win is played by writing Marko_Maric straight into answers147.txt with
     * mode=w. Form2's result dialog shows that name in capitals with a space for the underscore,
     * on red.
     */
    @Test
    public void raceLoserSeesTheWinnerInRed() throws Exception {
        http("gentest.php?PredmetID=2&VrstaIgre=2&PIN=147&Mixed=0&Vrijeme=5&Jokeri=0&PitanjaIDs=7;8;");
        Form2 race = Robolectric.buildActivity(Form2.class, join("Ana")).setup().get();
        http("odg.php?datoteka=answers147.txt&text=Marko_Maric&mode=w");
        Dialog result = raceResult();
        assertEquals(race.getString(R.string.f2_s2) + "MARKO MARIC", text(result, R.id.result));
        assertEquals(Color.RED, colour(result));
    }

    /**
     * With 60 s and nothing answered, idling 61 s ends the race. The time-out text becomes the
     * whole answers file, and the dialog shows f2_s1 on red.
     */
    @Test
    public void raceTimeOutIsWrittenAndShown() throws Exception {
        http("gentest.php?PredmetID=2&VrstaIgre=2&PIN=147&Mixed=0&Vrijeme=1&Jokeri=0&PitanjaIDs=7;8;");
        Form2 race = Robolectric.buildActivity(Form2.class, join("Ana")).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        Dialog result = raceResult();
        assertEquals("Vrijeme je isteklo", file("answers147.txt"));
        assertEquals(race.getString(R.string.f2_s1), text(result, R.id.result));
        assertEquals(Color.RED, colour(result));
    }

    /**
     * VrstaIgre=3 opens Form4, where the text typed for each question is kept across Next and
     * Prev.
     */
    @Test
    public void freeTextAnswersSurviveNavigationAndAreSent() throws Exception {
        http("gentest.php?PredmetID=1&VrstaIgre=3&PIN=147&Mixed=0&Vrijeme=5&Jokeri=0&PitanjaIDs=5;6;");
        Intent intent = join("Ivan Horvat");
        assertEquals(Form4.class.getName(), intent.getComponent().getClassName());
        Form4 test = Robolectric.buildActivity(Form4.class, intent).setup().get();
        EditText answer = test.findViewById(R.id.Answer);
        answer.setText("a² + b² = c²");
        test.findViewById(R.id.Next).performClick();
        assertEquals("Što je prosti broj?", text(test, R.id.Question));
        answer.setText("djeljiv s 1 i sobom");
        test.findViewById(R.id.Prev).performClick();
        assertEquals("a² + b² = c²", answer.getText().toString());
        // With no network, End and its confirm lead to f4_s9. Form4 stays open, and the clock
        // keeps changing.
        network(false);
        test.findViewById(R.id.End).performClick();
        confirm();
        assertEquals(test.getString(R.string.f4_s9), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        String time = text(test, R.id.Time);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNotEquals(time, text(test, R.id.Time));
        // With the network back but the server unreachable, the failure shows f4_s9 as well, after
        // the request returns, so alerted waits for it.
        network(true);
        serverDown(true);
        test.findViewById(R.id.End).performClick();
        confirm();
        assertTrue(alerted(test.getString(R.string.f4_s9)));
        assertFalse(test.isFinishing());
        confirm();
        // With the server up, the sent line is the name and then each answer, each followed by ~,
        // and a final newline.
        serverDown(false);
        test.findViewById(R.id.End).performClick();
        confirm();
        assertEquals("Ivan Horvat~a² + b² = c²~djeljiv s 1 i sobom~\n", waitFor(() -> empty(file("answers147.txt"))));
        assertTrue(waitFor(test::isFinishing));
    }

    /**
     * Follows the same path as the Form3 time-out. f4_s2 appears at time-out and f4_s9 when the
     * send fails; f4_s2 appears again once the network is back, and confirming sends the one
     * answer.
     */
    @Test
    public void freeTextTimeOutWaitsForTheNetworkToSend() throws Exception {
        http("gentest.php?PredmetID=1&VrstaIgre=3&PIN=147&Mixed=0&Vrijeme=1&Jokeri=0&PitanjaIDs=5;");
        Form4 test = Robolectric.buildActivity(Form4.class, join("Ana")).setup().get();
        ((EditText) test.findViewById(R.id.Answer)).setText("c²");
        network(false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertEquals(test.getString(R.string.f4_s2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        assertEquals(test.getString(R.string.f4_s9), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        assertFalse(test.isFinishing());
        network(true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(test.getString(R.string.f4_s2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        assertEquals("Ana~c²~\n", waitFor(() -> empty(file("answers147.txt"))));
        assertTrue(waitFor(test::isFinishing));
    }

    /**
     * After recreate, the old Form1 instance must start no screen, even though a matching test
     * exists, for all of waitFor's roughly 40 s of app time.
     */
    @Test
    public void aRecreatedWaitingScreenStopsItsOldPolling() throws Exception {
        ActivityController<Form1> screen = Robolectric.buildActivity(Form1.class).setup();
        Form1 old = screen.get();
        ((EditText) old.findViewById(R.id.Ime)).setText("Ana");
        old.findViewById(R.id.Pokreni).performClick();
        // The test is created only after recreation, so only polling still running in the old
        // instance could start an activity from it.
        screen.recreate();
        http("gentest.php?PredmetID=1&VrstaIgre=1&PIN=147&Mixed=0&Vrijeme=5&Jokeri=0&PitanjaIDs=1;");
        assertNull(waitFor(() -> shadowOf(old).getNextStartedActivity()));
    }
}
