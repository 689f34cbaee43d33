/*
 * Shows test results from the server in a WebView that reloads every half second, switching
 * between the rez.php page built from the "args" intent extra and the teacher's solutions page as
 * the menu selects. Menu items save solutions and results to an HTML file in the app's external
 * files directory, or build a print report and hand it to CloudPrint. Each file gets its header
 * written here, then ConnectToURL tasks append server responses to the same open stream. The Role
 * 2 task closes that stream and, for the report, triggers printing. Back press asks for
 * confirmation, stops reloading and calls savefiles.php.
 */
package com.miberix.provjera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class Form7 extends Activity {

	/**
	 * Query string taken from the "args" extra and appended after "rez.php?" for both the live
	 * view and the saved files.
	 */
	private String ArgsForPHP = "";
	/**
	 * False shows the rez.php results and true shows the solutions page; only menu items 1 and 11
	 * change it.
	 */
	private boolean flagHTML = false;

    /**
     * Created while the activity is constructed on the main thread, so the runnable runs there and
     * may touch the WebView.
     */
    Handler timerHandler = new Handler();
    private Runnable timerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                /* Prikaz rezultata u WebView elementu */
                WebView vw = (WebView)findViewById(R.id.Rezultati);
                // URLServer must end with a separator because file names are appended directly; in
                // solutions mode with TeacherPIN 1234 this gives URLServer + "solutions1234.html".
                String URL = Form1.URLServer;
                if(!flagHTML)
                {
                    URL+="rez.php?"+ArgsForPHP;
                }else{
                    URL+="solutions"+Integer.toString(Form1.TeacherPIN)+".html";
                }
                // Any exception is swallowed so the rescheduling below still happens.
                vw.loadUrl(URL);
            }catch(Exception ex) {}
            // Rescheduled on every tick, so the view reloads every half second until the
            // back-press dialog or onDestroy removes this callback.
            timerHandler.postDelayed(this, 500);
        }
    };

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_form7 );

		/* Spasavanje argumenta za rezultate PHP skripte */
		Bundle b = getIntent().getExtras();
		// The launching intent must carry extras with an "args" string.
		ArgsForPHP = b.getString("args");

        // Keeps the display awake while the results keep refreshing.
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        timerHandler.postDelayed( timerRunnable, 500 );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		super.onCreateOptionsMenu( menu );
		// The item IDs 1, 11, 21 and 31 are the ones matched in onOptionsItemSelected.
		menu.addSubMenu( Menu.NONE, 1, Menu.NONE, getResources().getString( R.string.f7_s1 ) );
		menu.addSubMenu( Menu.NONE, 11, Menu.NONE, getResources().getString( R.string.f7_s2 ) );
		menu.addSubMenu( Menu.NONE, 21, Menu.NONE, getResources().getString( R.string.f7_s3 ) );
		menu.addSubMenu( Menu.NONE, 31, Menu.NONE, getResources().getString( R.string.f7_s4 ) );
		return( true );
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		super.onOptionsItemSelected( item );
		switch( item.getItemId() )
		{
			case 1: /* Rezultati sa odabranim odgovorima */
				// Only the flag changes here; the WebView picks it up on the next tick, within
				// about half a second.
				flagHTML = false;
				return( true );

			case 11: /* Rješenja sa detaljnom obrazloženjem */
				flagHTML = true;
				return( true );

			case 21: /* Snimi rješenja */
                // Captured by the save button's listener below to build the target path.
                final String PathApp = getExternalFilesDir( null ).getAbsolutePath();
                final Dialog dialog = new Dialog( Form7.this );
                dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
                LayoutInflater inflater = ( LayoutInflater )getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                final View vw = inflater.inflate( R.layout.saveandprint, null, false );
                // The dialog can only be closed through the save button.
                dialog.setCanceledOnTouchOutside( false );
                dialog.setContentView( vw );
                dialog.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
                Button btnSave = ( Button )dialog.findViewById( R.id.SaveTest );
                btnSave.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        final String FileName = ( ( EditText )dialog.findViewById( R.id.NazivDatoteke ) ).getText().toString();
                        // A name such as "test1" gives PathApp/test1.html and overwrites an
                        // existing file; an empty name skips saving, but the dialog still closes
                        // and the toast shows f7_s6 instead of f7_s5.
                        if( FileName.length() > 0 ) SaveResultsAsHTML( PathApp + "/" + FileName + ".html", false );
                        dialog.dismiss();
                        Toast t = Toast.makeText( Form7.this, FileName.length() > 0 ? getResources().getString( R.string.f7_s5 ) : getResources().getString( R.string.f7_s6 ), Toast.LENGTH_SHORT );
                        t.setGravity( Gravity.CENTER, 0, 0 );
                        t.show();
                    }
                });
				dialog.show();
				return( true );
			case 31: /* Izvještaj za printanje */
                final String path = getExternalFilesDir( null ).getAbsolutePath();
				// Always the same file name, overwritten each time, because PrintHTML reads
				// report.html by that name.
				SaveResultsAsHTML( path + "/" + "report.html", true );
				return( true );
		}
		return( false );
	}

    /**
     * Writes the header synchronously, then appends either the fetched solutions or the list of
     * selected questions, and finally starts a Role 2 task that appends the results and closes the
     * stream. The stream stays open after this method returns. Errors are swallowed, so the user
     * is not told of a failed save.
     */
    private void SaveResultsAsHTML( String fileHTML, boolean flagPrint )
    {
        try
        {

            /* Zapisivanje rezultata u HTML dokument */
            File fileTest = new File( fileHTML );
            FileOutputStream fp = new FileOutputStream( fileTest, false );
            Calendar c = Calendar.getInstance();

            // Day 5, Calendar.MONTH 2 (zero-based, hence the + 1), hour 9 and minute 7 give
            // "05.03.<year>  09:07" after the f7_s7 label.
            String DatumTesta = String.format( "%s%02d.%02d.%d  %02d:%02d<br><br>", getResources().getString( R.string.f7_s7 ), c.get( Calendar.DAY_OF_MONTH ), c.get( Calendar.MONTH ) + 1, c.get( Calendar.YEAR ), c.get( Calendar.HOUR_OF_DAY ), c.get( Calendar.MINUTE ) );
            // getBytes uses the platform default charset, which is UTF-8 on Android, matching the
            // declared meta charset.
            fp.write( ( "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /></head>" ).getBytes() );
            fp.write( ( "<body style=\"font-family:arial\">" ).getBytes() );
            fp.write( ( DatumTesta ).getBytes() );

            if( !flagPrint ) /* Snimljeno rješenje ispita s obrazloženjima */
            {
                /* Učitavanje rješenja sa servera */
                ConnectToURL task = new ConnectToURL( Form1.URLServer + "solutions" + Integer.toString( Form1.TeacherPIN ) + ".html", fp, 1, flagPrint );
                task.execute();
            } else { /* Snimljeni rezultati odgovora u HTML dokument */
                String strPitanja = "";
                List<Pitanja> tmp = new ArrayList<Pitanja>();

                // Copies each question into a new object so sorting does not reorder the list held
                // by Form5.
                for( int i = 0; i < Form5.arrPitanja.size(); i ++ )
                {
                    Pitanja p = new Pitanja( Form5.arrPitanja.get( i ).getNaziv(), Form5.arrPitanja.get( i ).getID(), Form5.arrPitanja.get( i ).getOdabrano(), Form5.arrPitanja.get( i ).getRB() );
                    tmp.add( p );
                }
                strPitanja += "<ol>";
                // Ascending by RB through Pitanja.compareTo.
                Collections.sort( tmp ); /* sortiranje po rednom broju, zatim preuzimanje odabranih */
                for( int i = 0; i < tmp.size(); i ++ )
                {
                    // Only selected questions are listed, and the ordered list renumbers them:
                    // with RB 3, 1, 2 and only 1 and 3 selected, the items show RB 1 then RB 3 as
                    // numbers 1 and 2.
                    if( tmp.get( i ).getOdabrano() )
                    {
                        strPitanja += String.format( "<li>%s</li>", tmp.get( i ).getNaziv() );
                    }
                }
                strPitanja += "</ol>";
                fp.write( ( strPitanja ).getBytes() );
            }

            // Both branches are identical apart from flagPrint; in print mode the Role 2 task
            // greys the colours and returns "cloud" to trigger printing.
            if( !flagPrint ) {
                /* Slanje zahtjeva PHP datoteci i učitavanje rezultata */
                ConnectToURL task = new ConnectToURL( Form1.URLServer + "rez.php?" + ArgsForPHP, fp, 2, flagPrint );
                task.execute();
            } else {
                /* Slanje zahtjeva PHP datoteci i učitavanje rezultata */
                ConnectToURL task = new ConnectToURL( Form1.URLServer + "rez.php?" + ArgsForPHP, fp, 2, flagPrint );
                task.execute();
            }
        }catch(Exception ex) { }
    }

	@Override
	protected void onDestroy()
	{
		// A closed or recreated screen stops reloading; a new one starts its own timer in onCreate.
		timerHandler.removeCallbacks( timerRunnable );
		super.onDestroy();
	}

	@Override
    public void onBackPressed()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle( "" );
		builder.setMessage( getResources().getString( R.string.f7_s8 ) );
		// The user has to pick one of the two buttons.
		builder.setCancelable( false );

		builder.setPositiveButton( getResources().getString( R.string.f7_s9 ), new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int id )
			{
                // No reloading while the test is archived; onPostExecute starts the timer again
                // if the server can't be reached.
                timerHandler.removeCallbacks( timerRunnable );

				/* Poziv skripte savefiles.php na serveru */
				String URL = Form1.URLServer + "savefiles.php";
				// With Role 0 onPostExecute closes the screen once the server has answered, and
				// fpFile, left null by this constructor, is never touched.
				ConnectToURL task = new ConnectToURL( URL, 0 );
				task.execute(URL);

				dialog.dismiss();
			}
		});

		// Cancelling does nothing, so the reloading timer keeps running.
		builder.setNegativeButton( getResources().getString( R.string.f7_s10 ), new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int id )
			{
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

    private void PrintHTML()
    {
        final String path = getExternalFilesDir( null ).getAbsolutePath();
        // Called only from onPostExecute after a Role 2 task in print mode has closed report.html.
        CloudPrint cp = new CloudPrint( path + "/" + "report.html", getApplicationContext(), getString( R.string.app_name ) + " Document", ( PrintManager )getSystemService( Context.PRINT_SERVICE ) );
        cp.Print();
    }

	/**
	 * Role: 0 fetch only and close the screen, 1 append a solutions block followed
	 * by a blank line, 2 append results and close the stream.
	 */
	public class ConnectToURL extends AsyncTask<String, Void, String>
	{
		/**
		 * Address fetched in doInBackground; the varargs passed to execute are ignored.
		 */
		String URLaddress = "";
		int Role = 0;
		boolean flagPrint;
		/**
		 * Stays null for the Role 0 constructor; with Role 1 or 2 it is shared with
		 * SaveResultsAsHTML.
		 */
		FileOutputStream fpFile;

		public ConnectToURL( String url, int role )
		{
			URLaddress = url;
			Role = role;
		}

		public ConnectToURL( String url, FileOutputStream fp, int role, boolean flag )
		{
			URLaddress = url;
            fpFile = fp;
			Role = role;
			flagPrint = flag;
		}

		@Override 
		protected String doInBackground( String... args ) 
		{
			// The body is built one char at a time through InputStreamReader using the default
			// charset.
			String response = "";
            HttpURLConnection urlConnection = null;
			try 
			{
				URL url = new URL( URLaddress );

				urlConnection = ( HttpURLConnection )url.openConnection();
				// HttpURLConnection throws here for HTTP error statuses, which sends control to
				// the catch block.
				InputStream in = urlConnection.getInputStream();
				InputStreamReader isw = new InputStreamReader( in );
				for( ;; )
				{
					int i = isw.read();
					if( i == -1 ) break;
					else response += ( char )i;
				}
				in.close();
				isw.close();
				// Only the print report is toned down: lightblue becomes lightgrey, and the green
				// and red answer highlights are removed.
				if( Role == 2 && flagPrint )
				{
					response = response.replace( "lightblue", "lightgrey" );
					response = response.replace( "background-color:green; color:white;", "" );
					response = response.replace( "background-color:red; color:white;", "" );
				}

                // A response containing the f7_s11 text is not written, but for Role 2 the stream
                // is still closed.
                if( Role > 0 && !response.contains( getResources().getString( R.string.f7_s11 ) ) ) fpFile.write( ( response ).getBytes() );
				if( Role == 1 ) fpFile.write( ( "<br><br>" ).getBytes() );
				else if( Role == 2 )
				{
                    fpFile.close();
					// Printing needs the UI thread, so this marker makes onPostExecute call
					// PrintHTML.
					if( flagPrint ) response = "cloud"; /* treba pozvati funkciju za printanje */
				}
			}
			catch( Exception e )
			{
                // On failure, Role 2 still closes the file and returns what was read so far; Role
                // 1 leaves the stream open for the Role 2 task; Role 0 returns null so
                // onPostExecute keeps the test open.
                if( Role == 2 ) try { fpFile.close(); } catch( Exception ex ) { }
                else if( Role == 0 ) response = null; /* savefiles.php nije odgovorio */
                return response;
			}
            finally
            {
                urlConnection.disconnect();
            }
			return( response );
		}

		@Override
		protected void onPostExecute( String result )
		{
			// Only a failed Role 0 request yields null, so the toast and restarted timer apply to
			// savefiles.php alone.
			if( result == null ) /* test ostaje otvoren */
			{
				Toast t = Toast.makeText( Form7.this, getResources().getString( R.string.f2_s3 ), Toast.LENGTH_SHORT );
				t.setGravity( Gravity.CENTER, 0, 0 );
				t.show();
				timerHandler.postDelayed( timerRunnable, 500 );
			}
			else if( Role == 0 ) finish();
			else if( result.contentEquals( "cloud" ) ) PrintHTML();
		}
	}
}
