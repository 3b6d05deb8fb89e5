/*
 * Checks the email, password and password confirmation on the registration screen and, when all
 * three pass, sends them to the server from a background task. A non-empty token in the reply is
 * saved through SettingUtils, and WebViewActivity is started in a cleared task. A missing token or
 * failed request shows an alert instead. Invalid fields get an error icon, and the mostrarError
 * methods explain each field's problem. goToAtras closes the screen. Validation follows the same
 * email and 6-character rules as login, plus a match check between the two password fields.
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
import com.belvito.loadweb.utils.L;
import com.belvito.loadweb.utils.SettingUtils;
import com.belvito.loadweb.utils.Util;
import com.belvito.loadweb.webConnect.WebManager;

public class RegistroActivity extends BaseActivity {

    private EditText etUsuario;
    private EditText etPassword;
    private EditText etConfirmarPassword;
    private ImageView ivUsuarioError;
    private ImageView ivPasswordError;
    private ImageView ivConfirmarPasswordError;
    private TextView tvVolver;
    private TextView tvEntrar;

    /**
     * Declares its own ctx, hiding the one in BaseActivity; this class and its task read this
     * field.
     */
    Context ctx = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro);
        // On Lollipop and later the layout is drawn behind a transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        this.etUsuario = this.findViewById(R.id.etUsuarioRegistro);
        this.etPassword = this.findViewById(R.id.etPasswordRegistro);
        this.etConfirmarPassword = this.findViewById(R.id.etConfirmarPassword);
        this.ivUsuarioError = this.findViewById(R.id.iv_usuario_error_registro);
        this.ivPasswordError = this.findViewById(R.id.iv_password_error_registro);
        this.ivConfirmarPasswordError = this.findViewById(R.id.iv_confirmar_password_error);
        this.tvVolver = this.findViewById(R.id.tvVolver);
        this.tvEntrar = this.findViewById(R.id.tvEntrar);


        // Each of the three fields hides the soft keyboard when it loses focus.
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
        this.etConfirmarPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });



    }

    /**
     * Example: a valid email with password "secret1" and confirmation "secret2" passes the empty
     * checks and the length check (7 ≥ 6). The strings then differ, so only the confirmation icon
     * is shown along with the alert.
     */
    public void goToRegistro(View v) {
        Boolean isUserOK = false;
        Boolean isPasswordOK = false;
        Boolean isConfirmarPasswordOK = false;
        String user = etUsuario.getText().toString();
        String pass = etPassword.getText().toString();
        String confirmarPass = etConfirmarPassword.getText().toString();

        if (user != null && !user.equals("")) {
            isUserOK = true;
        }
        if (pass != null && !pass.equals("")) {
            isPasswordOK = true;
        }
        if (confirmarPass != null && !confirmarPass.equals("")) {
            isConfirmarPasswordOK = true;
        }


        // Overrides the non-empty result, so user validity rests only on Util.isValidEmail.
        if (!Util.isValidEmail(user)) {
            isUserOK = false;
        }
        // Minimum length is 6, as on the login screen.
        if (isPasswordOK && pass.length() < 6) {
            isPasswordOK = false;
        }
        // The match is compared only when the password itself is valid. With password "abc" and
        // confirmation "xyz", only the password is flagged and the confirmation icon is hidden.
        if (isConfirmarPasswordOK && isPasswordOK && !pass.equals(confirmarPass)) {
            isConfirmarPasswordOK = false;
        }


        if (isUserOK && isPasswordOK && isConfirmarPasswordOK) {
           // Order is user, password, confirmation, matching the indexes read in doInBackground;
           // unlike login, no access token is passed here.
           new RegisterUsersAsyncTask().execute(user, pass, confirmarPass);
        } else {
            // Each icon is set visible or invisible so marks from an earlier attempt are cleared.
            launchAlert(getResources().getString(R.string.app_name), getResources().getString(R.string.revisa_campos_marcados), getResources().getString(R.string.aceptar));

            if (!isPasswordOK) {
                ivPasswordError.setVisibility(View.VISIBLE);
            } else {
                ivPasswordError.setVisibility(View.INVISIBLE);
            }
            if (!isConfirmarPasswordOK) {
                ivConfirmarPasswordError.setVisibility(View.VISIBLE);
            } else {
                ivConfirmarPasswordError.setVisibility(View.INVISIBLE);
            }
            if (!isUserOK) {
                ivUsuarioError.setVisibility(View.VISIBLE);
            } else {
                ivUsuarioError.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Closes this screen and returns to whatever started it, such as LoginActivity through
     * goToRegistrarse.
     */
    public void goToAtras(View v) {
        finish();
    }

    /**
     * Empty gives the "required" message and any other value gives "email not valid".
     */
    public void mostrarErrorUsuarioRegistro(View v) {
        L.p("mostrarErrorUsuarioRegistro");
        String user = etUsuario.getText().toString();
        if (user != null && !user.equals("")) {
            launchAlert(getResources().getString(R.string.app_name), getResources().getString(R.string.email_no_valido), getResources().getString(R.string.aceptar));
        } else {
            launchAlert(getResources().getString(R.string.app_name), getResources().getString(R.string.email_campo_requerido), getResources().getString(R.string.aceptar));
        }
    }

    /**
     * Decided by emptiness only: empty gives "required", anything else gives "password not valid".
     */
    public void mostrarErrorPasswordRegistro(View v) {
        L.p("mostrarErrorPasswordRegistro");
        String pass = etPassword.getText().toString();
        if (pass != null && !pass.equals("")) {
            launchAlert(getResources().getString(R.string.app_name), getResources().getString(R.string.password_no_valido), getResources().getString(R.string.aceptar));
        } else {
            launchAlert(getResources().getString(R.string.app_name), getResources().getString(R.string.password_campo_requerido), getResources().getString(R.string.aceptar));
        }
    }

    /**
     * A non-empty confirmation always gets the "passwords must match" text, without comparing it
     * to the password here.
     */
    public void mostrarErrorConfirmarPasswordRegistro(View v) {
        L.p("mostrarErrorConfirmarPasswordRegistro");
        String confirmarPass = etConfirmarPassword.getText().toString();
        if (confirmarPass != null && !confirmarPass.equals("")) {
            launchAlert(getResources().getString(R.string.app_name), getResources().getString(R.string.password_deben_ser_iguales), getResources().getString(R.string.aceptar));
        } else {
            launchAlert(getResources().getString(R.string.app_name), getResources().getString(R.string.confirmar_password_campo_requerido), getResources().getString(R.string.aceptar));
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Connects with the server to register the user and stores the returned token.
     */
    private class RegisterUsersAsyncTask extends AsyncTask<String, Void, Void> {


        /**
         * Written on the background thread and read in onPostExecute; stays null if the request
         * throws.
         */
        GenericResponse registroResponse = null;

        @Override
        protected void onPreExecute() {
            if (!isFinishing()) {
                showLoadingDialog(getResources().getString(R.string.registrando_usuario));
            }
        }

        @Override
        protected Void doInBackground(String... params) {// 0:USUARIO, 1:PASSWORD, 2:CONFIRMAR PASSWORD
            try {
                // Any exception is only logged, leaving registroResponse null, which is later
                // reported as a network problem.
                registroResponse = WebManager.registerUsers(ctx, params[0], params[1], params[2]);
            } catch (Exception e) {
                L.p(e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The progress dialog is hidden before any alert or navigation.
            closeProgressDialog();
            if (registroResponse == null) {
                if (!isFinishing())
                    launchAlert(getResources().getString(R.string.app_name), getResources().getString(R.string.network_problem), getResources().getString(R.string.aceptar));
            } else {
                // A null or empty token means registration was refused.
                if(registroResponse.getToken()!=null && !registroResponse.getToken().equals("")){
                    SettingUtils.setToken(ctx,registroResponse.getToken());
                    Intent intent = new Intent(ctx, WebViewActivity.class);
                    // The two flags are separate bits, so adding them equals OR-ing them. NEW_TASK
                    // with CLEAR_TASK clears the whole existing task, removing LoginActivity as
                    // well, whereas login uses CLEAR_TOP.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();

                }else{
                    // Reached when the server answered without a token; a null response gets the
                    // network alert instead.
                    launchAlert(getResources().getString(R.string.app_name), getResources().getString(R.string.error_acceso_registro), getResources().getString(R.string.aceptar));
                }

            }
        }
    }
}
