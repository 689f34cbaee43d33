/*
 * Runs a timed multiple-choice quiz screen for one player, reading questions, answers, correct
 * answers and optional link URLs from static arrays held in Form1. A handler runnable ticks once
 * per second: it counts down the time passed in the intent, beeps near the end and reports expiry
 * to the server. On every tick it also starts a background read of the teacher's shared answers
 * file, and once a download has stored a non-empty result, it shows a green or red result dialog
 * and stops. Answer buttons record one choice per question, and when every choice matches the
 * correct answers, the player's name is written to that same server file. ConnectToURL tasks hand
 * results back through the static Response and FlagDownloaded arrays, indexed by purpose.
 */
package com.miberix.provjera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Form2 extends Activity
{
    // Timer
    private int TotalTime;
    /**
     * Created lazily on the first beep and released in onDestroy.
     */
    private ToneGenerator toneGenerator;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread and may touch views directly.
     */
    Handler timerHandler = new Handler();
    private Runnable timerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The count is decremented before formatting, so starting from 125 the first tick
            // shows 124 as minutes 2 and seconds 4, giving "02:04".
            TotalTime--;
            int minutes = TotalTime / 60;
            int seconds = TotalTime - minutes*60;

            String time = String.format("%02d:%02d", minutes, seconds);
            // Beeps on the ticks where TotalTime is 9 down to 0, so ten beeps in all.
            if (TotalTime < 10 && TotalTime >= 0)
            {
                if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
            }

            // Below zero the label is left at its last value, "00:00".
            if (TotalTime >= 0) ((TextView) findViewById(R.id.Time)).setText(time);
            // Past zero, a write-mode request stores the expiry text in the teacher's answers
            // file. ConnectToURL built with false never reads the body, so its result is empty and
            // slot 1 is never marked downloaded.
            if (TotalTime < 0)
            {
                timerHandler.removeCallbacks(timerRunnable);
                try
                {
                    // With TeacherPIN 1234 this builds URLServer +
                    // "odg.php?datoteka=answers1234.txt&text=...&mode=w".
                    String StatusURL = String.format("%s%s%d%s", Form1.URLServer, "odg.php?datoteka=answers", Form1.TeacherPIN, ".txt&text=Vrijeme_je_isteklo&mode=w");
                    ConnectToURL task = new ConnectToURL(false, 1);
                    task.execute(StatusURL);
                }
                catch(Exception exception) { }
            }


            // Lookup Answer
            try
            {
                // Reads the answers file directly, for example URLServer + "answers1234.txt", and
                // asks for the body to be stored in slot 2.
                String StatusURL = String.format("%s%s%d%s", Form1.URLServer, "answers", Form1.TeacherPIN, ".txt");
                ConnectToURL task = new ConnectToURL(true, 2);
                task.execute(StatusURL);

                // The task just started cannot have finished yet, because onPostExecute also runs
                // on the UI thread, after this runnable returns; the flag therefore reflects a
                // download started on an earlier tick.
                if (FlagDownloaded[2])
                {
                    FlagDownloaded[2] = false;
                    timerHandler.removeCallbacks(timerRunnable);
                    CustomDialogClass cdd;

                    // Underscores become spaces so the stored name can be compared with the file
                    // content, which holds the spaced name written by Answered or another player.
                    Form1.player = Form1.player.replace('_', ' ');
                    // If the file does not contain the f2_s1 text, the dialog is green only when
                    // its content equals this player's name, ignoring case. Otherwise a red dialog
                    // shows f2_s1.
                    if (!Response[2].contains(getResources().getString(R.string.f2_s1)))
                        cdd = new CustomDialogClass(Form2.this, Response[2].equalsIgnoreCase(Form1.player), getResources().getString(R.string.f2_s2) + Response[2].toUpperCase());
                    else
                        cdd = new CustomDialogClass(Form2.this, false, getResources().getString(R.string.f2_s1));
                    cdd.show();
                    // Returning skips the re-post at the end, so the countdown ends here.
                    return;
                }
            }
            catch(Exception exception)
            {
                ((TextView) findViewById(R.id.BrojIgraca)).setText(getResources().getString(R.string.f2_s3));
            }

            timerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * One-based index of the shown question, from 1 to Form1.TotalPitanja; navigation wraps around
     * at both ends.
     */
    private int ActiveQuestion;
    /**
     * Chosen answer per question: 0 means none, and 1 to 4 mean A to D, using the same coding as
     * Form1.arrTocniOdgovori.
     */
    private int arrOdgovoreniOdgovori[];

    // Provjera Respons-a
    static boolean FlagDownloaded[];
    /**
     * Slots are indexed by request purpose: 1 for the expiry write, 2 for the answers file read, 3
     * for the winner write. Only slot 2 is ever read back.
     */
    static String Response[];


    /**
     * The arrays are static and so shared by every instance; resetting them here keeps a flag left
     * over from an earlier quiz from ending this one on its first tick.
     */
    public Form2()
    {
        FlagDownloaded = new boolean[4];
        Response = new String[4];
        for(int i = 0; i < 4; i++)
        {
            FlagDownloaded[i] = false;
            Response[i] = "";
        }
    }


    /**
     * Sizes the rows from the usable height: visina = heightPixels - content top - 22. For
     * example, 1920 - 210 - 22 = 1688 gives 140 px for each text row (1688/12) and 211 px for each
     * button (1688/8).
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (Form1.skaliraj)
        {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

            Rect r = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(r);
            int top = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();

            int visina = displayMetrics.heightPixels - top - (22);

            ((TextView) findViewById(R.id.ActiveQuestion)).setHeight(visina / 12);
            ((TextView) findViewById(R.id.BrojIgraca)).setHeight(visina / 12);
            ((TextView) findViewById(R.id.Time)).setHeight(visina / 12);

            ((Button) findViewById(R.id.Question)).setHeight(visina / 8);
            ((Button) findViewById(R.id.AnswerA)).setHeight(visina / 8);
            ((Button) findViewById(R.id.AnswerB)).setHeight(visina / 8);
            ((Button) findViewById(R.id.AnswerC)).setHeight(visina / 8);
            ((Button) findViewById(R.id.AnswerD)).setHeight(visina / 8);

            ((Button) findViewById(R.id.Prev)).setHeight(visina / 8);
            ((Button) findViewById(R.id.Next)).setHeight(visina / 8);

            ((Button) findViewById(R.id.Joker1)).setHeight(visina / 8);
            ((Button) findViewById(R.id.Joker2)).setHeight(visina / 8);
            ((Button) findViewById(R.id.Joker3)).setHeight(visina / 8);
            ((Button) findViewById(R.id.Joker4)).setHeight(visina / 8);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form2);

        // Applies the same sizing as onConfigurationChanged, but 250 ms after creation rather than
        // immediately.
        if (Form1.skaliraj)
        {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                    Rect r = new Rect();
                    Window window = getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(r);
                    int top = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();

                    int visina = displayMetrics.heightPixels - top - (22);

                    ((TextView) findViewById(R.id.ActiveQuestion)).setHeight(visina / 12);
                    ((TextView) findViewById(R.id.BrojIgraca)).setHeight(visina / 12);
                    ((TextView) findViewById(R.id.Time)).setHeight(visina / 12);

                    ((Button) findViewById(R.id.Question)).setHeight(visina / 8);
                    ((Button) findViewById(R.id.AnswerA)).setHeight(visina / 8);
                    ((Button) findViewById(R.id.AnswerB)).setHeight(visina / 8);
                    ((Button) findViewById(R.id.AnswerC)).setHeight(visina / 8);
                    ((Button) findViewById(R.id.AnswerD)).setHeight(visina / 8);

                    ((Button) findViewById(R.id.Prev)).setHeight(visina / 8);
                    ((Button) findViewById(R.id.Next)).setHeight(visina / 8);

                    ((Button) findViewById(R.id.Joker1)).setHeight(visina / 8);
                    ((Button) findViewById(R.id.Joker2)).setHeight(visina / 8);
                    ((Button) findViewById(R.id.Joker3)).setHeight(visina / 8);
                    ((Button) findViewById(R.id.Joker4)).setHeight(visina / 8);
                }
            }, 250);
        }


        // Get Time
        Bundle bundle = getIntent().getExtras();
        // Seconds allowed for the quiz; the intent must carry extras, or this line throws.
        TotalTime = bundle.getInt("tt");
        setTitle(getResources().getString(R.string.f2_s4) + Form1.player.replace('_', ' '));

        // Prepare Questions
        ActiveQuestion = 1;

        // Sized from Form1.TotalPitanja, with every entry starting at 0, meaning unanswered.
        arrOdgovoreniOdgovori = new int[Form1.TotalPitanja];
        for(int i = 0; i < Form1.TotalPitanja; i++) arrOdgovoreniOdgovori[i] = 0;

        // This call needs ActiveQuestion and arrOdgovoreniOdgovori to be set first, since it
        // indexes both.
        FillWithQuestion(true);

        // Enable Joker
        for(int i = 0; i < Form1.Joker; i++) findViewById(R.id.Joker1 + i).setVisibility(View.VISIBLE);

        // Get Ready
        findViewById(R.id.Main).getRootView().setBackgroundColor(Color.LTGRAY);


        // Start The Timer
        timerHandler.postDelayed(timerRunnable, 1000);

        // Keeps the display awake for as long as this window is shown, so the countdown stays
        // visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * No items are added, so the menu is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }


    /**
     * A result dialog: a true flag gives a green background with black text, and false gives red
     * with white text. The OK button only dismisses it.
     */
    public class CustomDialogClass extends Dialog implements View.OnClickListener
    {
        public CustomDialogClass(Activity a, boolean f, String s)
        {
            super(a);
            flag = f;
            message = s;
        }

        private boolean flag = false;
        private String message = "";

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // The title feature must be requested before setContentView, or the request is
            // rejected.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.customdialog);

            getWindow().getDecorView().setBackgroundColor(flag ? Color.GREEN : Color.RED);
            ((TextView) findViewById(R.id.result)).setTextColor(flag ? Color.BLACK : Color.WHITE);


            Button OK = (Button) findViewById(R.id.ok);
            OK.setOnClickListener(this);

            TextView res = (TextView) findViewById(R.id.result);
            res.setText(message);
        }

        @Override
        // What happens when you click the buttons
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.ok: dismiss(); break;
                default: break;
            }
        }
    }


    /**
     * Makes one HTTP GET off the UI thread. The boolean chooses whether the body is read, and the
     * int picks the Response/FlagDownloaded slot for the result.
     */
    public class ConnectToURL extends AsyncTask<String, Void, String>
    {
        public ConnectToURL(boolean p, int i)
        {
            FlagResponse = p;
            Index = i;
        }
        private boolean FlagResponse;
        private int Index;

        @Override
        protected String doInBackground(String... urla)
        {
            URL url;
            HttpURLConnection urlConnection = null;
            String line = "";

            try
            {
                url = new URL(urla[0]);

                urlConnection = (HttpURLConnection) url.openConnection();

                InputStream in = urlConnection.getInputStream();
                InputStreamReader reader = new InputStreamReader(in);

                int data;
                // The body is read one character at a time with the platform default charset.
                // Without FlagResponse the result is an empty string, which onPostExecute ignores.
                if (FlagResponse)
                    while ((data = reader.read()) != -1) line += (char)data;
                else
                    line = "";

                in.close();
                reader.close();
            }
            catch (Exception e) { line = null; }
            finally { if (urlConnection != null) urlConnection.disconnect(); }

            // The result is null on any failure, so onPostExecute can show the f2_s3 error text;
            // an empty string clears that text.
            return line;
        }

        // On the UI thread, which the timer reads Response and FlagDownloaded on
        @Override
        protected void onPostExecute(String result)
        {
            ((TextView) findViewById(R.id.BrojIgraca)).setText(result == null ? getResources().getString(R.string.f2_s3) : "");
            // Null or empty results leave the slot unchanged, so write-only requests never raise a
            // flag.
            if (result != null && result.length() != 0)
            {
                Response[Index] = result;
                FlagDownloaded[Index] = true;
            }
        }
    }


    /**
     * Asks for confirmation before leaving. The positive button stops the timer, sets
     * Form1.abandoned and finishes the activity; the negative button just closes the dialog and
     * the quiz continues.
     */
    @Override
    public void onBackPressed()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(getResources().getString(R.string.f2_s5));
        builder.setCancelable(false);

        builder.setPositiveButton(getResources().getString(R.string.f2_s6), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                timerHandler.removeCallbacks(timerRunnable);
                dialog.dismiss();

                Form1.abandoned = true;
                finish();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.f2_s7), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) { }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Volume up moves to the next question and volume down to the previous one; all other keys get
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = true;

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) NextQuestion(null);
        else
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) PreviousQuestion(null);
        else
            handled = super.onKeyDown(keyCode, event);

        return handled;
    }


    /**
     * Wraps from the first question to the last, so with 5 questions, going back from 1 shows 5.
     */
    public void PreviousQuestion(View view)
    {
        if (ActiveQuestion > 1)
            ActiveQuestion--;
        else
            ActiveQuestion = Form1.TotalPitanja;

        FillWithQuestion(true);
    }

    /**
     * Wraps from the last question back to 1.
     */
    public void NextQuestion(View view)
    {
        if (ActiveQuestion < Form1.TotalPitanja)
            ActiveQuestion++;
        else
            ActiveQuestion = 1;

        FillWithQuestion(true);
    }

    /**
     * With f true, rewrites the counter, the question and the four answer texts; with false, only
     * updates the answer highlights. Answers are stored four per question, so question 3 (i = 2)
     * uses indices 8 to 11. The chosen answer gets the darkcyan background. A question link longer
     * than 10 characters enables the Question button, shown blue and underlined, for MoreData;
     * otherwise it is disabled and grey.
     */
    public void FillWithQuestion(boolean f)
    {
        int i = ActiveQuestion - 1;

        if (f)
        {
            ((TextView) findViewById(R.id.ActiveQuestion)).setText(String.format("%d/%d", i + 1, Form1.TotalPitanja));
            ((Button) findViewById(R.id.Question)).setText(Form1.arrPitanja[i]);

            ((Button) findViewById(R.id.AnswerA)).setText(Form1.arrOdgovori[i * 4]);
            ((Button) findViewById(R.id.AnswerB)).setText(Form1.arrOdgovori[i * 4 + 1]);
            ((Button) findViewById(R.id.AnswerC)).setText(Form1.arrOdgovori[i * 4 + 2]);
            ((Button) findViewById(R.id.AnswerD)).setText(Form1.arrOdgovori[i * 4 + 3]);
        }

        ((Button) findViewById(R.id.AnswerA)).setBackgroundResource(arrOdgovoreniOdgovori[i] == 1 ? R.drawable.darkcyan : R.drawable.cyan);
        ((Button) findViewById(R.id.AnswerB)).setBackgroundResource(arrOdgovoreniOdgovori[i] == 2 ? R.drawable.darkcyan : R.drawable.cyan);
        ((Button) findViewById(R.id.AnswerC)).setBackgroundResource(arrOdgovoreniOdgovori[i] == 3 ? R.drawable.darkcyan : R.drawable.cyan);
        ((Button) findViewById(R.id.AnswerD)).setBackgroundResource(arrOdgovoreniOdgovori[i] == 4 ? R.drawable.darkcyan : R.drawable.cyan);


        // Url control - More Data
        if (Form1.arrPitanjaURL[ActiveQuestion-1].length() > 10)
        {
            ((Button) findViewById(R.id.Question)).setEnabled(true);
            ((Button) findViewById(R.id.Question)).setTextColor(Color.BLUE);
            ((Button) findViewById(R.id.Question)).setPaintFlags(((Button) findViewById(R.id.Question)).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        else
        {
            ((Button) findViewById(R.id.Question)).setEnabled(false);
            ((Button) findViewById(R.id.Question)).setTextColor(Color.GRAY);
            ((Button) findViewById(R.id.Question)).setPaintFlags(((Button) findViewById(R.id.Question)).getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
        }
    }

    /**
     * Records the pressed answer for the current question, overwriting any earlier choice.
     */
    public void Answered(View view)
    {
        if (view.getId() == R.id.AnswerA)
            arrOdgovoreniOdgovori[ActiveQuestion - 1] = 1;
        else if (view.getId() == R.id.AnswerB)
            arrOdgovoreniOdgovori[ActiveQuestion - 1] = 2;
        else if (view.getId() == R.id.AnswerC)
            arrOdgovoreniOdgovori[ActiveQuestion - 1] = 3;
        else if (view.getId() == R.id.AnswerD)
            arrOdgovoreniOdgovori[ActiveQuestion - 1] = 4;

        // Check if Answered All
        boolean flag = true;
        // The loop stops at the first mismatch, so the flag stays true only when every question
        // has been answered correctly; an unanswered 0 never matches a correct answer of 1 to 4.
        for(int i = 0; i < Form1.TotalPitanja; i++)
            if (arrOdgovoreniOdgovori[i] != Form1.arrTocniOdgovori[i]) { flag = false; break; }

        // When all are correct, the player's UTF-8 URL-encoded name is written to the answers file
        // through slot 3. Later timer reads then find that name and show the green dialog.
        if (flag)
        {
            try
            {
                String StatusURL = String.format("%s%s%d%s%s%s", Form1.URLServer,"odg.php?datoteka=answers", Form1.TeacherPIN, ".txt&text=", URLEncoder.encode(Form1.player, "UTF-8"), "&mode=w");
                ConnectToURL task = new ConnectToURL(false, 3);
                task.execute(StatusURL);
            }
            catch(Exception exception) { }
        }
        else
            FillWithQuestion(false);
    }

    /**
     * Blanks two wrong answers of the current question, both in Form1.arrOdgovori, so they stay
     * blank when the question is shown again, and on the buttons. A correct answer of 1 blanks B
     * and D, 2 blanks A and C, 3 blanks A and D, and 4 blanks B and C.
     */
    public void fJoker(View view)
    {
        if (Form1.arrTocniOdgovori[ActiveQuestion - 1] == 1)
        {
            Form1.arrOdgovori[(ActiveQuestion-1)*4 + 1] = " "; Form1.arrOdgovori[(ActiveQuestion-1)*4 + 3] = " ";
            ((Button) findViewById(R.id.AnswerB)).setText(" "); ((Button) findViewById(R.id.AnswerD)).setText(" ");
        }
        else
        if (Form1.arrTocniOdgovori[ActiveQuestion - 1] == 2)
        {
            Form1.arrOdgovori[(ActiveQuestion-1)*4 + 0] = " "; Form1.arrOdgovori[(ActiveQuestion-1)*4 + 2] = " ";
            ((Button) findViewById(R.id.AnswerA)).setText(" "); ((Button) findViewById(R.id.AnswerC)).setText(" ");
        }
        else
        if (Form1.arrTocniOdgovori[ActiveQuestion-1] == 3)
        {
            Form1.arrOdgovori[(ActiveQuestion - 1) * 4 + 0] = " ";
            Form1.arrOdgovori[(ActiveQuestion - 1) * 4 + 3] = " ";
            ((Button) findViewById(R.id.AnswerA)).setText(" ");
            ((Button) findViewById(R.id.AnswerD)).setText(" ");
        }
        else
        if (Form1.arrTocniOdgovori[ActiveQuestion-1] == 4)
        {
            Form1.arrOdgovori[(ActiveQuestion-1)*4 + 1] = " "; Form1.arrOdgovori[(ActiveQuestion-1)*4 + 2] = " ";
            ((Button) findViewById(R.id.AnswerB)).setText(" "); ((Button) findViewById(R.id.AnswerC)).setText(" ");
        }

        // Hides the pressed joker button, so each joker can be used only once.
        findViewById(view.getId()).setVisibility(View.INVISIBLE);
    }

    /**
     * Stopping the runnable before teardown keeps it from touching views after the activity is
     * gone.
     */
    @Override
    protected void onDestroy()
    {
        timerHandler.removeCallbacks(timerRunnable);
        if (toneGenerator != null) toneGenerator.release();
        super.onDestroy();
    }

    /**
     * Opens a dialog with a WebView on the current question's link when the link is longer than 10
     * characters. Any exception is swallowed, so a failure shows nothing.
     */
    public void MoreData(View view)
    {
        String Url = Form1.arrPitanjaURL[ActiveQuestion - 1];

        try
        {
            if (Url.length() > 10)
            {
                Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                View view1 = (LayoutInflater.from(this)).inflate(R.layout.showimage, null, false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setContentView(view1);

                WebView webView = (WebView) dialog.findViewById(R.id.webView);
                // Keeps followed links inside this WebView rather than passing them to another
                // app.
                webView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        view.loadUrl(url);
                        return false;
                    }
                });
                webView.loadUrl(Url);
                dialog.show();
            }
        }
        catch (Exception exception) { }
    }
}
