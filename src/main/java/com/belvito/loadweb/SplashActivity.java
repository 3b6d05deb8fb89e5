/*
 * Shows the splash layout while a background thread waits for the configured splash time, then
 * moves to the UI thread to decide where to go. With a stored token it asks the server whether the
 * token is still valid; without one it opens LoginActivity at once. A valid token opens
 * WebViewActivity and finishes this screen. An invalid token is cleared from SettingUtils and an
 * alert is shown. After a network failure or an invalid token, the splash screen stays open behind
 * the alert.
 */
package com.belvito.loadweb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.belvito.loadweb.entity.GenericResponse;
import com.belvito.loadweb.utils.ConfigConstants;
import com.belvito.loadweb.utils.L;
import com.belvito.loadweb.utils.SettingUtils;
import com.belvito.loadweb.webConnect.WebManager;

public class SplashActivity extends BaseActivity {

    /**
     * Declares its own ctx, hiding the one in BaseActivity; the task and comprobarAutologin read
     * this field.
     */
    Context ctx = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // On Lollipop and later the layout is drawn behind a transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // Start timer and then check auto login
        Thread splashTread = new Thread() {
            @Override
            public void run() {
                try {
                    int waited = 0;
                    // Splash screen pause time
                    while (ConfigConstants.ACTIVE && (waited < ConfigConstants.splashTime)) {
                        // Waits in 100 ms steps, so the pause rounds up to a multiple of 100:
                        // splashTime 2000 takes 20 passes and 250 takes 3. If
                        // ConfigConstants.ACTIVE becomes false, waited stops growing and the loop
                        // exits at its next check.
                        sleep(100);
                        if (ConfigConstants.ACTIVE) {
                            waited += 100;
                        }
                    }
                } catch (InterruptedException e) {
                    // do nothing
                } finally {

                    //check auto login on the UI thread, where the check task shows its dialog
                    runOnUiThread(new Runnable() {
                        // Reached from finally, so an interrupted sleep still continues to the
                        // auto-login check.
                        public void run() {
                            comprobarAutologin();
                        }
                    });

                }
            }
        };
        splashTread.start();

    }

    /**
     * Called on the UI thread once the splash time is over. A missing or empty token goes straight
     * to login.
     */
    private void comprobarAutologin() {
        String token = SettingUtils.getToken(ctx);
        // A null or empty stored token skips the server check entirely.
        if (token != null && !token.equals("")) {
            // Arguments are read in doInBackground as params[0], the app access token, and
            // params[1], the stored token.
            new CheckTokensAsyncTask().execute(ConfigConstants.ACCESS_TOKEN, token);
        } else {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
            // Finishing removes the splash from the back stack, so back from login does not return
            // here.
            finish();
        }

    }

    /**
     * Connects with the server to check if the stored token is still valid.
     */
    private class CheckTokensAsyncTask extends AsyncTask<String, Void, Void> {


        /**
         * Written on the background thread and read in onPostExecute; stays null when the request
         * throws.
         */
        GenericResponse checkTokenResponse = null;

        @Override
        protected void onPreExecute() {
            if (!isFinishing())
                showLoadingDialog(getResources().getString(R.string.comprobando));
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Any exception is only logged, leaving the response null, which is reported as a
                // network problem.
                checkTokenResponse = WebManager.checkTokens(ctx, params[0], params[1]);
            } catch (Exception e) {
                L.p(e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The progress dialog is hidden before any alert or navigation.
            closeProgressDialog();
            if (checkTokenResponse == null) {
                if (!isFinishing())
                    launchAlert(getResources().getString(R.string.app_name), getResources().getString(R.string.network_problem), getResources().getString(R.string.aceptar));
            } else {
                // Boolean.valueOf(String) is true only for "true" in any letter case, so a status
                // such as "1" or "ok" is treated as an invalid token.
                if(checkTokenResponse.getStatus()!=null && Boolean.valueOf(checkTokenResponse.getStatus())){
                    Intent intent = new Intent(ctx, WebViewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }else{
                    // Writing an empty token makes the next launch's comprobarAutologin go
                    // straight to LoginActivity.
                    SettingUtils.setToken(ctx,"");
                    if (!isFinishing())
                        launchAlert(getResources().getString(R.string.app_name), getResources().getString(R.string.error_acceso_token), getResources().getString(R.string.aceptar));
                }
            }

        }
    }



}
