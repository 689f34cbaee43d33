/*
 * Lets a user pick a subject, select questions for it and ask the server to generate a test, then
 * opens Form7 for that test. onCreate requests getpredmeti.php. IzradiPitanja requests
 * getpitanja.php for the chosen subject and question type, or reopens Form6 on the questions
 * already held. IzradiDefinitivno sends the checked settings to gentest.php. All three replies
 * come back through the one ConnectToURL class, whose onPostExecute tells them apart by the tags
 * in the text. The static lists arrPredmeti and arrPitanja are shared with Form6, which marks and
 * numbers questions; onActivityResult turns those marks into PitanjaIDS, which the test request
 * sends.
 */
package com.miberix.provjera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class Form5 extends Activity {
    /**
     * Questions of the current subject in server order. It is static so Form6 reads and edits the
     * same objects, and Form6 onBackPressed writes the checked state back into them.
     */
    public static List<Pitanja> arrPitanja;
    /**
     * Subjects in server order; a spinner position indexes this list directly, because
     * FillSpinnerPredmeti adds the names in the same order.
     */
    public static List<Predmeti> arrPredmeti;
    Spinner spinnerPredmeti;
    /**
     * ID of the subject whose questions arrPitanja holds; 0 means none have been loaded yet.
     */
    private int PredmetIDOld = 0;
    /**
     * Selected question IDs, each followed by ';', for example "7;3;". Empty means nothing is
     * selected, which IzradiDefinitivno rejects.
     */
    String PitanjaIDS = "";
    /** Form7 for the test sent to gentest.php; onPostExecute opens it once the server has made the test. */
    private Intent Form7Intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form5);

        // moraš staviti focus kako se ne bi uključila tastatura direktno
        findViewById(R.id.radioButton1).setFocusableInTouchMode(true);
        findViewById(R.id.radioButton1).requestFocus();

        // Both lists are recreated on each onCreate, so subjects or questions from an earlier
        // instance are dropped.
        arrPredmeti = new ArrayList<Predmeti>();
        arrPitanja = new ArrayList<Pitanja>();

        String URL = Form1.URLServer + "getpredmeti.php";
        ConnectToURL task = new ConnectToURL();
        // The reply arrives in onPostExecute, which fills arrPredmeti and then the spinner.
        task.execute(new String[]{URL});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the options menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Builds the spinner from the subject names. The adapter position of each name equals its
     * index in arrPredmeti, which IzradiPitanja and IzradiDefinitivno rely on when they look up
     * the subject ID.
     */
    public void FillSpinnerPredmeti() {
        List<String> arr = new ArrayList<String>();
        for (int i = 0; i < arrPredmeti.size(); i++) {
            arr.add(arrPredmeti.get(i).getNaziv());
        }
        spinnerPredmeti = (Spinner) findViewById(R.id.SpinnerPredmeti);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_layout, arr);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_layout);
        spinnerPredmeti.setAdapter(spinnerArrayAdapter);
    }

    public void IzradiPitanja(View view) {
        // Nothing to choose from until the subjects have been loaded.
        if (spinnerPredmeti == null) return;
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioVP);
        int selectedId = radioGroup.getCheckedRadioButtonId();
        String tipPitanja;

        // Buttons 1 and 2 both request question type 1; button 3, or no checked button, requests
        // type 2.
        if (selectedId == R.id.radioButton1 || selectedId == R.id.radioButton2) {
            tipPitanja = "1";
        } else {
            tipPitanja = "2";
        }

        // isključi promjenu checkbox-eva poslije selekcije
        findViewById(R.id.radioButton1).setEnabled(false);
        findViewById(R.id.radioButton2).setEnabled(false);
        findViewById(R.id.radioButton3).setEnabled(false);

        boolean fetchQuestions;

        int pID = arrPredmeti.get(spinnerPredmeti.getSelectedItemPosition()).getID();

        // Fetch unless this subject is already loaded. The first call (PredmetIDOld 0) fetches.
        // Choosing the same subject again reuses arrPitanja with its selections. A different
        // subject fetches after the list is cleared below.
        fetchQuestions = !((PredmetIDOld != 0) && (pID == PredmetIDOld));

        // Clearing is needed because onPostExecute appends to arrPitanja, so questions of the
        // previous subject would otherwise mix with the new reply.
        if (pID != PredmetIDOld) {
            arrPitanja.clear();
            PredmetIDOld = pID;
        }

        if (fetchQuestions) {
            // dohvati pitanja sa servera
            String URL = Form1.URLServer + "getpitanja.php?PredmetID=" + pID + "&TipPitanja=" + tipPitanja;
            ConnectToURL task = new ConnectToURL();
            task.execute(new String[]{URL});
        } else {
            CallIntent();
        }
    }

    /**
     * Request code 1 stands for Form6, though onActivityResult does not check it.
     */
    public void CallIntent() {
        Intent intent = new Intent(this, Form6.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Runs when Form6 or Form7 returns, since neither requestCode nor resultCode is checked, and
     * rebuilds PitanjaIDS and the count label from the selection flags.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int ct = 0;
        // Sorting copies leaves arrPitanja in server order, which Form6 needs so list positions
        // match indexes.
        List<Pitanja> tmp = new ArrayList<Pitanja>();
        for (int i = 0; i < arrPitanja.size(); i++) {
            Pitanja p = new Pitanja(arrPitanja.get(i).getNaziv(), arrPitanja.get(i).getID(), arrPitanja
                    .get(i).getOdabrano(), arrPitanja.get(i).getRB());
            tmp.add(p);
        }

        // sortiraj ih po rednom broju
        Collections.sort(tmp);

        PitanjaIDS = "";
        // IDs of selected questions are appended in sorted order, each with ';'. For example, two
        // selected questions sorted as 7 then 3 give "7;3;" and ct 2.
        for (int i = 0; i < tmp.size(); i++) {
            if (tmp.get(i).getOdabrano()) {
                PitanjaIDS += tmp.get(i).getID() + ";";
                ct += 1;
            }
        }
        ((TextView) findViewById(R.id.textView4)).setText(String.format("%s %d %s", getResources()
                .getString(R.string.f5_s1), ct, getResources().getString(R.string.f5_s2)));
    }

    /**
     * Asks for confirmation first. Only the positive button goes on to IzradiDefinitivno; the
     * negative one just closes the dialog.
     */
    public void IzradiTest(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(getResources().getString(R.string.f5_s3));
        // Not cancelable, so back or an outside tap cannot close it; one of the two buttons must
        // be pressed.
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.f5_s4),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        IzradiDefinitivno();
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.f5_s5),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Checks run in order and stop at the first failure: time must be above 0, jokers must be 0 to
     * 4 (an empty field fails its check), and at least one question must be selected. onKeyDown
     * uses the same joker limits.
     */
    protected void IzradiDefinitivno() {
        Toast t;
        // The empty-length test comes first and short-circuits, so parseInt is not called on an
        // empty field.
        if ((((EditText) findViewById(R.id.MaxVrijeme)).length() == 0)
                || (Integer.parseInt(((EditText) findViewById(R.id.MaxVrijeme)).getText().toString()) <= 0)) {
            t = Toast.makeText(this, getResources().getString(R.string.f5_s6), Toast.LENGTH_LONG);
            t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            t.show();
            return;
        }
        if ((((EditText) findViewById(R.id.BrojJokera)).length() == 0)
                || (Integer.parseInt(((EditText) findViewById(R.id.BrojJokera)).getText().toString()) < 0)
                || (Integer.parseInt(((EditText) findViewById(R.id.BrojJokera)).getText().toString()) > 4)) {
            t = Toast.makeText(this, getResources().getString(R.string.f5_s7), Toast.LENGTH_LONG);
            t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            t.show();
            return;
        }
        if (PitanjaIDS.length() == 0) {
            t = Toast.makeText(this, getResources().getString(R.string.f5_s8), Toast.LENGTH_LONG);
            t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            t.show();
            return;
        }

        // The three radio buttons map to VrstaIgre 1, 2 and 3; no checked button also gives 3.
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioVP);
        int selectedId = radioGroup.getCheckedRadioButtonId();

        String VrstaIgre;

        if (selectedId == R.id.radioButton1) {
            VrstaIgre = "1";
        } else if (selectedId == R.id.radioButton2) {
            VrstaIgre = "2";
        } else {
            VrstaIgre = "3";
        }

        // Time and joker values are sent as typed, after the checks above. PitanjaIDs keeps its
        // trailing ';'.
        String URL = Form1.URLServer + "gentest.php?PredmetID="
                + arrPredmeti.get(spinnerPredmeti.getSelectedItemPosition()).getID() + "&VrstaIgre="
                + VrstaIgre + "&PIN=" + Integer.toString(Form1.TeacherPIN) + "&Mixed="
                + (((Switch) findViewById(R.id.Izmijesaj)).isChecked() ? "1" : "0") + "&Vrijeme="
                + (((EditText) findViewById(R.id.MaxVrijeme)).getText().toString()) + "&Jokeri="
                + (((EditText) findViewById(R.id.BrojJokera)).getText().toString()) + "&PitanjaIDs="
                + PitanjaIDS;

        // Form7 is started from onPostExecute once gentest.php has answered.
        ConnectToURL task = new ConnectToURL();
        // AsyncTask runs onPostExecute on the main thread, which is still busy in this method, so
        // Form7Intent below is set before the reply is handled.
        task.execute(new String[]{URL});

        Bundle bundle = new Bundle();
        // args is the only extra; for example, VrstaIgre 2 and PIN 55 give "mode=2&PIN=55".
        bundle.putString("args", String.format("mode=%s&PIN=%d", VrstaIgre, Form1.TeacherPIN));
        // Initializing a new Intent
        Intent intent = new Intent(this, Form7.class);
        // Add the Bundle data to the new Intent
        intent.putExtras(bundle);

        // onPostExecute clears this after starting Form7, or when the request fails.
        Form7Intent = intent;
    }

    // čitaj sa URL-a
    public class ConnectToURL extends AsyncTask<String, Void, String> {
        /**
         * Reads one char at a time. An exception ends the read and returns null, which
         * onPostExecute reports.
         */
        @Override
        protected String doInBackground(String... args) {
            // An empty body stays "" rather than null, so onPostExecute handles it as a reply with
            // no known tags.
            String response = "";
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(args[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = urlConnection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in);
                while (true) {
                    int i = isw.read();
                    // read returns -1 at the end of the stream; any other value is one decoded
                    // char.
                    if (i != (-1)) {
                        response += (char) i;
                    } else break;
                }
                in.close();
                isw.close();
            } catch (Exception e) {
                response = null;
            } finally {
                urlConnection.disconnect();
            }
            return response;
        }

        /**
         * Null is a failed request. An empty <Pitanja></Pitanja> is checked next so it shows a
         * message instead of opening Form6 with no questions. The offsets 10 and 9 are the lengths
         * of "<Predmeti>" and "<Pitanja>"; any other reply is gentest.php's.
         */
        protected void onPostExecute(String result) {
            String s;
            int id;
            String naziv;

            if (result == null) {
                // nothing loaded and no test made, so Form7 stays closed
                Form7Intent = null;
                Toast t = Toast.makeText(Form5.this, getResources().getString(R.string.f2_s3),
                        Toast.LENGTH_LONG);
                t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                t.show();
            } else if (result.indexOf("<Pitanja></Pitanja>") != -1) {
                // ako je nema tako
                Toast t = Toast.makeText(Form5.this, getResources().getString(R.string.f5_s9),
                        Toast.LENGTH_LONG);
                t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                t.show();
            } else {
                /* izdvoji predmete */
                if (result.indexOf("<Predmeti>") != -1) {
                    int pos1 = result.indexOf("<Predmeti>");
                    int pos2 = result.indexOf("</Predmeti>");

                    // A reply without the closing tag changes nothing and shows nothing.
                    if ((pos1 != -1) && (pos2 != -1)) {
                        s = result.substring(pos1 + 10, pos2);
                        // With no subjects, the dialog returns before the spinner is filled, so
                        // spinnerPredmeti stays null and IzradiPitanja does nothing.
                        if (s.length() == 0) {
                            // ako je prazan
                            AlertDialog.Builder builder = new AlertDialog.Builder(Form5.this);
                            builder.setTitle(getResources().getString(R.string.f5_s10));
                            builder.setMessage(getResources().getString(R.string.f5_s11));
                            builder.setCancelable(false);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                            return;
                        }

                        // dohvati sve predmete
                        StringTokenizer st = new StringTokenizer(s, ";");
                        // Tokens alternate ID and name. For example, "3;History;5;Art" adds (3,
                        // History) and then (5, Art).
                        while (st.hasMoreTokens()) {
                            id = Integer.parseInt(st.nextToken());
                            naziv = st.nextToken();

                            arrPredmeti.add(new Predmeti(naziv, id));
                        }

                        // Called once the list is complete, so spinner positions match arrPredmeti
                        // indexes.
                        FillSpinnerPredmeti();
                    }
                } /* izdvoji pitanja */
                else if (result.indexOf("<Pitanja>") != -1) {
                    int pos1 = result.indexOf("<Pitanja>");
                    int pos2 = result.indexOf("</Pitanja>");

                    if ((pos1 != -1) && (pos2 != -1)) {
                        // An empty question list never gets here, because the <Pitanja></Pitanja>
                        // check above catches it first.
                        s = result.substring(pos1 + 9, pos2);

                        StringTokenizer st = new StringTokenizer(s, ";");
                        while (st.hasMoreTokens()) {
                            id = Integer.parseInt(st.nextToken());
                            naziv = st.nextToken();

                            // New questions start unselected with RB 0, so Form6 starts its
                            // numbering at 1.
                            arrPitanja.add(new Pitanja(naziv, id, false, 0));
                        }

                        // Form6 opens only after the whole reply is parsed, because it reads
                        // arrPitanja in its onCreate.
                        CallIntent();
                    }
                } /* test napravljen */
                else if (Form7Intent != null) {
                    // Request code 2 stands for Form7. The intent is dropped after use so a later
                    // reply cannot start it a second time.
                    startActivityForResult(Form7Intent, 2);
                    Form7Intent = null;
                }
            }
        }
    }

    /**
     * Volume keys step the focused number field by 1 within limits: time 1 to 1000, jokers 0 to 4,
     * the same joker range IzradiDefinitivno checks. For example, jokers at 4 plus volume up gives
     * 5, which is clamped back to 4.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            int min,
                    max = 1000;
            EditText ed;

            if (((EditText) findViewById(R.id.MaxVrijeme)).isFocused()
                    && (((EditText) findViewById(R.id.MaxVrijeme)).length() > 0)) {
                min = 1;
                ed = (EditText) findViewById(R.id.MaxVrijeme);
            } else if (((EditText) findViewById(R.id.BrojJokera)).isFocused()
                    && (((EditText) findViewById(R.id.BrojJokera)).length() > 0)) {
                min = 0;
                max = 4;
                ed = (EditText) findViewById(R.id.BrojJokera);
            } else {
                // Any other focus, or an empty field, reports the key as not handled here.
                return false;
            }

            int d = Integer.parseInt(ed.getText().toString());
            d += (keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : (-1));
            if (d < min) {
                d = min;
            } else if (d > max) {
                d = max;
            }
            ed.setText(String.format("%d", d));
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
