/*
 * Runs a timed question-and-answer session. It shows one question at a time from Form1's arrays,
 * keeps the typed answers in a per-question array and counts down a timer on the main thread.
 * onCreate reads the seconds from the intent extra "tt", fills the first question and starts the
 * one-second tick. Prev and Next, from the buttons or the volume keys, save the EditText text
 * before moving and wrap at both ends. EndGame, or the timer running out, calls CountAndSend,
 * which joins the answers with '~' and posts them with ConnectToURL. A successful post finishes
 * the activity; a failed one re-enables End and restarts the tick.
 */
package com.miberix.provjera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Form4 extends Activity {

    /**
     * 1-based question number; every array access uses ActiveQuestion-1.
     */
    private int ActiveQuestion;
    /**
     * Entry i holds the answer text for question i+1. onCreate fills it with empty strings so the
     * replace calls in CountAndSend never see null.
     */
    private String[] arrOdgovoreniOdgovori;
    /**
     * Seconds left; each timer tick decrements it once.
     */
    private int TotalTime;
    /**
     * Created on the first beep of the final seconds and released in onDestroy.
     */
    private ToneGenerator toneG;

    /**
     * Recomputes the view heights after a configuration change, using the same formula as the
     * delayed runnable in onCreate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rescale the views to the new display height
        if (Form1.skaliraj) {
            DisplayMetrics metrics = getResources().getDisplayMetrics(); //Ignoring Sys UI
            Rect rectangle = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            //Top of the content view, below the status and title bars
            int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
            // The usable height is the display height minus the content top minus 24 px. Example:
            // heightPixels 1920 and contentViewTop 72 give 1824, so the Question button gets
            // (int)364.8 = 364, the Answer field 729 and each bottom button 273.
            int heightOfDisplay = (metrics.heightPixels - contentViewTop-24);
            ((TextView)findViewById(R.id.ActiveQuestion)).setHeight((int)(heightOfDisplay*0.10));
            ((TextView)findViewById(R.id.BrojIgraca)).setHeight((int)(heightOfDisplay*0.10));
            ((TextView)findViewById(R.id.Time)).setHeight((int)(heightOfDisplay*0.10));
            ((Button)findViewById(R.id.Question)).setHeight((int)(heightOfDisplay*0.20));
            ((EditText)findViewById(R.id.Answer)).setHeight((int)(heightOfDisplay*0.40));
            ((Button)findViewById(R.id.Prev)).setHeight((int)(heightOfDisplay*0.15));
            ((Button)findViewById(R.id.Next)).setHeight((int)(heightOfDisplay*0.15));
            ((Button)findViewById(R.id.End)).setHeight((int)(heightOfDisplay*0.15));
        }
    }




    /**
     * Created while the activity is constructed on the main thread, so its runnables run there and
     * may update views.
     */
    Handler timerHandler = new Handler();
    /**
     * Decrements the time, shows it and posts itself again every 1000 ms until the time is below
     * zero.
     */
    private Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            TotalTime--;
            int minutes = TotalTime / 60;
            // Example: TotalTime 125 becomes 124, giving minutes 2, seconds 4 and the text
            // "02:04".
            int seconds = TotalTime - (minutes * 60);
            String timeString = String.format("%02d:%02d", minutes, seconds);
            // Beeps on every tick once fewer than 10 seconds remain.
            if (TotalTime < 10){
                    if (toneG == null)
                        toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneG.startTone(ToneGenerator.TONE_PROP_BEEP);
            }
            // Only non-negative values are shown, so the display stops at 00:00.
            if (TotalTime >= 0) {
                ((TextView) findViewById(R.id.Time)).setText(timeString);
            }
            // The runnable is not posted again here. The OK button submits through CountAndSend.
            // If that fails, its dialog reposts this runnable, and because TotalTime is still
            // negative, the time-out dialog comes back on the next tick.
            if (TotalTime < 0) {
                timerHandler.removeCallbacks(timerRunnable);
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(Form4.this);
                builder.setTitle(getResources().getString(R.string.f4_s1));
                builder.setMessage(getResources().getString(R.string.f4_s2))
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                CountAndSend();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                timerHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form4);

        //skaliraj razmak
        if (Form1.skaliraj) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    DisplayMetrics metrics = getResources().getDisplayMetrics(); //Ignoring Sys UI
                    Rect rectangle = new Rect();
                    Window window = getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                    //Top of the content view, below the status and title bars
                    int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
                    int heightOfDisplay = (metrics.heightPixels - contentViewTop-24);
                    ((TextView)findViewById(R.id.ActiveQuestion)).setHeight((int)(heightOfDisplay*0.10));
                    ((TextView)findViewById(R.id.BrojIgraca)).setHeight((int)(heightOfDisplay*0.10));
                    ((TextView)findViewById(R.id.Time)).setHeight((int)(heightOfDisplay*0.10));
                    ((Button)findViewById(R.id.Question)).setHeight((int)(heightOfDisplay*0.20));
                    ((EditText)findViewById(R.id.Answer)).setHeight((int)(heightOfDisplay*0.40));
                    ((Button)findViewById(R.id.Prev)).setHeight((int)(heightOfDisplay*0.15));
                    ((Button)findViewById(R.id.Next)).setHeight((int)(heightOfDisplay*0.15));
                    ((Button)findViewById(R.id.End)).setHeight((int)(heightOfDisplay*0.15));
                }
            }, 250);
        }

        // The caller must supply "tt" in seconds. If the key is missing, getInt gives 0, so the
        // first tick reaches -1 and shows the time-out dialog.
        TotalTime = getIntent().getExtras().getInt("tt");
        // Underscores in the player name show as spaces only in the title. The name is sent
        // unchanged.
        setTitle(getResources().getString(R.string.f4_s3)+Form1.player.replace('_', ' '));
        ActiveQuestion=1;
        // Sized to Form1.TotalPitanja, one slot per question.
        arrOdgovoreniOdgovori = new String[Form1.TotalPitanja];
        for (int i=0; i<Form1.TotalPitanja;i++){
            arrOdgovoreniOdgovori[i] = new String();
        }
        FillWithQuestion();
        findViewById(R.id.Main).getRootView().setBackgroundColor(Color.LTGRAY);
        // The first tick comes one second after the screen is filled.
        timerHandler.postDelayed(timerRunnable,1000);
        // Keeps the screen on for the whole session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reports a menu without adding any items.
        return true;
    }

    /**
     * Asks for confirmation before leaving. The positive button stops the tick, sets
     * Form1.abandoned and finishes without sending answers. The negative button leaves the session
     * running, and the timer keeps counting while the dialog is open.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(getResources().getString(R.string.f4_s4))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.f4_s5), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        timerHandler.removeCallbacks(timerRunnable);
                        dialog.dismiss();
                        Form1.abandoned = true;
                        finish();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.f4_s6), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * The volume keys move between questions and are consumed, so the volume is not changed. Every
     * other key goes to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        if(keyCode==KeyEvent.KEYCODE_VOLUME_UP) {
            NextQuestion(null);
            handled=true;
        }
        else if (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            PreviousQuestion(null);
            handled=true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Saves the current text first, so moving never loses an answer. With 5 questions, moving back
     * from question 1 wraps to 5. onKeyDown passes a null view.
     */
    public void PreviousQuestion(View view) {
        arrOdgovoreniOdgovori[ActiveQuestion-1] =  ((EditText) findViewById(R.id.Answer)).getText().toString();
        if (ActiveQuestion > 1) {
            ActiveQuestion--;
        } else{
            ActiveQuestion = Form1.TotalPitanja;
        }
        FillWithQuestion();
    }

    /**
     * Saves the current text, then advances. With 5 questions, moving on from question 5 wraps to
     * 1.
     */
    public void NextQuestion(View view) {
        arrOdgovoreniOdgovori[ActiveQuestion-1] =  ((EditText) findViewById(R.id.Answer)).getText().toString();
        if (ActiveQuestion < Form1.TotalPitanja) {
            ActiveQuestion++;
        }  else {
            ActiveQuestion = 1;
        }
        FillWithQuestion();
    }
    /**
     * Shows the counter, for example "3/5", the question text and the stored answer for the active
     * question. It also styles the Question button as a link or as plain text.
     */
    public void FillWithQuestion(){
        int indx=ActiveQuestion-1;
        ((TextView) findViewById(R.id.ActiveQuestion)).setText(String.format("%d/%d",indx+1,Form1.TotalPitanja));
        ((TextView) findViewById(R.id.Question)).setText(Form1.arrPitanja[indx]);
        ((EditText) findViewById(R.id.Answer)).setText(arrOdgovoreniOdgovori[indx]);
        // A URL longer than 10 characters enables the button with blue underlined text. An empty
        // or shorter string gives disabled black text without underline. MoreData uses the same
        // threshold.
        if (Form1.arrPitanjaURL[ActiveQuestion-1].length()>10) {
            ((Button) findViewById(R.id.Question)).setEnabled(true);
            ((Button) findViewById(R.id.Question)).setTextColor(Color.BLUE);
            ((Button) findViewById(R.id.Question)).setPaintFlags(((Button) findViewById(R.id.Question)).getPaintFlags() |
                    Paint.UNDERLINE_TEXT_FLAG);
        } else {
            ((Button) findViewById(R.id.Question)).setEnabled(false);
            ((Button) findViewById(R.id.Question)).setTextColor(Color.BLACK);
            ((Button) findViewById(R.id.Question)).setPaintFlags(((Button) findViewById(R.id.Question)).getPaintFlags() &
                    (~ Paint.UNDERLINE_TEXT_FLAG));
        }
    }
    /**
     * Confirms before submitting. The positive button saves the visible answer, stops the tick and
     * calls CountAndSend. The negative button leaves everything as it was.
     */
    public void EndGame(View view) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(getResources().getString(R.string.f4_s7))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.f4_s5), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        arrOdgovoreniOdgovori[ActiveQuestion-1] =  ((EditText) findViewById(R.id.Answer)).getText().toString();
                        timerHandler.removeCallbacks(timerRunnable);
                        dialog.dismiss();
                        CountAndSend();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.f4_s6), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns true only when the upload task was started. Without a network it shows a dialog
     * whose OK reposts the tick, which callers stopped before calling here.
     */
    public boolean CountAndSend(){
        boolean vrati=false;
        if (!isNetworkAvailable()){
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.f4_s8));
            builder.setMessage(getResources().getString(R.string.f4_s9))
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            timerHandler.postDelayed(timerRunnable, 1000);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Saves the visible answer, since the user may submit without moving to another
            // question.
            arrOdgovoreniOdgovori[ActiveQuestion - 1] = ((EditText) findViewById(R.id.Answer)).getText().toString();
            String AllAnswers = "";
            for (int i = 0; i < Form1.TotalPitanja; i++) {
                String answer = arrOdgovoreniOdgovori[i];
                //To prevent some possible problem with file
                answer = answer.replace('~', ' ');
                answer = answer.replace("\n", " ");
                answer = answer.replace(' ', '_');
                AllAnswers += answer + "~";
            }
            // Example: player "P1" with answers "x", "" and "y z" gives "P1~x~~y_z~". An empty
            // answer still keeps its slot.
            String data = Form1.player + "~" + AllAnswers;
            try {
                ConnectToURL task = new ConnectToURL();
                // execute runs the POST off the main thread. End is disabled to block a second
                // submission until onPostExecute reports a failure.
                task.execute(Form1.URLServer+"odg.php", data);
                findViewById(R.id.End).setEnabled(false);
                vrati = true;
            } catch (Exception e){

            }
        }
        return vrati;
    }

    /**
     * Opens a dialog with a WebView for the active question's URL when it is longer than 10
     * characters. Any exception is swallowed, so no dialog appears.
     */
    public void MoreData(View view) {
        String URL = Form1.arrPitanjaURL[ActiveQuestion-1];
        try {
            if (URL.length() > 10) {
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View vw = li.inflate(R.layout.showimage, null, false);
                //touching outside does not cancel the dialog
                dialog.setCanceledOnTouchOutside(false);
                dialog.setContentView(vw);

                WebView wview = (WebView) dialog.findViewById(R.id.webView);

                // Keeps followed links inside this WebView instead of handing them to another app.
                wview.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return false;
                    }
                });
                wview.loadUrl(URL);
                dialog.show();
            }
        } catch (Exception e){

        }
    }


    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }
    /**
     * params[0] is the target URL and params[1] is the answer line. The result is "" on success
     * and null on any failure.
     */
    public class ConnectToURL extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String result = ""; // Default to blank

            // Initialize and config request, then connect to server
            HttpURLConnection urlConnection = null;

            try {
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Gives up after 15 seconds when connecting or reading.
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                HashMap<String, String> postDataParams = new HashMap<String, String>();
                // The form fields are datoteka, built from the PIN (PIN 1234 gives
                // "answers1234.txt"), text and mode.
                postDataParams.put("datoteka", String.format("%s%d%s", "answers", Form1.TeacherPIN, ".txt"));
                postDataParams.put("text", params[1]);
                postDataParams.put("mode", "a");
                writer.write(getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();
                // Only HTTP 200 counts as sent. The response body is never read.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    result = null;
            } catch (Exception e) {
                result = null; // not sent
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return result;
        }

        /**
         * Runs on the main thread. On failure it re-enables End, shows the error dialog and
         * reposts the tick. On success it closes the activity.
         */
        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                findViewById(R.id.End).setEnabled(true);
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(Form4.this);
                builder.setTitle(getResources().getString(R.string.f4_s8));
                builder.setMessage(getResources().getString(R.string.f4_s9))
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                timerHandler.postDelayed(timerRunnable, 1000);
                            }
                        });
                builder.create().show();
            } else {
                finish();
            }
        }
    }
    /**
     * Joins URL-encoded key=value pairs with '&' in HashMap iteration order, which need not match
     * insertion order. Example: text "P1~x~" encodes as "text=P1%7Ex%7E".
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Removes any pending tick so it cannot touch views after destruction. It also releases the
     * tone generator if a beep created one.
     */
    @Override
    protected void onDestroy() {
        timerHandler.removeCallbacks(timerRunnable);
        if (toneG != null)
            toneG.release();
        super.onDestroy();
    }
}
