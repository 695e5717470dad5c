/*
 * Shows the portal in a WebView with JavaScript and DOM storage on. It opens the dashboard when
 * the launching intent carries go_dashboard as true, and the login page otherwise. The page can
 * call saveUser through the "Android" bridge, which keeps the phone and name in ISMAC_PREFS.
 */
package com.mellerio.ismacindia;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps the page's link navigation inside this WebView instead of
        // handing it to a browser app.
        webView.setWebViewClient(new WebViewClient());
        // Page script reaches the bridge as window.Android, and only methods marked
        // @JavascriptInterface are callable.
        webView.addJavascriptInterface(new PortalBridge(), "Android");

        // The WebView sends the session cookies that quick login put into CookieManager
        boolean goDashboard = getIntent().getBooleanExtra("go_dashboard", false);
        webView.loadUrl(goDashboard ? "https://portal.example/dashboard" : "https://portal.example/login");
    }

    // The portal's page hands over the signed-in user, whom quick login greets next time
    class PortalBridge {
        @JavascriptInterface
        public void saveUser(String phone, String name) {
            // apply writes in the background, and a null phone or name removes that key instead of
            // storing it.
            getSharedPreferences("ISMAC_PREFS", Context.MODE_PRIVATE).edit()
                    .putString("user_phone", phone)
                    .putString("user_name", name)
                    .apply();
        }
    }
}
