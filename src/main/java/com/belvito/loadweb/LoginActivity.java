/*
 * Checks the email and password typed on the login screen and, when both pass, sends them with the
 * app access token to the server from a background task. A non-empty token in the reply is saved
 * through SettingUtils, WebViewActivity is started and this screen finishes; a refused login or
 * failed request shows an alert instead. Failed fields get an error icon, and the mostrarError
 * methods explain which problem applies to each field. The public methods taking a View have the
 * shape of click callbacks for the layout's buttons and icons.
 */
package com.belvito.loadweb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvito.loadweb.entity.GenericResponse;
import com.belvito.loadweb.utils.ConfigConstants;
import com.belvito.loadweb.utils.L;
import com.belvito.loadweb.utils.SettingUtils;
import com.belvito.loadweb.utils.Util;
import com.belvito.loadweb.webConnect.WebManager;

public class LoginActivity extends BaseActivity {

    private EditText etUsuario;
    private EditText etPassword;
    private ImageView ivUsuarioError;
    private ImageView ivPasswordError;
    private TextView tvEntrar;
    private TextView tvRegistrarse;

    /**
     * Declares its own ctx, hiding the one in BaseActivity; this class and its inner task read
     * this field.
     */
    Context ctx = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);


        // On Lollipop and later the layout is drawn behind a transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        this.etUsuario = this.findViewById(R.id.etUsuario);
        this.etPassword = this.findViewById(R.id.etPassword);
        this.ivUsuarioError = this.findViewById(R.id.iv_usuario_error);
        this.ivPasswordError = this.findViewById(R.id.iv_password_error);
        this.tvEntrar = this.findViewById(R.id.tvEntrar);
        this.tvRegistrarse = this.findViewById(R.id.tvRegistrarse);

        // Hides the soft keyboard as soon as a field loses focus.
        this.etUsuario.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        this.etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
    }



    @Override
    protected void onResume() {


        super.onResume();

    }

    /**
     * Example: a well-formed email with the password "abc12" passes the empty checks, but the
     * password is 5 characters, below the 6 minimum. An alert is shown, the password icon becomes
     * visible and no request is sent.
     */
    public void goToEntrar(View v) {
        Boolean isUserOK = false;
        Boolean isPasswordOK = false;

        String user = etUsuario.getText().toString();
        String pass = etPassword.getText().toString();

        if (user != null && !user.equals("")) {
            isUserOK = true;
        }
        if (pass != null && !pass.equals("")) {
            isPasswordOK = true;
        }

        // The email check runs after the empty check and overrides it, so whether the user field
        // is valid depends only on Util.isValidEmail.
        if (!Util.isValidEmail(user)) {
            isUserOK = false;
        }
        // Minimum length is 6: "abc12" fails and "abc123" passes.
        if (isPasswordOK && pass.length() < 6) {
            isPasswordOK = false;
        }


        if (isPasswordOK && isUserOK) {
            // Argument order must match doInBackground: access token, then user, then password.
            new CheckUsersAsyncTask().execute(ConfigConstants.ACCESS_TOKEN, user, pass);
        } else {
            launchAlert(getResources().getString(R.string.app_name), getResources().getString(R.string.revisa_campos_marcados), getResources().getString(R.string.aceptar));

            // Each icon is set visible or invisible so marks left by an earlier failed attempt are
            // cleared; on a successful submit the icons are left unchanged.
            if (!isPasswordOK) {
                ivPasswordError.setVisibility(View.VISIBLE);
            } else {
                ivPasswordError.setVisibility(View.INVISIBLE);
            }
            if (!isUserOK) {
                ivUsuarioError.setVisibility(View.VISIBLE);
            } else {
                ivUsuarioError.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Opens registration on top of this screen, so finishing RegistroActivity returns here.
     */
    public void goToRegistrarse(View v) {
        Intent intent = new Intent(ctx, RegistroActivity.class);
        startActivity(intent);
    }

    /**
     * Picks the message from emptiness alone: an empty field gets the "required" text and any
     * other value gets "not valid". The length rule is not checked again here.
     */
    public void mostrarErrorPassword(View v) {
        L.p("mostrarErrorPassword");
        String pass = etPassword.getText().toString();
        if (pass != null && !pass.equals("")) {
            launchAlert(getResources().getString(R.string.app_name), getResources().getString(R.string.password_no_valido), getResources().getString(R.string.aceptar));
        } else {
            launchAlert(getResources().getString(R.string.app_name), getResources().getString(R.string.password_campo_requerido), getResources().getString(R.string.aceptar));
        }
    }

    /**
     * Same choice as for the password: empty gives "required", anything else gives "email not
     * valid".
     */
    public void mostrarErrorUsuario(View v) {
        L.p("mostrarErrorUsuario");
        String user = etUsuario.getText().toString();
        if (user != null && !user.equals("")) {
            launchAlert(getResources().getString(R.string.app_name), getResources().getString(R.string.email_no_valido), getResources().getString(R.string.aceptar));
        } else {
            launchAlert(getResources().getString(R.string.app_name), getResources().getString(R.string.email_campo_requerido), getResources().getString(R.string.aceptar));
        }
    }


    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Connects with the server to check the login and stores the returned token.
     */
    private class CheckUsersAsyncTask extends AsyncTask<String, Void, Void> {


        /**
         * Written on the background thread and read in onPostExecute; it stays null when the
         * request throws.
         */
        GenericResponse loginResponse = null;

        @Override
        protected void onPreExecute() {
            if (!isFinishing())
                showLoadingDialog(getResources().getString(R.string.iniciando_sesion));
        }

        @Override
        protected Void doInBackground(String... params) {//0: TOKEN 1:USUARIO 2:PASSWORD
            try {
                // Any exception is only logged, leaving loginResponse null, which onPostExecute
                // reports as a network problem.
                loginResponse = WebManager.checkUsers(ctx, params[0], params[1], params[2]);
            } catch (Exception e) {
                L.p(e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The progress dialog is hidden before any alert or screen change.
            closeProgressDialog();
            if (loginResponse == null) {
                if (!isFinishing())
                    launchAlert(getResources().getString(R.string.app_name), getResources().getString(R.string.network_problem), getResources().getString(R.string.aceptar));
            } else {
                // A null or empty token means the server refused the credentials.
                if(loginResponse.getToken()!=null && !loginResponse.getToken().equals("")){

                    SettingUtils.setToken(ctx,loginResponse.getToken());
                    Intent intent = new Intent(ctx, WebViewActivity.class);
                    // finish removes the login screen so back does not return to it; CLEAR_TOP
                    // also removes activities above an existing WebViewActivity in the task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();



                }else{
                    // Reached when the server answered but returned no token, which is distinct
                    // from the network alert for a null response.
                    launchAlert(getResources().getString(R.string.app_name), getResources().getString(R.string.error_acceso_login), getResources().getString(R.string.aceptar));
                }


            }
        }
    }


}
