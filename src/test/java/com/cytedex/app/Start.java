/*
 * Test helpers that launch MainActivity under Robolectric, find its WebView and fake a request. A
 * test prints the first URL the WebView loads and the first line the app serves for it.
 */
package com.cytedex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The host's part, as a phone does it: launches MainActivity and prints what it loads. Run: mvn -B -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }
    /**
     * The content view's first child is the container wrapping the WebView, and that container's
     * first child is the WebView itself.
     */
    static WebView web(Activity activity) { return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0); }
    /**
     * Always a GET for the main frame, with no headers, no redirect and no gesture.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); } public String getMethod() { return "GET"; } public Map<String, String> getRequestHeaders() { return Map.of(); }
            public boolean isForMainFrame() { return true; } public boolean isRedirect() { return false; } public boolean hasGesture() { return false; }
        };
    }

    @Test public void start() throws Exception {
        WebView web = web(launch()); String url = shadowOf(web).getLastLoadedUrl();
        // readLine prints only up to the first line break of the served page.
        System.out.println(url + "\n" + new BufferedReader(new InputStreamReader(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url)).getData())).readLine());
    }
}
