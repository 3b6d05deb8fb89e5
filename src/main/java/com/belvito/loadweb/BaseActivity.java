/*
 * Provides the shared dialog handling used by the app's screens: one progress dialog reused across
 * calls and alert dialogs built fresh by each launchAlert call. Subclasses must call
 * super.onCreate before showing progress, because progressDialog and ctx are only assigned there.
 * showLoadingDialog shows the progress dialog and closeProgressDialog hides it. onDestroy
 * dismisses the progress dialog and the most recent alert so neither is left attached to a
 * destroyed window.
 */
package com.belvito.loadweb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.belvito.loadweb.utils.L;

public class BaseActivity extends AppCompatActivity{
    /**
     * Holds only the newest alert built by launchAlert; earlier alerts are no longer referenced
     * here and close through their own button.
     */
    protected AlertDialog alertDialog;
    protected AlertDialog.Builder alertDialogBuilder;
    protected Context ctx;

    protected ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per activity; closeProgressDialog hides rather than dismisses it, so later
        // showLoadingDialog calls show this same instance again.
        progressDialog = new ProgressDialog(this);
        ctx = this;

    }

    @Override
    protected void onDestroy() {
        if(progressDialog!=null) progressDialog.dismiss();
        if(alertDialog!=null) alertDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Safe to call from background work because it posts to the UI thread. Each call builds a new
     * dialog that its own button closes; the latest one is also dismissed in onDestroy.
     */
    protected void launchAlert(final String title, final String text, final String buttonText) {
        runOnUiThread(new Runnable() {
            public void run() {
                final AlertDialog newAlertDialog = new AlertDialog.Builder(BaseActivity.this).create();
                // Overwritten on every call so that onDestroy dismisses the latest alert.
                alertDialog = newAlertDialog;
                Spannable texto = new SpannableString(text);
                // Turns web URLs in the message into clickable spans; they only respond to taps
                // once the message view gets LinkMovementMethod after show.
                Linkify.addLinks(texto, Linkify.WEB_URLS);
                newAlertDialog.setMessage(texto);
                newAlertDialog.setTitle(title);
                newAlertDialog.setCancelable(false);
                DialogInterface.OnClickListener clickListener=new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        newAlertDialog.dismiss();
                    }
                };
                newAlertDialog.setButton(buttonText, clickListener);
                // show must run before the message view lookup that follows, because the
                // AlertDialog's content views are created when it is shown.
                newAlertDialog.show();
                ((TextView) newAlertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }




        });


    }

    /**
     * Always non-cancelable; does nothing once the activity is finishing, and an exception from
     * showing is logged instead of propagating to the caller.
     */
    public void showLoadingDialog(String message){
        try{
            if(!isFinishing()) {
                progressDialog.setMessage(message);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }catch(Exception e){
            L.p("ERROR "+e.getMessage());
        }

    }

    public void showLoadingDialog(String message, boolean cancelable){
        try{
            if(!isFinishing()) {
                progressDialog.setMessage(message);
                // The cancel setting stays on the shared dialog until a later showLoadingDialog
                // call sets it again.
                progressDialog.setCancelable(cancelable);
                progressDialog.show();
            }
        }catch(Exception e){
            L.p("ERROR "+e.getMessage());
        }


    }
    /**
     * isShowing is read on the calling thread, while the hide itself is posted to the UI thread;
     * the dialog is only dismissed in onDestroy.
     */
    protected void closeProgressDialog(){
        if(progressDialog.isShowing()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog.hide();
                }
            });

        }
    }


}
