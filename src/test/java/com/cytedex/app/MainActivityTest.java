/*
 * Robolectric tests of MainActivity, driven the way the page drives it: through the CytedexNative
 * JavaScript bridge, the WebView client's interception and link callbacks, and system events such
 * as insets, back presses and activity results. Assertions read what the activity sends back to
 * the page from the last evaluated JavaScript. Upload tests start a local HTTP host on a free port
 * and point the cytedex.upload.url property at it. Some of them stop it part way to check that
 * files already kept still serve.
 */
package com.cytedex.app;

import static com.cytedex.app.Start.launch;
import static com.cytedex.app.Start.request;
import static com.cytedex.app.Start.web;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.*;
import android.webkit.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.URL;
import java.nio.file.*;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import stubs.PreviewHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String PREVIEW = "https://preview-host.example/preview/app-test-20261119-v2/", APK = "https://preview-host.example/app.apk";

    static String asset(String name) throws Exception { return Files.readString(Paths.get("src/main/assets", name)); }
    /**
     * Takes the bridge object from the shadow under the name the page uses, so tests call its
     * methods directly.
     */
    static MainActivity.Bridge bridge(Activity activity) { return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("CytedexNative"); }
    /**
     * Runs the client's interceptor as the WebView would for a GET of url; null means the app does
     * not serve it.
     */
    static WebResourceResponse get(Activity activity, String url) { return shadowOf(web(activity)).getWebViewClient().shouldInterceptRequest(web(activity), request(url)); }
    /**
     * Only the last script is kept, so a check must come before the next evaluation replaces it.
     */
    static String js(Activity activity) { return shadowOf(web(activity)).getLastEvaluatedJavascript(); }
    static int laterButtonVisibility() { return ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility(); }
    /**
     * Runs main-looper tasks due within the given time, which is how posted delays are driven.
     */
    static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }
    /**
     * Simulates the finished load of the start page and returns the script the app injected in
     * response.
     */
    static String pageFinished(Activity activity) { shadowOf(web(activity)).getWebViewClient().onPageFinished(web(activity), PREVIEW + "index.html?v=36"); return js(activity); }
    /**
     * Port 0 lets the system pick a free port, and the property points ImageHostUploader at that
     * port.
     */
    static HttpServer host() throws Exception { HttpServer host = PreviewHost.start(0); System.setProperty("cytedex.upload.url", "http://127.0.0.1:" + host.getAddress().getPort() + "/api/upload"); return host; }
    /**
     * Writes the bytes to a temp file and uploads them through its file URI, returning the url
     * from the host's answer.
     */
    static String put(byte[] bytes, String name, String type) throws Exception {
        File file = File.createTempFile("put", name); Files.write(file.toPath(), bytes);
        return new ImageHostUploader().upload(RuntimeEnvironment.getApplication().getContentResolver(), Uri.fromFile(file), name, type).url;
    }
    /**
     * A 480x320 solid red image; its size yields the 240x160 and 160 thumbnail sizes checked
     * below.
     */
    static byte[] image(Bitmap.CompressFormat format) { Bitmap bitmap = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888); bitmap.eraseColor(Color.RED); ByteArrayOutputStream output = new ByteArrayOutputStream(); bitmap.compress(format, 90, output); return output.toByteArray(); }
    static String upload(Activity activity, String id, String dataUrl) throws Exception {
        bridge(activity).uploadChatImage(id, dataUrl);
        // Polls up to 200 times at 25 ms, about five seconds, idling the main looper each time,
        // until the last script mentions the id; the last script is returned even if it never
        // does.
        for (int i = 0; i < 200 && !js(activity).contains(id); i++) { Thread.sleep(25); idle(0); }
        return js(activity);
    }

    @Test public void launchServesLocalPages() throws Exception {
        MainActivity activity = launch();
        assertEquals(PREVIEW + "index.html?v=36", shadowOf(web(activity)).getLastLoadedUrl());
        // The versioned start URL serves the guest launch page, home.html serves the index.html
        // asset, and a name the app does not serve returns null.
        assertEquals(asset("launch_guest.html"), new String(get(activity, PREVIEW + "index.html?v=36").getData().readAllBytes()));
        assertEquals(asset("index.html"), new String(get(activity, PREVIEW + "home.html").getData().readAllBytes()));
        assertEquals("application/javascript", get(activity, PREVIEW + "swiper-bundle.min.js").getMimeType());
        assertNull(get(activity, PREVIEW + "secret.txt"));
        assertEquals(asset("native-status.js"), pageFinished(activity));
    }

    @Test public void loginMigratesOnce() throws Exception {
        assertEquals(asset("native-status.js"), pageFinished(launch()));
        // Setting logged_in and clearing launch_state_migrated makes the next launch tell the page
        // once that the user is logged in. Later finishes, and later launches, get only the plain
        // status script.
        RuntimeEnvironment.getApplication().getSharedPreferences("cytedex.native.v1", Context.MODE_PRIVATE).edit().putBoolean("logged_in", true).remove("launch_state_migrated").commit();
        MainActivity activity = launch();
        assertTrue(pageFinished(activity).contains("localStorage.setItem('cytedex.launch.logged.v1','1')"));
        assertEquals(asset("native-status.js"), pageFinished(activity));
        assertEquals(asset("native-status.js"), pageFinished(launch()));
    }

    @Test public void systemBars() {
        MainActivity activity = launch();
        bridge(activity).setNight(true);
        assertEquals(0xFF171420, activity.getWindow().getStatusBarColor());
        // The second colour cannot be parsed; the asserts show that this call changes neither the
        // navigation colour nor the light status flag it asks for.
        bridge(activity).setSystemBars("#123456", false); bridge(activity).setSystemBars("no colour", true);
        assertEquals(0xFF123456, activity.getWindow().getNavigationBarColor());
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * xhdpi fixes the density at 2, and the IME height check depends on it.
     */
    @Config(qualifiers = "xhdpi")
    @Test public void insetsBecomeMarginsAndImeHeight() {
        MainActivity activity = launch();
        ((View) web(activity).getParent()).dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 60, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 40)).setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 640)).setVisible(WindowInsets.Type.ime(), true).build());
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) web(activity).getLayoutParams();
        // Status and navigation insets become the WebView's top and bottom margins in raw pixels.
        assertEquals(60, layout.topMargin); assertEquals(40, layout.bottomMargin);
        // 300 matches the 640 px keyboard minus the 40 px navigation bar, divided by the density
        // of 2.
        assertTrue(js(activity).startsWith("window.__cytedexImeHeight=300;"));
    }

    @Test public void fileChooserHandsAtMostSixPictures() {
        MainActivity activity = launch(); WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient(); Uri[][] picked = new Uri[1][];
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); } public int getMode() { return MODE_OPEN_MULTIPLE; } public String[] getAcceptTypes() { return null; }
            public boolean isCaptureEnabled() { return false; } public String getTitle() { return null; } public String getFilenameHint() { return null; } };
        assertTrue(chrome.onShowFileChooser(null, uris -> picked[0] = uris, params));
        ClipData clip = ClipData.newRawUri("", Uri.EMPTY);
        for (int i = 1; i < 8; i++) clip.addItem(new ClipData.Item(Uri.parse("content://media/" + i)));
        Intent result = new Intent(); result.setClipData(clip);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, result);
        assertEquals(Uri.parse("content://media/5"), picked[0][5]); assertEquals(6, picked[0].length);
        chrome.onShowFileChooser(null, uris -> picked[0] = uris, params);
        // A cancelled pick hands the page null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
    }

    @Test public void updateOffers() {
        MainActivity activity = launch();
        // Neither version 1.0.0 nor an http rather than https link brings up a dialog.
        bridge(activity).checkForUpdate("1.0.0", "0", APK, false, ""); bridge(activity).checkForUpdate("2.0.0", "0", "http://preview-host.example/app.apk", false, "");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // 1.0.10 is offered. The positive button's intent shows that the site-relative /app.apk
        // became the https APK link on the preview host.
        bridge(activity).checkForUpdate("1.0.10", "0", "/app.apk", false, "修复问题");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, laterButtonVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(0);
        assertEquals(APK, shadowOf(activity).getNextStartedActivity().getDataString());
        // Another offer while the dialog is showing keeps the same dialog.
        bridge(activity).checkForUpdate("3.0.0", "0", APK, false, "");
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // A second argument of 1.5, or a true fourth argument, hides the later button.
        bridge(launch()).checkForUpdate("2.0.0", "1.5", APK, false, "");
        assertEquals(View.GONE, laterButtonVisibility());
        bridge(launch()).checkForUpdate("2.0.0", "0", APK, true, "");
        assertEquals(View.GONE, laterButtonVisibility());
    }

    @Test public void chatKeyboard() {
        MainActivity activity = launch();
        // The focus script comes after more than 150 ms: it is absent at 150 and present by 160.
        // Hiding the keyboard before then cancels it.
        bridge(activity).showChatKeyboard(); idle(150);
        assertFalse(js(activity).contains("chatText"));
        idle(10);
        assertTrue(js(activity).contains("t.focus("));
        activity = launch(); bridge(activity).showChatKeyboard(); bridge(activity).hideChatKeyboard(); idle(200);
        assertFalse(js(activity).contains("chatText"));
    }

    @Test public void logout() {
        MainActivity activity = launch();
        bridge(activity).logout();
        assertFalse(activity.getSharedPreferences("cytedex.native.v1", Context.MODE_PRIVATE).getBoolean("logged_in", true));
        assertTrue(js(activity).contains("localStorage.setItem('cytedex.launch.logged.v1','0')"));
        // Logging out also clears the WebView cache and reloads the page exactly once.
        assertTrue(shadowOf(web(activity)).wasClearCacheCalled()); assertEquals(1, shadowOf(web(activity)).getReloadInvocations());
    }

    @Test public void backNeedsTwoPressesUnlessThePageTakesIt() {
        MainActivity activity = launch();
        for (int i = 0; i < 4; i++) {
            if (i == 2) idle(3000);
            // Press 0 is taken by the page (its check returns true), so there is no toast. Press 1
            // is refused and shows the hint. Press 2 comes 3 s later, so it only shows the hint
            // again. Press 3 follows at once and moves the task to the back.
            activity.onBackPressed(); shadowOf(web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue(i == 0 ? "true" : "false");
            assertEquals(i == 3, shadowOf(activity).isTaskMovedToBack());
            assertEquals(i == 0 ? null : "再滑动返回一次，回到桌面", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test public void linksLeaveThePreviewForTheSystem() {
        MainActivity activity = launch(); WebViewClient client = shadowOf(web(activity)).getWebViewClient();
        // Pages under the preview base stay in the WebView, while another host's link opens
        // through the system.
        assertFalse(client.shouldOverrideUrlLoading(null, request(PREVIEW + "home.html")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(null, request("https://other.example/a")));
        assertEquals("https://other.example/a", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void highestRefreshRateAtTheCurrentResolution() {
        Display.Mode current = ShadowDisplay.getDefaultDisplay().getMode(); int width = current.getPhysicalWidth(), height = current.getPhysicalHeight();
        // Mode 9 has the top rate but twice the width, so mode 7 at 120 Hz wins over mode 8 at 90
        // Hz.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, current, new Display.Mode(7, width, height, 120f), new Display.Mode(8, width, height, 90f), new Display.Mode(9, width * 2, height, 144f));
        assertEquals(7, launch().getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test public void paymentOpensAndRefreshesOnReturn() {
        MainActivity activity = launch();
        // A javascript: URL starts nothing; an https one starts PaymentActivity with that URL.
        bridge(activity).openPayment("javascript:alert(1)");
        assertNull(shadowOf(activity).getNextStartedActivity());
        bridge(activity).openPayment("https://pay.example/order/1");
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView page = (WebView) ((ViewGroup) payment.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://pay.example/order/1", shadowOf(page).getLastLoadedUrl());
        // The payment app's scheme goes to the system. Back with no history finishes the activity,
        // and resuming the main activity asks the page to refresh its order.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request("weixin://wxpay/bizpayurl?pr=1")));
        assertEquals("weixin://wxpay/bizpayurl?pr=1", shadowOf(payment).getNextStartedActivity().getDataString());
        payment.onBackPressed();
        assertTrue(payment.isFinishing());
        activity.onResume();
        assertTrue(js(activity).contains("w.refreshPayOrder()"));
    }

    @Test public void previewImagesAreKeptOnDisk() throws Exception {
        HttpServer host = host(); byte[] png = image(Bitmap.CompressFormat.PNG); String url = put(png, "a.png", "image/png");
        MainActivity activity = launch();
        // Until cachePreviewImage allows the URL it is not intercepted; after that, the first
        // request fetches and stores it.
        assertNull(get(activity, url));
        bridge(activity).cachePreviewImage(url);
        assertArrayEquals(png, get(activity, url).getData().readAllBytes());
        host.stop(0);
        // With the host stopped, the kept file still answers, with the type the host sent.
        WebResourceResponse kept = get(activity, url);
        assertEquals("image/png", kept.getMimeType()); assertArrayEquals(png, kept.getData().readAllBytes());
    }

    @Test public void thumbnails() throws Exception {
        HttpServer host = host(); String url = put(image(Bitmap.CompressFormat.PNG), "b.png", "image/png"), text = put("text".getBytes(), "c.txt", "text/plain");
        MainActivity activity = launch(); MainActivity.Bridge bridge = bridge(activity);
        bridge.prefetchThumbnail(url, true);
        // Waits up to about five seconds for the prefetch thread to write the circle PNG, named by
        // ImageDiskCache.key.
        for (int i = 0; i < 200 && !new File(activity.getFilesDir(), "thumbnail-cache/" + ImageDiskCache.key(url) + ".png").exists(); i++) Thread.sleep(25);
        Bitmap square = BitmapFactory.decodeStream(get(activity, bridge.thumbnailUrl(url, false)).getData());
        assertEquals(240, square.getWidth()); assertEquals(160, square.getHeight());
        // The text upload cannot be decoded as an image, so no thumbnail is served.
        assertNull(get(activity, bridge.thumbnailUrl(text, false)));
        host.stop(0);
        // The prefetch built this circle before the host stopped, so it comes from disk: 160
        // square, transparent at the corner, red at the centre.
        Bitmap circle = BitmapFactory.decodeStream(get(activity, bridge.thumbnailUrl(url, true)).getData());
        assertEquals(160, circle.getWidth()); assertEquals(0, Color.alpha(circle.getPixel(0, 0))); assertEquals(Color.RED, circle.getPixel(80, 80));
    }

    @Test public void chatImageUpload() throws Exception {
        HttpServer host = host(); MainActivity activity = launch(); byte[] jpeg = image(Bitmap.CompressFormat.JPEG);
        String dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP);
        // Splitting the script on quotes puts the uploaded URL in field 3, with JSON's escaped
        // slashes undone; fetching it returns the same bytes.
        assertArrayEquals(jpeg, new URL(upload(activity, "chat_0123456789abcdef", dataUrl).split("\"")[3].replace("\\/", "/")).openStream().readAllBytes());
        // Four base64 characters are no valid image, so the callback gets an empty URL followed by
        // an error message.
        assertTrue(upload(activity, "chat_png_0123456789", "data:image/png;base64,AAAA").contains("\"\",\"图片格式无效\""));
        // An id this short gets no callback within half a second.
        bridge(activity).uploadChatImage("short", dataUrl); Thread.sleep(500); idle(0);
        assertFalse(js(activity).contains("short"));
        host.stop(0);
        // Once the host is stopped, the callback carries the uploader's connection message.
        assertTrue(upload(activity, "chat_stopped_0123456789", dataUrl).contains("\"\",\"无法连接图片服务器，请检查网络\""));
    }
}
