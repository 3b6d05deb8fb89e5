/*
 * Drives the splash, login, registration and web view screens under Robolectric against a
 * StubServer over real HTTP. The tests check which activity starts next, which alert text appears
 * and which token ends up stored. Each test gets a fresh server, and ConfigConstants is pointed at
 * it before any activity runs. Network work finishes off the main thread, so the helpers poll the
 * main looper with await until an alert or a started activity appears.
 */
package com.belvito.loadweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.belvito.loadweb.stubs.StubServer;
import com.belvito.loadweb.utils.ConfigConstants;
import com.belvito.loadweb.utils.SettingUtils;
import com.belvito.loadweb.webConnect.WebManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The app's screens, run through the activities against the stub server over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadWebTest {
    /**
     * This is replaced before every test, so users and tokens from one test never reach another.
     */
    private StubServer server;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url() then reports the port actually bound.
        server = new StubServer(0);
        ConfigConstants.SERVER_URL = server.url();
        // A splash time of zero keeps tests from waiting the normal two seconds.
        ConfigConstants.splashTime = 0;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Start and auto-login

    @Test
    public void launcherStartsSplashWhichOpensLoginWithoutToken() {
        // The manifest's launcher entry must be SplashActivity. With no stored token it must open
        // login and finish itself.
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        assertEquals(LoginActivity.class.getName(), awaitStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashWithIssuedTokenOpensWebView() throws Exception {
        // Registers straight over HTTP, so the stored token is one the stub really issued.
        SettingUtils.setToken(ctx, register("ana@example.com", "abc123"));
        List<Runnable> checks = new CopyOnWriteArrayList<>();
        // Queued tasks are only collected, not run. This freezes the token check so the loading
        // dialog can be seen while the check is pending.
        ShadowPausedAsyncTask.overrideExecutor(checks::add);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        await(() -> !checks.isEmpty());
        assertTrue("loading dialog on screen during the check", splash.progressDialog.getWindow().getDecorView().isAttachedToWindow());
        // Runs the check on its own thread. Its result is handled when awaitStarted idles the main
        // looper.
        new Thread(checks.get(0)).start();
        assertEquals(WebViewActivity.class.getName(), awaitStarted(splash).getComponent().getClassName());
    }

    @Test
    public void splashWithRefusedTokenClearsItAndUnreachableServerKeepsIt() {
        // The stub never issued this token, so checkTokens answers false. The app must then show
        // the token error and clear the token.
        SettingUtils.setToken(ctx, "not-issued");
        Robolectric.setupActivity(SplashActivity.class);
        assertEquals(text(R.string.error_acceso_token), awaitAlert());
        assertEquals("", SettingUtils.getToken(ctx));

        SettingUtils.setToken(ctx, "kept");
        // With the server stopped the request throws. That must give the network alert while the
        // token stays in place.
        server.stop();
        Robolectric.setupActivity(SplashActivity.class);
        assertEquals(text(R.string.network_problem), awaitAlert());
        assertEquals("kept", SettingUtils.getToken(ctx));
    }

    // Log in, and the web view opened with the issued token

    @Test
    public void loginStoresTokenAndOpensWebViewWithIt() throws Exception {
        register("ana@example.com", "abc123");
        LoginActivity login = fillLogin("ana@example.com", "abc123");

        Intent started = awaitStarted(login);
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(login.isFinishing());
        String token = SettingUtils.getToken(ctx);
        assertFalse(token.isEmpty());

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        // The token is a UUID of hex digits and hyphens, so its encoded form matches plain
        // concatenation.
        assertEquals(ConfigConstants.WEB_URL + "?token=" + token, url);
    }

    @Test
    public void loginRefusedOrUnreachableShowsItsAlert() throws Exception {
        register("ana@example.com", "abc123");
        // The password is well-formed but differs from the registered one, so the stub answers
        // status false.
        LoginActivity login = fillLogin("ana@example.com", "wrong1");
        assertEquals(text(R.string.error_acceso_login), awaitAlert());

        server.stop();
        login.findViewById(R.id.tvEntrar).performClick();
        assertEquals(text(R.string.network_problem), awaitAlert());
        // Neither the refusal nor the network failure stores a token.
        assertEquals("", SettingUtils.getToken(ctx));
    }

    @Test
    public void loginWithInvalidFieldsSendsNothingAndMarksThem() {
        // Both values fail the app's checks. abc@def has no dot after the @, which
        // Patterns.EMAIL_ADDRESS requires, and abc12 is refused as a password.
        LoginActivity login = fillLogin("abc@def", "abc12");
        assertEquals(text(R.string.revisa_campos_marcados), awaitAlert());
        assertEquals(View.VISIBLE, login.findViewById(R.id.iv_usuario_error).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.iv_password_error).getVisibility());
        // Only one dialog was shown, so no loading dialog appeared and no request was sent.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Correcting only the email must hide its mark, keep the password mark and show a second
        // alert.
        type(login, R.id.etUsuario, "ana@example.com");
        login.findViewById(R.id.tvEntrar).performClick();
        assertEquals(View.INVISIBLE, login.findViewById(R.id.iv_usuario_error).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.iv_password_error).getVisibility());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void fieldLosingFocusHidesKeyboard() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        View field = login.findViewById(R.id.etUsuario);
        InputMethodManager imm = (InputMethodManager) login.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(field, 0);
        // Calls the listener directly with hasFocus false, as when the field loses focus.
        field.getOnFocusChangeListener().onFocusChange(field, false);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    // Login field help

    @Test
    public void loginFieldHelpSaysRequiredOrNotValid() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        assertHelp(login, R.id.iv_usuario_error, R.id.etUsuario, "abc@def", R.string.email_campo_requerido, R.string.email_no_valido);
        assertHelp(login, R.id.iv_password_error, R.id.etPassword, "abc", R.string.password_campo_requerido, R.string.password_no_valido);
    }

    // To registration and back

    @Test
    public void registrarseOpensRegistroAndVolverFinishesIt() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.tvRegistrarse).performClick();
        // This is read without await because no network call comes before it.
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(RegistroActivity.class.getName(), started.getComponent().getClassName());

        RegistroActivity registro = Robolectric.buildActivity(RegistroActivity.class, started).setup().get();
        registro.findViewById(R.id.tvVolver).performClick();
        assertTrue(registro.isFinishing());
    }

    // Register

    @Test
    public void registroStoresTokenAndOpensWebViewInNewTask() {
        RegistroActivity registro = fillRegistro("ana@example.com", "abc123", "abc123");
        Intent started = awaitStarted(registro);
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        // The flags must be exactly NEW_TASK plus CLEAR_TASK, so the web view starts in a fresh
        // task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
        assertTrue(registro.isFinishing());
        assertFalse(SettingUtils.getToken(ctx).isEmpty());
    }

    @Test
    public void registroWithTakenEmailIsRefused() throws Exception {
        register("ana@example.com", "abc123");
        // The stub refuses an email that is already registered, whatever the new password is.
        fillRegistro("ana@example.com", "other1", "other1");
        assertEquals(text(R.string.error_acceso_registro), awaitAlert());
        assertEquals("", SettingUtils.getToken(ctx));
    }

    @Test
    public void registroWithMismatchedConfirmationMarksOnlyIt() {
        // The confirmation differs in its last character, so only its own icon may show.
        RegistroActivity registro = fillRegistro("ana@example.com", "abc123", "abc124");
        assertEquals(text(R.string.revisa_campos_marcados), awaitAlert());
        assertEquals(View.INVISIBLE, registro.findViewById(R.id.iv_usuario_error_registro).getVisibility());
        assertEquals(View.INVISIBLE, registro.findViewById(R.id.iv_password_error_registro).getVisibility());
        assertEquals(View.VISIBLE, registro.findViewById(R.id.iv_confirmar_password_error).getVisibility());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    // Registration field help

    @Test
    public void registroFieldHelpSaysRequiredOrNotValid() {
        RegistroActivity registro = Robolectric.setupActivity(RegistroActivity.class);
        assertHelp(registro, R.id.iv_usuario_error_registro, R.id.etUsuarioRegistro, "abc@def", R.string.email_campo_requerido, R.string.email_no_valido);
        assertHelp(registro, R.id.iv_password_error_registro, R.id.etPasswordRegistro, "abc", R.string.password_campo_requerido, R.string.password_no_valido);
        assertHelp(registro, R.id.iv_confirmar_password_error, R.id.etConfirmarPassword, "abc", R.string.confirmar_password_campo_requerido, R.string.password_deben_ser_iguales);
    }

    // Helpers

    private static String register(String user, String password) throws Exception {
        // Returns the token the stub issued, or an empty string if the stub refused.
        return WebManager.registerUsers(null, user, password, password).getToken();
    }

    /**
     * The result of the tap arrives later, so callers wait with awaitStarted or awaitAlert.
     */
    private LoginActivity fillLogin(String user, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.etUsuario, user);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.tvEntrar).performClick();
        return login;
    }

    private RegistroActivity fillRegistro(String user, String password, String confirmation) {
        RegistroActivity registro = Robolectric.setupActivity(RegistroActivity.class);
        type(registro, R.id.etUsuarioRegistro, user);
        type(registro, R.id.etPasswordRegistro, password);
        type(registro, R.id.etConfirmarPassword, confirmation);
        registro.findViewById(R.id.tvEntrar).performClick();
        return registro;
    }

    /** Taps the icon with the field empty, then filled, and checks the two messages. */
    private void assertHelp(Activity activity, int icon, int field, String value, int emptyMessage, int filledMessage) {
        type(activity, field, "");
        // awaitAlert dismisses each alert, so the second tap's alert is not confused with the
        // first.
        activity.findViewById(icon).performClick();
        assertEquals(text(emptyMessage), awaitAlert());
        type(activity, field, value);
        activity.findViewById(icon).performClick();
        assertEquals(text(filledMessage), awaitAlert());
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private String text(int id) {
        return ctx.getString(id);
    }

    private static Intent awaitStarted(Activity activity) {
        // The helper peeks first so that the intent is only taken from the queue once it exists.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", started);
        return started;
    }

    /** The message of the alert that the work shows next; the alert is then closed. */
    private static String awaitAlert() {
        await(() -> alert() != null);
        AlertDialog alert = alert();
        assertNotNull("no alert shown", alert);
        // A dismissed dialog no longer counts in alert(), so the next awaitAlert waits for a new
        // one.
        alert.dismiss();
        return shadowOf(alert).getMessage().toString();
    }

    private static AlertDialog alert() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so the loading dialog has to be excluded here.
        return latest != null && !(latest instanceof ProgressDialog) && latest.isShowing() ? latest : null;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    private static void await(BooleanSupplier condition) {
        // If the deadline passes, await returns quietly and the caller's assertNotNull reports the
        // failure.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs the work queued on the main thread, including results posted back from
            // background threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
