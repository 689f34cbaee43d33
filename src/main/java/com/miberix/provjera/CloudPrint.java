/*
 * Prints a local file by loading it into an off-screen WebView and passing that WebView's print
 * adapter to the system print manager. The constructor stores the file path, context, job name and
 * PrintManager. Print() starts the load, and the WebViewClient's onPageFinished callback then
 * calls createWebPrintJob, so the print job is created only after the page has loaded.
 */
package com.miberix.provjera;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CloudPrint  {
    private String FileToPrint;
    private Context Cont;
    private String JobName;
    /**
     * Supplied by the caller; every print job built here is submitted through this manager.
     */
    private PrintManager PrintM;
    ///////////////////////////////////////////////////////////////////////////
    public CloudPrint(String filetoprint,Context cont,String jobname,PrintManager printm) {
        FileToPrint=filetoprint;
        Cont=cont;
        JobName=jobname;
        PrintM=printm;
    }
    ///////////////////////////////////////////////////////////////////////////
    public void Print() {
        //WebView must be loaded to print file, than call function
        WebView webView = new WebView(Cont);
        // The client must be set before loadUrl so that the finished-load callback reaches this
        // instance.
        webView.setWebViewClient(new WebViewClient(){
            // Returning false lets this WebView load every navigation itself instead of passing
            // the URL elsewhere.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
            // The print adapter is taken from the loaded view, so printing before this point would
            // produce an empty document.
            @Override
            public void onPageFinished(WebView view, String url) {
                //WebView loaded, createWebPrintJob
                createWebPrintJob(view);
            }
        });

        //OnPageFinished will call createWebPrintJob function
        webView.loadUrl("file://" + FileToPrint);
    }
    ///////////////////////////////////////////////////////////////////////////
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void createWebPrintJob(WebView webView) {
        // Get a print adapter instance
        PrintDocumentAdapter printAdapter=webView.createPrintDocumentAdapter();

        // Create a print job with name and adapter instance
        PrintM.print(JobName, printAdapter,
                new PrintAttributes.Builder().build() );
    }

}
