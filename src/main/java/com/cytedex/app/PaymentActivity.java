/*
 * Opens the URL from the intent's url extra in a full-screen WebView, and finishes at once if the
 * extra is missing. Only http(s) links stay in the WebView. Any other scheme goes to the system as
 * ACTION_VIEW and is dropped silently if no app takes it. Back steps through the page history
 * before leaving.
 */
package com.cytedex.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The payment page in its own WebView; links of a payment app's scheme go to that app. */
public class PaymentActivity extends Activity {
    private WebView web;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        if (url == null) { finish(); return; }
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation") @Override public boolean shouldOverrideUrlLoading(WebView view, String link) {
                if (link.startsWith("https://") || link.startsWith("http://")) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); } catch (Exception ignored) {}
                return true;
            }
        });
        setContentView(web);
        web.loadUrl(url);
    }
    /**
     * web is null when onCreate finished early, and back then just closes the activity.
     */
    @Override public void onBackPressed() { if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed(); }
}
