/*
 * Entry screen where a player types a name and starts a quiz, or, with the second radio choice,
 * types a password that opens Form5. Starting a game disables the start button and polls a server
 * text file once a second with ConnectToURL. Each non-empty reply goes to PlayGame, which waits
 * for a complete question list, parses it into static arrays, can shuffle the answers, and then
 * launches a quiz activity chosen by the game type. Polling stops when the list is accepted, on
 * back press or on destroy, and flagGameStarted keeps more than one reply from being parsed at
 * once.
 */
package com.miberix.provjera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.StringTokenizer;

public class Form1 extends Activity {
    /**
     * Set in onCreate: true only when the screen diagonal exceeds 6 inches.
     */
    static boolean skaliraj=true;
    static int TeacherPIN=147;
    static String URLServer="http://www.exam-host.example/exam/android1/";
    String Response="";
    private String password="pass";
    /**
     * Filled by PlayGame from header tokens 0 (game type), 2 (question count), 3 (minutes allowed)
     * and 4.
     */
    static int TipIgre,TotalPitanja,DozvoljenoVrijeme,Joker;
    /**
     * arrOdgovori holds four answers per question, in slots i*4 to i*4+3, and arrPitanjaURL runs
     * parallel to arrPitanja.
     */
    static String [] arrPitanja,arrOdgovori,arrPitanjaURL;
    /**
     * One-based index (1 to 4) of the correct answer within that question's four slots.
     */
    static int [] arrTocniOdgovori;
    /**
     * Index of the checked radio button: 0 means a player name, any other value means the password
     * field.
     */
    private int WhoPlays=0;
    static boolean Mixed; // odgovori za prikazati umjezani
////////////////////////////////////////////
    static String[] arr;
////////////////////////////////////////////
    static String player;
    static boolean abandoned;
    /**
     * Set when a reply is passed to PlayGame and cleared again if that reply is incomplete, so
     * later replies are ignored only while parsing is underway or done.
     */
    private boolean flagGameStarted=false;
/////////////////////////////////////////////////////////////////////////
    Handler timerHandler = new Handler();
    /**
     * Polling step: fetches the question file, then reschedules itself whatever the outcome.
     */
    private Runnable timerRunnable = new Runnable() {

        public void run() {
            try {
                String url =URLServer;
                // The file name is "questions" followed by TeacherPIN in decimal and ".txt".
                url+=String.format("questions%d.txt",TeacherPIN);
                //Get questions
                ConnectToURL task = new ConnectToURL(true);
                task.execute(url);
            } catch (Exception e) {
            }

            // Keeps polling every second until removeCallbacks in PlayGame, onBackPressed or
            // onDestroy stops it.
            timerHandler.postDelayed(this, 1000);
        }
    };
/////////////////////////////////////////////////////////////////////////
    public Form1() {
        arr= new String[5000];
    }
    //////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    //////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form1);
        setTitle("");
        findViewById(R.id.Main).getRootView().setBackgroundColor(Color.BLACK);
////////////////////////////////////////////////////////////
        //Check size of screen
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The width and height in inches are pixels divided by dpi; for example 1080x1920 at 480
        // dpi gives 2.25 and 4, a diagonal of about 4.59, so images are not scaled.
        double wi=(double)dm.widthPixels/(double)dm.densityDpi;
        double hi=(double)dm.heightPixels/(double)dm.densityDpi;
        double screenInches = Math.sqrt(Math.pow(wi, 2) + Math.pow(hi, 2));
        //Smaller than 6 Inches Images are not scaled
        skaliraj=(screenInches>6.0);
////////////////////////////////////////////////////////////////
        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radioUser);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedID){
                RadioGroup radio = (RadioGroup)findViewById(R.id.radioUser);
                View radioButton = radio.findViewById(checkedID);
                // A new selection also clears the text and switches between a visible name and a
                // masked password.
                WhoPlays=radio.indexOfChild(radioButton);
                ((EditText) findViewById(R.id.Ime)).setText("");
                ((EditText)findViewById(R.id.Ime)).setHint((WhoPlays==0?R.string.a1_s1:R.string.a1_s5));
                ((EditText)findViewById(R.id.Ime)).setTransformationMethod((WhoPlays==0?HideReturnsTransformationMethod.getInstance():PasswordTransformationMethod.getInstance()));
            }
        });

        ////////////////////////////////////////////////////////////
        //Screen never goes to sleep
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ///////////////////////////////////////////////////////////
    }///////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        // Stop polling before leaving, so no further requests are sent from this screen.
        timerHandler.removeCallbacks(timerRunnable);
        super.onBackPressed();
    }
    @Override
    protected void onDestroy() {
        // A recreated screen waits only after Pokreni is pressed on it again
        timerHandler.removeCallbacks(timerRunnable);
        super.onDestroy();
    }
    ////////////////////////////////////////////////////////////////////////////////////
    public void StartGame(View view)
    {
        if (!isNetworkAvailable())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.f1_s1));
            builder.setMessage(getResources().getString(R.string.f1_s2));
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            player = ((EditText) findViewById(R.id.Ime)).getText().toString();
            // matches("") is true only for an empty name.
            if (player.matches("")) {
                Toast.makeText(this, getResources().getString(R.string.f1_s3), Toast.LENGTH_SHORT).show();
            } else {
                // The lowercased input is used as a regular expression against the password, and
                // only the password choice (WhoPlays 1) can open Form5.
                if (player.toLowerCase().matches(password) && WhoPlays==1) {
                    Intent intent = new Intent(this, Form5.class);
                    startActivity(intent);
                } else {
                    // The stored name holds neither spaces nor semicolons.
                    player = player.replace(' ', '_');
                    player = player.replace(';', '_');
                    // Disabled so that a second press cannot start another polling loop.
                    findViewById(R.id.Pokreni).setEnabled(false);
                    ((TextView) findViewById(R.id.abc)).setText(getResources().getString(R.string.f1_s4));
                    // The first request goes out after half a second, and then every second.
                    timerHandler.postDelayed(timerRunnable, 500);
                }
            }
        }
    }
    ////////////////////////////////////////////////
    public class ConnectToURL extends AsyncTask<String, Void, String> {
        /**
         * When false the connection is opened but the body is not read, and the result is always
         * empty.
         */
        private boolean FlagResponse;
            public ConnectToURL(boolean flag)
            {
                FlagResponse=flag;
            }
            protected String doInBackground(String... args) {
                String response="";
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(args[0]);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    InputStream in = urlConnection.getInputStream();
                    InputStreamReader isw = new InputStreamReader(in);
                    //If response is needed, read it
                    if(FlagResponse)
                    {
                        // Reads the body one character at a time until end of stream.
                        int data = isw.read();
                        while (data != -1) {
                            char current = (char) data;
                            response+=current;
                            data = isw.read();
                        }
                    }
                    else
                    {
                        response="";
                    }
                                        in.close();
                    isw.close();
                } catch (Exception e) {
                    //No Internet Connection
                    return response;
                } finally {
                    urlConnection.disconnect();
                }
                return response;
            }
            /**
             * Runs on the UI thread, so it can touch flagGameStarted and views without locking.
             */
            protected void onPostExecute(String result) {
                Response=result;
                // An empty result, which includes a failed request, is ignored and the next poll
                // tries again.
                if(result.length()!=0)
                {
                    if(flagGameStarted==false)
                    {
                        flagGameStarted=true;
                        PlayGame();
                    }
                }
            }
        }
    ////////////////////////////////////////////////
    public void PlayGame()
    {
        // StringTokenizer skips empty fields, so two '~' in a row count as one separator and shift
        // every later field.
        StringTokenizer st=new StringTokenizer(Response,"~");
        int x=0;
        while(st.hasMoreTokens() && x<arr.length)
        {
            arr[x++]= st.nextToken();
        }
        // Layout is five header tokens, then seven per question: text, URL, four answers and the
        // correct answer number. For example 3 questions need 5 + 21 = 26 tokens.
        int total=(x>=5)?Integer.parseInt(arr[2]):-1;
        // The long arithmetic keeps a very large count from overflowing int.
        if(total<0 || 5L+7L*total>x)
        {
            //Incomplete question list, keep polling
            flagGameStarted=false;
            return;
        }
        // The list is complete, so polling stops before the game starts.
        timerHandler.removeCallbacks(timerRunnable);
        ///////////////
        TipIgre=Integer.parseInt(arr[0]);
        // Header value 1 turns on answer shuffling and any other value leaves the order as sent.
        Mixed=(Integer.parseInt(arr[1])==1);
        TotalPitanja=total;
        DozvoljenoVrijeme=Integer.parseInt(arr[3]);
        Joker=Integer.parseInt(arr[4]);
        arrPitanja=new String[TotalPitanja];
        arrPitanjaURL=new String[TotalPitanja];

        arrOdgovori=new String[TotalPitanja*4];
        arrTocniOdgovori=new int[TotalPitanja];
        int pitanja=0,odgovori=0,tocniodgovori=0,urlpitanja=0;
        // Question data starts after the five header tokens.
        int pos=5;
        for(int i=0;i<TotalPitanja;i++)
        {
            arrPitanja[pitanja++]=arr[pos++];
            arrPitanjaURL[urlpitanja++]=arr[pos++];
            for(int j=0;j<4;j++)
            {
                arrOdgovori[odgovori++]=arr[pos++];
            }
            // Parsed as the correct answer's one-based position, before any shuffling.
            arrTocniOdgovori[tocniodgovori++]=Integer.parseInt(arr[pos++]);
        }
        if(Mixed)
        {   //Sve pomjesati
            for(int i=0;i<TotalPitanja;i++)
            {
                // Two swaps per question. ct is declared with j, so the at most 5 draws are shared
                // by both swaps, and if all of them come out equal the second swap gets a single
                // draw.
                for(int j=0,ct=0;j<2;j++)
                {
                    Random r = new Random();
                    int n1,n2;
                    do {
                        n1 = r.nextInt(4);
                        n2 = r.nextInt(4);
                        ct++;
                    } while(n1==n2 && ct<5); //Pokusen 5 puta postici da n1 i n2 razlike
                    // The correct index follows the answer it points at; for example with correct
                    // 2, n1=1 and n2=3 it becomes 4. When n1 equals n2 nothing changes.
                    if(arrTocniOdgovori[i]==(n1+1)) {arrTocniOdgovori[i]=(n2+1);} else {if(arrTocniOdgovori[i]==(n2+1)){arrTocniOdgovori[i]=(n1+1);}}
                    // Swaps the two answer strings within this question's block of four.
                    String s=arrOdgovori[i*4+n1];
                    arrOdgovori[i*4+n1]=arrOdgovori[i*4+n2];
                    arrOdgovori[i*4+n2]=s;
                }
            }
        }
        // Parsing and shuffling must finish first, because the next screen is started with the
        // filled static fields.
        CallActivity();
    }
    ////////////////////////////////////////////////////////////////////////////////////
    public void CallActivity()
    {
        // Cleared before each game starts.
        abandoned=false;
        ((TextView)findViewById(R.id.abc)).setText("");
        Bundle b = new Bundle();
        // The allowed time is sent in seconds, so 5 minutes becomes 300.
        b.putInt("tt", DozvoljenoVrijeme*60);
        Intent intent;
        // Game type 1 opens Form3, 2 opens Form2, and any other value opens Form4.
        if(TipIgre==1)
        {
            intent = new Intent(this, Form3.class);
        }
        else {
            if (TipIgre == 2) {
                intent = new Intent(this, Form2.class);
            } else {
                intent = new Intent(this, Form4.class);
            }
        }
        intent.putExtras(b);
        // Started with request code 1.
        startActivityForResult(intent, 1);
    }
    ////////////////////////////////////////////////////////////////////////////////
    public boolean isNetworkAvailable() {
        // Returns true only when there is an active network and it is both available and
        // connected.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }
}
