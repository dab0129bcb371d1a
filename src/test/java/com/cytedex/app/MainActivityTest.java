package com.cytedex.app;

import static com.cytedex.app.Start.launch;
import static com.cytedex.app.Start.request;
import static com.cytedex.app.Start.web;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String PREVIEW = "https://preview-host.example/preview/app-test-20261119-v2/";

    static String asset(String name) throws Exception { return Files.readString(Paths.get("src/main/assets", name)); }
    static MainActivity.Bridge bridge(Activity activity) { return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("CytedexNative"); }
    static String served(WebViewClient client, String path) throws Exception { return new String(client.shouldInterceptRequest(null, request(PREVIEW + path, "GET")).getData().readAllBytes()); }

    static String startPageFinished(WebView view) { ShadowWebView web = shadowOf(view); web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl()); return web.getLastEvaluatedJavascript(); }

    @Test public void launchServesLocalPages() throws Exception {
        WebView view = web(launch()); WebViewClient client = shadowOf(view).getWebViewClient();
        assertEquals(PREVIEW + "index.html?v=36", shadowOf(view).getLastLoadedUrl());
        assertEquals(asset("launch_guest.html"), served(client, "index.html?v=36"));
        assertEquals(asset("index.html"), served(client, "home.html"));
        assertEquals("application/javascript", client.shouldInterceptRequest(null, request(PREVIEW + "swiper-bundle.min.js", "GET")).getMimeType());
        assertNull(client.shouldInterceptRequest(null, request(PREVIEW + "secret.txt", "GET")));
        assertEquals(asset("native-status.js"), startPageFinished(view));
    }

    @Test public void loginMigratesOnce() throws Exception {
        assertEquals(asset("native-status.js"), startPageFinished(web(launch())));
        RuntimeEnvironment.getApplication().getSharedPreferences("cytedex.native.v1", 0).edit().putBoolean("logged_in", true).remove("launch_state_migrated").commit();
        WebView view = web(launch());
        assertTrue(startPageFinished(view).contains("localStorage.setItem('cytedex.launch.logged.v1','1')"));
        assertEquals(asset("native-status.js"), startPageFinished(view));
        assertEquals(asset("native-status.js"), startPageFinished(web(launch())));
    }

    @Test public void systemBars() {
        MainActivity activity = launch();
        bridge(activity).setNight(true);
        assertEquals(0xFF171420, activity.getWindow().getStatusBarColor());
        bridge(activity).setSystemBars("#123456", false);
        bridge(activity).setSystemBars("no colour", true);
        assertEquals(0xFF123456, activity.getWindow().getStatusBarColor());
        assertEquals(0xFF123456, activity.getWindow().getNavigationBarColor());
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Config(qualifiers = "xhdpi")
    @Test public void insetsBecomeMarginsAndImeHeight() {
        MainActivity activity = launch(); ShadowWebView web = shadowOf(web(activity));
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        root.dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 60, 0, 0)).setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 40))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 640)).setVisible(WindowInsets.Type.ime(), true).build());
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) root.getChildAt(0).getLayoutParams();
        assertEquals(60, layout.topMargin); assertEquals(40, layout.bottomMargin);
        assertTrue(web.getLastEvaluatedJavascript().startsWith("window.__cytedexImeHeight=300;"));
    }

    @Test public void fileChooserHandsAtMostSixPictures() {
        MainActivity activity = launch(); WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        Uri[][] picked = new Uri[1][]; ValueCallback<Uri[]> callback = uris -> picked[0] = uris;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); } public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; } public boolean isCaptureEnabled() { return false; } public CharSequence getTitle() { return null; } public String getFilenameHint() { return null; }
        };
        assertTrue(chrome.onShowFileChooser(null, callback, params));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://media/0"));
        for (int i = 1; i < 8; i++) clip.addItem(new ClipData.Item(Uri.parse("content://media/" + i)));
        Intent result = new Intent(); result.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        assertEquals(6, picked[0].length); assertEquals(Uri.parse("content://media/5"), picked[0][5]);
        chrome.onShowFileChooser(null, callback, params);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
    }

    @Test public void updateOffers() {
        MainActivity activity = launch();
        bridge(activity).checkForUpdate("1.0.0", "0", "https://preview-host.example/app.apk", false, "");
        bridge(activity).checkForUpdate("2.0.0", "0", "http://preview-host.example/app.apk", false, "");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        bridge(activity).checkForUpdate("1.0.10", "0", "/app.apk", false, "修复问题");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("https://preview-host.example/app.apk"), shadowOf(activity).getNextStartedActivity().getData());
        bridge(activity).checkForUpdate("3.0.0", "0", "https://preview-host.example/app.apk", false, "");
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        bridge(launch()).checkForUpdate("2.0.0", "1.5", "https://preview-host.example/app.apk", false, "");
        assertEquals(View.GONE, ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        bridge(launch()).checkForUpdate("2.0.0", "0", "https://preview-host.example/app.apk", true, "");
        assertEquals(View.GONE, ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test public void chatKeyboard() {
        MainActivity activity = launch(); ShadowWebView web = shadowOf(web(activity));
        bridge(activity).showChatKeyboard();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertFalse(web.getLastEvaluatedJavascript().contains("chatText"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(web.getLastEvaluatedJavascript().contains("t.focus("));
        activity = launch(); web = shadowOf(web(activity));
        bridge(activity).showChatKeyboard(); bridge(activity).hideChatKeyboard();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(web.getLastEvaluatedJavascript().contains("chatText"));
    }

    @Test public void logout() {
        MainActivity activity = launch(); ShadowWebView web = shadowOf(web(activity));
        bridge(activity).logout();
        assertFalse(activity.getSharedPreferences("cytedex.native.v1", 0).getBoolean("logged_in", true));
        assertTrue(web.getLastEvaluatedJavascript().contains("localStorage.setItem('cytedex.launch.logged.v1','0')"));
        assertTrue(web.wasClearCacheCalled()); assertEquals(1, web.getReloadInvocations());
    }

    @Test public void backNeedsTwoPressesUnlessThePageTakesIt() {
        MainActivity activity = launch(); ShadowWebView web = shadowOf(web(activity));
        activity.onBackPressed(); web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(ShadowToast.getLatestToast());
        activity.onBackPressed(); web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("再滑动返回一次，回到桌面", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.onBackPressed(); web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed(); web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test public void linksLeaveThePreviewForTheSystem() {
        MainActivity activity = launch(); WebViewClient client = shadowOf(web(activity)).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(null, request(PREVIEW + "home.html", "GET")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(null, request("https://other.example/a", "GET")));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction()); assertEquals("https://other.example/a", intent.getDataString());
    }

    @Test public void highestRefreshRateAtTheCurrentResolution() {
        Display.Mode current = ShadowDisplay.getDefaultDisplay().getMode(); int width = current.getPhysicalWidth(), height = current.getPhysicalHeight();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, current, new Display.Mode(7, width, height, 120f), new Display.Mode(8, width, height, 90f), new Display.Mode(9, width * 2, height * 2, 144f));
        assertEquals(7, launch().getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test public void paymentOpensAndRefreshesOnReturn() {
        MainActivity activity = launch();
        bridge(activity).openPayment("javascript:alert(1)");
        assertNull(shadowOf(activity).getNextStartedActivity());
        bridge(activity).openPayment("https://pay.example/order/1");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        ShadowWebView page = shadowOf((WebView) ((ViewGroup) payment.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("https://pay.example/order/1", page.getLastLoadedUrl());
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(null, request("weixin://wxpay/bizpayurl?pr=1", "GET")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(payment).getNextStartedActivity().getAction());
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(null, request("https://pay.example/next", "GET")));
        payment.onBackPressed();
        assertTrue(payment.isFinishing());
        activity.onResume();
        assertTrue(shadowOf(web(activity)).getLastEvaluatedJavascript().contains("w.refreshPayOrder()"));
    }
}
