/*
 * Runs a timed multiple-choice quiz screen whose questions, four answers per question, correct
 * answers and optional links are read from static arrays in Form1. The player moves between
 * questions with on-screen buttons or the volume keys, picks answers that are kept in a local
 * array, and may use jokers that blank two answers. A one-second Handler timer counts TotalTime
 * down and, at zero, prompts to submit. Submitting scores the answers, sends a "player;0101…"
 * string to the server through the ConnectToURL task, and that task either shows the prepared
 * result dialog, finishes the activity, or reports a network error and restarts the timer.
 */
package com.miberix.provjera;

import android.annotation.SuppressLint;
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
import android.widget.TextView;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Form3 extends Activity {
	/**
	 * Current question number, 1-based, from 1 to Form1.TotalPitanja; array indexes use
	 * ActiveQuestion-1.
	 */
	private int ActiveQuestion;
	/**
	 * Chosen answer per question: 0 for none, 1 to 4 for A to D; compared directly with
	 * Form1.arrTocniOdgovori when scoring.
	 */
	private int[] arrOdgovoreniOdgovori;
	private int TocniOdgovori=0;
	/**
	 * Seconds left, read from the "tt" extra and lowered by one on each timer tick.
	 */
	private int TotalTime;
	/**
	 * Result dialog built in EndGame before the send finishes; onPostExecute shows it on success,
	 * or clears it on failure.
	 */
	private AlertDialog Rezultat;
	private ToneGenerator toneGenerator;
	Handler timerHandler = new Handler();

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Form1.skaliraj) {        	
	    	DisplayMetrics resolution = getResources().getDisplayMetrics();
	    	Rect rectgle = new Rect();
	    	Window window = this.getWindow();
	    	window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
	    	int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
	        // Worked example: heightPixels 1920 and content top 100 give height 1790, so the text
	        // rows get 1790/14 = 127 px and the buttons 1790/9 = 198 px.
	        int height=resolution.heightPixels-contentViewTop-30;
	        ((TextView)findViewById(R.id.ActiveQuestion)).setHeight(height/14);
	        ((TextView)findViewById(R.id.BrojIgraca)).setHeight(height/14);
	        ((TextView)findViewById(R.id.Time)).setHeight(height/14);
	        ((Button)findViewById(R.id.Question)).setHeight(height/9);
	        ((Button)findViewById(R.id.AnswerA)).setHeight(height/9);
	        ((Button)findViewById(R.id.AnswerB)).setHeight(height/9);
	        ((Button)findViewById(R.id.AnswerC)).setHeight(height/9);
	        ((Button)findViewById(R.id.AnswerD)).setHeight(height/9);
	        ((Button)findViewById(R.id.Prev)).setHeight(height/9);
	        ((Button)findViewById(R.id.Next)).setHeight(height/9);
	        ((Button)findViewById(R.id.Joker1)).setHeight(height/9);
	        ((Button)findViewById(R.id.Joker2)).setHeight(height/9);
	        ((Button)findViewById(R.id.Joker3)).setHeight(height/9);
	        ((Button)findViewById(R.id.Joker4)).setHeight(height/9);
	        ((Button)findViewById(R.id.End)).setHeight(height/9);
        }
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_form3);

		if (Form1.skaliraj) {
			Handler h = new Handler();
			// Waits 250 ms so the window has been laid out before its content top is read; the
			// sizing matches onConfigurationChanged.
			h.postDelayed(new Runnable() {
				@Override
				@SuppressLint("NewApi")
				public void run() {
                	DisplayMetrics resolution = getResources().getDisplayMetrics();
                	Rect rectgle = new Rect();
                	Window window = Form3.this.getWindow();
                	window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
                	int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
                    int height=resolution.heightPixels-contentViewTop-30;
                    ((TextView)findViewById(R.id.ActiveQuestion)).setHeight(height/14);
                    ((TextView)findViewById(R.id.BrojIgraca)).setHeight(height/14);
                    ((TextView)findViewById(R.id.Time)).setHeight(height/14);
                    ((Button)findViewById(R.id.Question)).setHeight(height/9);
                    ((Button)findViewById(R.id.AnswerA)).setHeight(height/9);
                    ((Button)findViewById(R.id.AnswerB)).setHeight(height/9);
                    ((Button)findViewById(R.id.AnswerC)).setHeight(height/9);
                    ((Button)findViewById(R.id.AnswerD)).setHeight(height/9);
                    ((Button)findViewById(R.id.Prev)).setHeight(height/9);
                    ((Button)findViewById(R.id.Next)).setHeight(height/9);
                    ((Button)findViewById(R.id.Joker1)).setHeight(height/9);
                    ((Button)findViewById(R.id.Joker2)).setHeight(height/9);
                    ((Button)findViewById(R.id.Joker3)).setHeight(height/9);
                    ((Button)findViewById(R.id.Joker4)).setHeight(height/9);
                    ((Button)findViewById(R.id.End)).setHeight(height/9);
				} 
		    }, 250);
		}
		
		// getExtras() must hold an int "tt"; without extras this line throws.
		TotalTime=getIntent().getExtras().getInt("tt");
		setTitle(getResources().getString(R.string.f3_s3)+Form1.player.replace('_', ' '));
		ActiveQuestion=1;
		// Sized to the question count; a new int array already holds 0 in every slot, which the
		// loop sets again as "unanswered".
		arrOdgovoreniOdgovori=new int[Form1.TotalPitanja];
		for (int i=0; i<Form1.TotalPitanja; i++)
			arrOdgovoreniOdgovori[i]=0;
		// Must follow the array setup, because FillWithQuestion reads arrOdgovoreniOdgovori to
		// highlight the chosen answer.
		FillWithQuestion(true);
		if (Form1.Joker==0) {
			findViewById(R.id.Joker1).setVisibility(View.GONE);
	        findViewById(R.id.Joker2).setVisibility(View.GONE);
	        findViewById(R.id.Joker3).setVisibility(View.GONE);
	        findViewById(R.id.Joker4).setVisibility(View.GONE);
		} else {
			// joker button ids are assumed to be consecutive
			for (int i=0; i<Form1.Joker; i++) {
				findViewById(R.id.Joker1+i).setVisibility(View.VISIBLE);
			}
		}
		findViewById(R.id.Main).getRootView().setBackgroundColor(Color.LTGRAY);
		// The first tick comes one second after start, so the display first shows TotalTime-1.
		timerHandler.postDelayed(timerRunnable, 1000);
		// Keeps the display awake for the whole quiz, since the timer runs only while this
		// activity lives.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items to the menu.
		return true;
	}
	
	@Override
	public void onBackPressed() {
	   // Asks for confirmation before leaving; only the positive button stops the timer, sets
	   // Form1.abandoned and finishes, and the negative button just closes the dialog.
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   builder.setTitle("");
	   builder.setMessage(getResources().getString(R.string.f3_s4));
	   builder.setCancelable(false);
	   builder.setPositiveButton(
			getResources().getString(R.string.f3_s5), 
				new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	timerHandler.removeCallbacks(timerRunnable);
			        	dialog.dismiss();
			        	Form1.abandoned=true;
			        	finish();
		        }
		   });
	   builder.setNegativeButton(
			getResources().getString(R.string.f3_s6), 
				new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int id) {
		    	    }
		   });
	   AlertDialog alert = builder.create();
	   alert.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume up and down act as Next and Previous; returning true keeps the system from also
		// changing the volume.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			NextQuestion(null);
		    return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			PreviousQuestion(null);
		    return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void PreviousQuestion(View view) {
		// Navigation wraps around: from question 1 Previous goes to the last question, and from
		// the last one Next goes back to 1.
		if (ActiveQuestion>1)
			ActiveQuestion--;
		else
			ActiveQuestion=Form1.TotalPitanja;
		FillWithQuestion(true);
	}
	
	public void NextQuestion(View view) {
		if (ActiveQuestion<Form1.TotalPitanja)
			ActiveQuestion++;
		else
			ActiveQuestion=1;
		FillWithQuestion(true);
	}
	
	/**
	 * With active true it rewrites the counter, question and answer texts; with false it only
	 * refreshes the answer highlights and link state. Answers for question n sit at (n-1)*4 to
	 * (n-1)*4+3, so question 3 uses entries 8 to 11.
	 */
	public void FillWithQuestion(boolean active) {
		int indx=ActiveQuestion-1;
		if (active) {
			((TextView)findViewById(R.id.ActiveQuestion)).setText(String.format("%d/%d", indx+1, Form1.TotalPitanja));
			((Button)findViewById(R.id.Question)).setText(Form1.arrPitanja[indx]);
			((Button)findViewById(R.id.AnswerA)).setText(Form1.arrOdgovori[indx*4+0]);
			((Button)findViewById(R.id.AnswerB)).setText(Form1.arrOdgovori[indx*4+1]);
			((Button)findViewById(R.id.AnswerC)).setText(Form1.arrOdgovori[indx*4+2]);
			((Button)findViewById(R.id.AnswerD)).setText(Form1.arrOdgovori[indx*4+3]);
		}
		((Button)findViewById(R.id.AnswerA)).setBackgroundResource(arrOdgovoreniOdgovori[indx]==1?R.drawable.darkgold:R.drawable.gold);
		((Button)findViewById(R.id.AnswerB)).setBackgroundResource(arrOdgovoreniOdgovori[indx]==2?R.drawable.darkgold:R.drawable.gold);
		((Button)findViewById(R.id.AnswerC)).setBackgroundResource(arrOdgovoreniOdgovori[indx]==3?R.drawable.darkgold:R.drawable.gold);
		((Button)findViewById(R.id.AnswerD)).setBackgroundResource(arrOdgovoreniOdgovori[indx]==4?R.drawable.darkgold:R.drawable.gold);
		
		// A link longer than 10 characters makes the question button clickable, blue and
		// underlined, and it then opens MoreData; otherwise the button is disabled, grey and not
		// underlined.
		if (Form1.arrPitanjaURL[ActiveQuestion-1].length()>10) {
			((Button)findViewById(R.id.Question)).setEnabled(true);
			((Button)findViewById(R.id.Question)).setTextColor(Color.BLUE);
			((Button)findViewById(R.id.Question)).setPaintFlags(((Button)findViewById(R.id.Question)).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		} else {
			((Button)findViewById(R.id.Question)).setEnabled(false);
			((Button)findViewById(R.id.Question)).setTextColor(Color.GRAY);
			((Button)findViewById(R.id.Question)).setPaintFlags(((Button)findViewById(R.id.Question)).getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
		}
	}
	
	/**
	 * Stores 1 to 4 by the pressed button's id and redraws only the highlights, so choosing again
	 * simply replaces the earlier choice.
	 */
	public void Answered(View view) {
		if (view.getId()==R.id.AnswerA)
			arrOdgovoreniOdgovori[ActiveQuestion-1]=1;
		else if (view.getId()==R.id.AnswerB)
			arrOdgovoreniOdgovori[ActiveQuestion-1]=2;
		else if (view.getId()==R.id.AnswerC)
			arrOdgovoreniOdgovori[ActiveQuestion-1]=3;
		else if (view.getId()==R.id.AnswerD)
			arrOdgovoreniOdgovori[ActiveQuestion-1]=4;
		FillWithQuestion(false);
	}
	
	/**
	 * Blanks two answers other than the one marked correct: for correct A it blanks B and D,
	 * leaving A and C. The texts in Form1.arrOdgovori are overwritten too, so the blanks stay
	 * after moving away and back.
	 */
	public void fJoker(View view) {
		if (Form1.arrTocniOdgovori[ActiveQuestion-1]==1) {
			Form1.arrOdgovori[(ActiveQuestion-1)*4+1]=" ";
			Form1.arrOdgovori[(ActiveQuestion-1)*4+3]=" ";
			((Button)findViewById(R.id.AnswerB)).setText(" ");
			((Button)findViewById(R.id.AnswerD)).setText(" ");
		}
		else if (Form1.arrTocniOdgovori[ActiveQuestion-1]==2) {
			Form1.arrOdgovori[(ActiveQuestion-1)*4+0]=" ";
			Form1.arrOdgovori[(ActiveQuestion-1)*4+2]=" ";
			((Button)findViewById(R.id.AnswerA)).setText(" ");
			((Button)findViewById(R.id.AnswerC)).setText(" ");
		}
		else if (Form1.arrTocniOdgovori[ActiveQuestion-1]==3) {
			Form1.arrOdgovori[(ActiveQuestion-1)*4+0]=" ";
			Form1.arrOdgovori[(ActiveQuestion-1)*4+3]=" ";
			((Button)findViewById(R.id.AnswerA)).setText(" ");
			((Button)findViewById(R.id.AnswerD)).setText(" ");
		}
		else if (Form1.arrTocniOdgovori[ActiveQuestion-1]==4) {
			Form1.arrOdgovori[(ActiveQuestion-1)*4+1]=" ";
			Form1.arrOdgovori[(ActiveQuestion-1)*4+2]=" ";
			((Button)findViewById(R.id.AnswerB)).setText(" ");
			((Button)findViewById(R.id.AnswerC)).setText(" ");
		}	
		// INVISIBLE hides the used joker yet keeps its place in the layout, so each joker button
		// can be used once.
		findViewById(view.getId()).setVisibility(View.INVISIBLE);
	}
	
	public void EndGame(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
 	    builder.setTitle("");
 	    builder.setMessage(getResources().getString(R.string.f3_s12));
 	    builder.setCancelable(false);
		builder.setPositiveButton(
			getResources().getString(R.string.f3_s5), 
				new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	// The timer is stopped before sending; if CountAndSend fails, its error
		            	// dialog restarts the timer on OK.
		            	timerHandler.removeCallbacks(timerRunnable);
		            	dialog.dismiss();
		            	if(CountAndSend()) {
			        	   AlertDialog.Builder builder = new AlertDialog.Builder(Form3.this);
			        	   builder.setTitle(getResources().getString(R.string.f3_s7));
				 			// Worked example: 15 correct out of 20 gives " 15 …\n 5 …\n 75.00 %".
				 			String s=String.format(" %d %s\n %d %s\n %.2f %%", TocniOdgovori, 
				 					getResources().getString(R.string.f3_s8),
				 					Form1.TotalPitanja-TocniOdgovori, 
				 					getResources().getString(R.string.f3_s9),
				 					(double)TocniOdgovori*100.0/(double)Form1.TotalPitanja);
			        	   builder.setMessage(s);
			        	   builder.setCancelable(false);
						   builder.setPositiveButton(
							"OK",
							 new DialogInterface.OnClickListener() {
							        public void onClick(DialogInterface dialog, int id) {
							        	finish();
							   }
						   });
				 		   AlertDialog alert = builder.create();
						   // Assigned while this click handler still runs on the main thread, so
						   // onPostExecute, which also runs there, finds it set.
						   Rezultat=alert; // shown by onPostExecute once the answers have arrived
		            	} 
		   }
		});
		builder.setNegativeButton(
			getResources().getString(R.string.f3_s6), 
				new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int id) {
		    	    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public boolean CountAndSend() {
	   	boolean sent=false;
	   	// Without a network nothing is scored or sent; OK restarts the timer and the method
	   	// returns false.
	   	if (!isNetworkAvailable()) {
     	   AlertDialog.Builder builder = new AlertDialog.Builder(Form3.this);
      	   builder.setTitle(getResources().getString(R.string.f3_s10));
      	   builder.setMessage(getResources().getString(R.string.f3_s11));
      	   builder.setCancelable(false);
      	   builder.setPositiveButton(
      			"OK",
      				new DialogInterface.OnClickListener() {
      		            public void onClick(DialogInterface dialog, int id) {
      		            	timerHandler.postDelayed(timerRunnable, 1000);
      		            }
      		   });
      	   AlertDialog alert = builder.create();
      	   alert.show();
	   	} else {
	   		String AllAnswers="";
	   		TocniOdgovori=0;
	    	// Builds one digit per question: chosen answers 1,3,0 against correct 1,2,4 give "100"
	    	// and TocniOdgovori 1.
	    	for (int i=0; i<Form1.TotalPitanja; i++)
	  			if (arrOdgovoreniOdgovori[i]==Form1.arrTocniOdgovori[i]) {
	  				AllAnswers=AllAnswers+"1";
	  				TocniOdgovori++;
	  			} else
	  				AllAnswers=AllAnswers+"0";
	    	String data=Form1.player+";"+AllAnswers;
	    	try {
				// With TeacherPIN 1234 the request ends in
				// "odg.php?datoteka=answers1234.txt&text=<encoded data>&mode=a"; the data is
				// URL-encoded as UTF-8.
				String URL=String.format("%s%s%d%s%s%s", Form1.URLServer, "odg.php?datoteka=answers", Form1.TeacherPIN, ".txt&text=", URLEncoder.encode(data, "UTF-8"), "&mode=a");
	    		ConnectToURL task=new ConnectToURL();
				task.execute(URL);
				// End is disabled while the request runs; onPostExecute enables it again only when
				// the send fails.
				findViewById(R.id.End).setEnabled(false);
				// true means the request was started, not that the server accepted it; the real
				// outcome arrives in onPostExecute.
				sent=true;
	   		} catch(Exception e) {
	   		}
		}
	   	return sent;
	}
	
	/**
	 * Shows the question's link in a dialog with a WebView, using the same length-over-10 test as
	 * FillWithQuestion; any exception is swallowed and no dialog opens.
	 */
	public void MoreData(View view) {
		String URL=Form1.arrPitanjaURL[ActiveQuestion-1];
		try {
			if (URL.length()>10) {
		        final Dialog dialog = new Dialog(this);
			    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		        final View vw=inflater.inflate(R.layout.showimage, null, false);
		        dialog.setCanceledOnTouchOutside(false);
		        dialog.setContentView(vw);
		        final WebView wview=(WebView)dialog.findViewById(R.id.webView);
		        // Links tapped inside the page load in this same WebView rather than in another
		        // app.
		        wview.setWebViewClient(new WebViewClient() {
		            @Override
		            public boolean shouldOverrideUrlLoading(WebView view, String url){
		                view.loadUrl(url);
		                return false;
		           }
		        });
		        wview.loadUrl(URL);
		        dialog.show();
			}
		} catch(Exception e) {
		}
	}
	
	public boolean isNetworkAvailable() {
	    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    // getActiveNetworkInfo returns null when there is no active network, so the null check
	    // comes first.
	    return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
	}	
	
	/**
	 * Sends the answers with a GET request off the main thread; the String result is the response
	 * body, or null on any failure.
	 */
	public class ConnectToURL extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String result="";
			URL url;
		    HttpURLConnection urlConnection = null;
		    try {
		    	url=new URL(params[0]);
		    	urlConnection = (HttpURLConnection)url.openConnection();
		    	InputStream in = urlConnection.getInputStream();
		    	InputStreamReader reader=new InputStreamReader(in);
		    	int chr=0;
		    	// Reads the response one char at a time until end of stream and appends each char
		    	// to result.
		    	while ((chr=reader.read())!=-1)
		    		result+=(char)chr;
		    	in.close();
		    	reader.close();
		    } catch (Exception e) {
		    	result=null; // not sent
		    } finally {
		    	urlConnection.disconnect();
		    }
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			// Failure clears Rezultat, enables End again and shows the network error; OK restarts
			// the timer so the player can retry.
			if (result==null) {
				Rezultat=null;
				findViewById(R.id.End).setEnabled(true);
				AlertDialog.Builder builder = new AlertDialog.Builder(Form3.this);
				builder.setTitle(getResources().getString(R.string.f3_s10));
				builder.setMessage(getResources().getString(R.string.f3_s11));
				builder.setCancelable(false);
				builder.setPositiveButton(
					"OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								timerHandler.postDelayed(timerRunnable, 1000);
							}
				});
				builder.create().show();
			} else if (Rezultat!=null)
				Rezultat.show();
			else
				finish();
		}
	}

	private Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			// Worked example: TotalTime 125 becomes 124, minutes 2 and seconds 4, shown as
			// "02:04".
			TotalTime--;
			int minutes = TotalTime / 60;
			int seconds = TotalTime - minutes * 60;
			String time = String.format("%02d:%02d", minutes, seconds);
			
			// Beeps on each tick once fewer than 10 seconds remain; the ToneGenerator is made on
			// first use and reused.
			if (TotalTime<10) {
				if (toneGenerator==null)
					toneGenerator=new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
				toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
			}
			// Negative values are not displayed, so the last time shown is "00:00".
			if (TotalTime>=0)
				((TextView)findViewById(R.id.Time)).setText(time);
			// At -1 the timer stops and a time-up dialog appears whose OK tries to send; if the
			// network is down, the timer restarts and on the next tick, at -2, the dialog comes
			// back.
			if (TotalTime<0) {
			    timerHandler.removeCallbacks(timerRunnable);
			    AlertDialog.Builder builder = new AlertDialog.Builder(Form3.this);
			 	builder.setTitle(getResources().getString(R.string.f3_s1));
			 	builder.setMessage(getResources().getString(R.string.f3_s2));
			 	builder.setCancelable(false);
			 	builder.setPositiveButton(
			 		"OK", 
			 		new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			            	CountAndSend();
			            }
			     });
			 	AlertDialog alert = builder.create();
			 	alert.show();
			} else {
				// Reposts itself every second while time remains, so only one callback is pending
				// at a time.
				timerHandler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Removes any pending tick so the runnable cannot touch views after the activity is
		// destroyed, and frees the tone generator if it was created.
		timerHandler.removeCallbacks(timerRunnable);
		if (toneGenerator!=null)
			toneGenerator.release();
		super.onDestroy();
	}
}
