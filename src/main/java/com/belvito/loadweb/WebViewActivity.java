/*
 * Shows the address in ConfigConstants.WEB_URL in a WebView, adding the token stored by
 * SettingUtils as a "token" query parameter.
 */
package com.belvito.loadweb;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvito.loadweb.utils.ConfigConstants;
import com.belvito.loadweb.utils.SettingUtils;

/**
 * Opens the configured web address inside the app, with the stored session token.
 */
public class WebViewActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        this.webView = this.findViewById(R.id.webView);
        // A plain WebViewClient keeps followed links inside this view instead of handing them to
        // an external browser.
        this.webView.setWebViewClient(new WebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        // With no stored token the parameter is still added, as "token=" with an empty value.
        this.webView.loadUrl(Uri.parse(ConfigConstants.WEB_URL).buildUpon()
                .appendQueryParameter("token", SettingUtils.getToken(this)).build().toString());
    }
}
