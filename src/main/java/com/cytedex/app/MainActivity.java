package com.cytedex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String SP_NAME = "cytedex.native.v1";
    private static final String URL_PREVIEW = "https://preview-host.example/preview/app-test-20261119-v2/";
    private static final String URL_HOME = URL_PREVIEW + "index.html?v=36";
    private static final String KEY_MIGRATED = "launch_state_migrated";
    private static final String KEY_LOGIN = "logged_in";
    private static final String LS_LOGGED = "cytedex.launch.logged.v1";
    private static final int REQ_FILE = 1001;
    private WebView web;
    private ValueCallback<Uri[]> filePathCallback;
    private SharedPreferences sp;
    private FrameLayout root;
    private ImageDiskCache imageDiskCache;
    private PreviewThumbnailCache thumbnailCache;
    private long lastRootBackAt;
    private volatile boolean chatKeyboardRequested;
    private String migrationJs;
    private String nativeStatusJs;

    /**
     * Build order matters here: the WebView must exist before the insets listener and settings use
     * it, and the migration script must be set before the first page load so onPageFinished can
     * pick it up.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        // If the system WebView cannot be created, a text error screen replaces the UI and web
        // stays null, which is why onResume, onSaveInstanceState and onBackPressed check web
        // before using it.
        try { web = new WebView(this); } catch (Throwable problem) { showFatal("WebView 组件不可用（请检查系统 WebView / Chrome 是否启用）", problem); return; }
        web.setBackgroundColor(Color.parseColor("#E9E7EA"));
        root = new FrameLayout(this); root.setBackgroundColor(Color.parseColor("#E9E7EA"));
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The window draws edge to edge, so the listener below applies system bar insets itself as
        // WebView margins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        else { View decorView = getWindow().getDecorView(); decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); }
        // Web margins follow the status and navigation bars, and the keyboard height is pushed to
        // the page in dp. For example, an IME bottom inset of 900px over a 120px navigation bar at
        // density 3 gives keyboard 780 and imeDp 260.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int top, bottom, keyboard = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                top = insets.getInsets(WindowInsets.Type.statusBars()).top;
                bottom = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                // Keyboard height beyond the navigation bar inset.
                if (insets.isVisible(WindowInsets.Type.ime())) {
                    keyboard = Math.max(0, insets.getInsets(WindowInsets.Type.ime()).bottom - bottom);
                }
            } else { top = insets.getSystemWindowInsetTop(); bottom = insets.getSystemWindowInsetBottom(); }
            // Layout params are reassigned only when a margin changed, so repeated inset passes do
            // not trigger needless relayouts.
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) web.getLayoutParams();
            if (layout.topMargin != top || layout.bottomMargin != bottom) { layout.topMargin = top; layout.bottomMargin = bottom; web.setLayoutParams(layout); }
            // Below Android R the keyboard is never measured, so the page always receives 0.
            int imeDp = Math.round(keyboard / getResources().getDisplayMetrics().density);
            // The height is set and the event dispatched both in the top window and inside
            // iframe.home-frame; the try/catch keeps an iframe access error from stopping the
            // top-level update.
            String js = "window.__cytedexImeHeight=" + imeDp + ";window.dispatchEvent(new Event('cytedex-ime-change'));try{var f=document.querySelector('iframe.home-frame');if(f&&f.contentWindow){f.contentWindow.__cytedexImeHeight=" + imeDp + ";f.contentWindow.dispatchEvent(new f.contentWindow.Event('cytedex-ime-change'));}}catch(e){}";
            web.evaluateJavascript(js, null);
            // Insets are returned unconsumed so other views still see them.
            return insets;
        });
        setContentView(root);
        requestHighRefreshRate();
        // Forces an inset pass now so margins are correct before the first page renders.
        root.requestApplyInsets();
        setBars("#E9E7EA", true);
        // Read once here; a missing asset yields an empty string, so the injection in
        // onPageFinished then does nothing.
        nativeStatusJs = readAssetText("native-status.js");
        WebSettings settings = web.getSettings();
        // File and content access are on, but file URLs cannot reach other files or other origins.
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setDatabaseEnabled(true); settings.setAllowFileAccess(true); settings.setAllowContentAccess(true); settings.setAllowFileAccessFromFileURLs(false); settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setUseWideViewPort(true); settings.setLoadWithOverviewMode(true); settings.setSupportZoom(false); settings.setBuiltInZoomControls(false); settings.setDisplayZoomControls(false); settings.setTextZoom(100);
        settings.setMediaPlaybackRequiresUserGesture(false); settings.setCacheMode(WebSettings.LOAD_DEFAULT); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Both caches get the files directory and the WebView's own user-agent string, which is
        // only available once settings exist.
        imageDiskCache = new ImageDiskCache(getFilesDir(), settings.getUserAgentString());
        thumbnailCache = new PreviewThumbnailCache(getFilesDir(), settings.getUserAgentString());
        // Every page loaded in this WebView can reach the Bridge methods under the name
        // CytedexNative.
        web.addJavascriptInterface(new Bridge(this), "CytedexNative");
        web.setWebViewClient(new WebViewClient() {
            // The status script runs on every finished page under the preview prefix. The
            // migration script runs at most once, on the first page whose path ends in index.html;
            // it is cleared before evaluation so the reload it triggers does not run it again.
            @Override public void onPageFinished(WebView view, String url) { super.onPageFinished(view, url); if (url.startsWith(URL_PREVIEW)) view.evaluateJavascript(nativeStatusJs, null); if (migrationJs != null && String.valueOf(Uri.parse(url).getPath()).endsWith("index.html")) { String js = migrationJs; migrationJs = null; view.evaluateJavascript(js, null); } }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Requests to the cytedex-preview.local host always go to the thumbnail cache,
                // before any other rule.
                if ("cytedex-preview.local".equalsIgnoreCase(request.getUrl().getHost())) return thumbnailCache.intercept(request.getUrl());
                // Bundled assets take priority; only when no local asset matches does the image
                // disk cache handle the request.
                WebResourceResponse local = localPage(request.getUrl());
                return local != null ? local : imageDiskCache.intercept(request);
            }
            // Both overloads route to open so old and new WebView versions behave the same.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return open(request.getUrl().toString()); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return open(url); }
            @SuppressWarnings("deprecation") private boolean open(String url) {
                // Returning false keeps these URLs inside the WebView. Any other URL is handed to
                // an external app and returns true even if no app can open it, so the WebView
                // never loads it.
                if (url.startsWith(URL_PREVIEW) || url.startsWith("file://") || url.startsWith("javascript:") || url.startsWith("data:") || url.startsWith("about:")) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A still-pending callback is answered with null first, because the WebView
                // expects each chooser callback to receive exactly one answer.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null); filePathCallback = callback;
                // The chooser intent comes from the page's parameters. If it cannot start, a
                // multi-select image picker is tried; if that also fails, the callback gets null
                // and the home iframe's cytedexChatPickerError hook, if defined, receives an error
                // message.
                try { startActivityForResult(params.createIntent(), REQ_FILE); return true; }
                catch (Exception e1) {
                    try { Intent fallback = new Intent(Intent.ACTION_GET_CONTENT); fallback.addCategory(Intent.CATEGORY_OPENABLE); fallback.setType("image/*"); fallback.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); startActivityForResult(Intent.createChooser(fallback, "选择图片"), REQ_FILE); return true; }
                    catch (Exception e2) { filePathCallback = null; callback.onReceiveValue(null); web.evaluateJavascript("(function(){var f=document.querySelector('iframe.home-frame');if(f&&f.contentWindow&&f.contentWindow.cytedexChatPickerError)f.contentWindow.cytedexChatPickerError('无法打开相册，请检查系统图片选择器');})()", null); return true; }
                }
            }
        });
        // The done flag is written before checking for a stored login, so this step never repeats,
        // even when no login value exists.
        if (!sp.getBoolean(KEY_MIGRATED, false)) {
            // One-time copy of the stored login flag into the page's localStorage.
            sp.edit().putBoolean(KEY_MIGRATED, true).apply();
            if (sp.contains(KEY_LOGIN)) {
                // The stored flag is written only if localStorage has no value yet ("1" or "0"),
                // and the page then reloads to read it.
                migrationJs = "(function(){try{if(localStorage.getItem('"+LS_LOGGED+"')===null){localStorage.setItem('"+LS_LOGGED+"','"+(sp.getBoolean(KEY_LOGIN,false)?"1":"0")+"');location.reload();}}catch(e){}})()";
            }
        }
        // restoreState returns null when nothing usable was saved; in that case, or on a fresh
        // start, the home URL is loaded.
        if (savedInstanceState == null || !restoreWeb(savedInstanceState)) web.loadUrl(URL_HOME);
    }
    private boolean restoreWeb(Bundle state) { try { return web.restoreState(state) != null; } catch (Throwable error) { return false; } }
    private void showFatal(String message, Throwable error) { TextView text = new TextView(this); text.setText("热瓜社启动失败\n\n" + message + "\n\n" + error); text.setTextColor(Color.parseColor("#241C30")); text.setTextSize(16); text.setPadding(48, 160, 48, 48); text.setBackgroundColor(Color.parseColor("#F0EDF3")); setContentView(text); }
    /**
     * The pending callback is cleared before it is answered. Multi-select results are capped at
     * six, so picking 9 images delivers the first 6. A single data URI is used otherwise, and
     * parseResult is the fallback; any exception delivers null.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { if (requestCode == REQ_FILE && filePathCallback != null) { ValueCallback<Uri[]> callback = filePathCallback; filePathCallback = null; try { Uri[] picked = null; if (resultCode == RESULT_OK && data != null) { ClipData clip = data.getClipData(); if (clip != null && clip.getItemCount() > 0) { picked = new Uri[Math.min(clip.getItemCount(), 6)]; for (int i = 0; i < picked.length; i++) picked[i] = clip.getItemAt(i).getUri(); } else if (data.getData() != null) picked = new Uri[]{data.getData()}; } callback.onReceiveValue(picked != null ? picked : WebChromeClient.FileChooserParams.parseResult(resultCode, data)); } catch (Throwable error) { callback.onReceiveValue(null); } return; } super.onActivityResult(requestCode, resultCode, data); }
    @Override protected void onResume() {
        super.onResume();
        // On each resume, refreshPayOrder is called in the home iframe if it defines one,
        // otherwise in the top window if defined there.
        if (web != null) web.evaluateJavascript("(function(){var f=document.querySelector('iframe.home-frame');var w=f&&f.contentWindow&&f.contentWindow.refreshPayOrder?f.contentWindow:window;if(typeof w.refreshPayOrder==='function')w.refreshPayOrder()})()", null);
    }
    /**
     * Picks the highest refresh rate at the current resolution. For example, with 60 Hz current
     * and 90 and 120 Hz modes at the same size, 120 is chosen. Any error, such as APIs missing on
     * old devices, leaves the display unchanged.
     */
    private void requestHighRefreshRate() {
        try {
            Display display = getWindowManager().getDefaultDisplay();
            Display.Mode current = display.getMode(), best = current;
            // Only a mode with the current resolution and a higher refresh rate is selected.
            for (Display.Mode mode : display.getSupportedModes())
                if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                        && mode.getPhysicalHeight() == current.getPhysicalHeight()
                        && mode.getRefreshRate() > best.getRefreshRate()) best = mode;
            if (best.getModeId() != current.getModeId()) { WindowManager.LayoutParams params = getWindow().getAttributes(); params.preferredDisplayModeId = best.getModeId(); getWindow().setAttributes(params); }
        } catch (Throwable ignored) {}
    }
    /**
     * Compares dot-separated parts numerically, cutting each part at its first non-digit. Missing
     * or unparsable parts count as 0, so "1.2.10" > "1.2.9", "1.2" equals "1.2.0", and "beta1"
     * counts as 0.
     */
    private static int compareVersion(String first, String second) { String[] a = String.valueOf(first).split("\\."), b = String.valueOf(second).split("\\."); for (int i=0; i<Math.max(a.length, b.length); i++) { int left = 0, right = 0; try { if(i<a.length) left=Integer.parseInt(a[i].replaceAll("[^0-9].*$",""));}catch(Exception ignored){} try { if(i<b.length) right=Integer.parseInt(b[i].replaceAll("[^0-9].*$",""));}catch(Exception ignored){} if(left!=right)return Integer.compare(left,right);} return 0; }
    /**
     * Limits the update dialog to once per activity instance.
     */
    private boolean upgradeDialogShown;
    /**
     * Nothing is shown if the installed version cannot be read, the dialog was already shown, the
     * offered version is not newer, or the URL is not https; a relative path is prefixed with the
     * preview host. It is a forced update when force is set or minimum exceeds the installed
     * version, e.g. installed 1.4 with minimum 1.5. A forced dialog has no "later" button, cannot
     * be cancelled, and gets its positive listener replaced after show so tapping it does not
     * dismiss it.
     */
    private void showUpgrade(String version,String minimum,String downloadUrl,boolean force,String body){String current;try{current=getPackageManager().getPackageInfo(getPackageName(),0).versionName;}catch(Exception ignored){return;} if(upgradeDialogShown||compareVersion(version,current)<=0)return; final Uri download;try{download=Uri.parse(downloadUrl.startsWith("/")?"https://preview-host.example"+downloadUrl:downloadUrl); if(!"https".equalsIgnoreCase(download.getScheme()))return;}catch(Exception ignored){return;} upgradeDialogShown=true; boolean strong=force||compareVersion(minimum,current)>0; AlertDialog.Builder dialog=new AlertDialog.Builder(this).setTitle("发现新版本 "+version).setMessage(body==null||body.trim().isEmpty()?"新版本已发布，建议更新后继续使用。":body).setPositiveButton("立即更新",(d,w)->{try{startActivity(new Intent(Intent.ACTION_VIEW,download));}catch(Exception ignored){}}); if(!strong)dialog.setNegativeButton("稍后",(d,w)->{}); AlertDialog alert=dialog.create(); alert.setCancelable(!strong); alert.show(); if(strong)alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{startActivity(new Intent(Intent.ACTION_VIEW,download));}catch(Exception ignored){}});}
    /**
     * An unparsable colour throws before anything changes, so bars and background stay as they
     * were. The light flags make bar icons dark on light colours.
     */
    private void setBars(String hex, boolean lightSystemContent) { try { int color = Color.parseColor(hex); if (root != null) root.setBackgroundColor(color); getWindow().setStatusBarColor(color); getWindow().setNavigationBarColor(color); View decor = getWindow().getDecorView(); if (decor == null) return; int flags = decor.getSystemUiVisibility(); flags = lightSystemContent ? (flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : (flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); flags = lightSystemContent ? (flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) : (flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR); decor.setSystemUiVisibility(flags); } catch (Throwable ignored) {} }
    /**
     * Maps paths under the preview folder to bundled assets; the query is ignored, so
     * index.html?v=36 still matches. An empty path or index.html serves launch_guest.html, and
     * home.html serves the asset index.html. Only listed names and single-segment files in the
     * three asset folders match, e.g. 07-assets/a.png becomes image/png. Other extensions are
     * labelled image/jpeg, and a missing asset returns null so the request falls through to the
     * disk cache.
     */
    private WebResourceResponse localPage(Uri uri) { String url = uri.toString(); if (!url.startsWith(URL_PREVIEW)) return null; String folder = Uri.parse(URL_PREVIEW).getPath(), path = uri.getPath().substring(folder.length()); if (path.isEmpty()) path = "index.html"; String asset; if (path.equals("index.html")) asset = "launch_guest.html"; else if (path.equals("home.html")) asset = "index.html"; else if (path.equals("launch_logged.html")||path.equals("avatar-default.png") || path.equals("swiper-bundle.min.css") || path.equals("swiper-bundle.min.js") || path.equals("qrcode-generator.js") || path.matches("(?:12-assets|04-assets|07-assets)/[A-Za-z0-9._-]+")) asset = path; else return null; String type = asset.endsWith(".html") ? "text/html" : asset.endsWith(".css") ? "text/css" : asset.endsWith(".js") ? "application/javascript" : asset.endsWith(".png") ? "image/png" : "image/jpeg"; try { InputStream input = getAssets().open(asset); return new WebResourceResponse(type, "UTF-8", input); } catch (Exception e) { return null; } }
    /**
     * Any read error returns an empty string instead of throwing.
     */
    private String readAssetText(String assetName) { try (InputStream input = getAssets().open(assetName); ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[4096]; int length; while ((length = input.read(buffer)) != -1) output.write(buffer, 0, length); return new String(output.toByteArray(), StandardCharsets.UTF_8); } catch (Exception ignored) { return ""; } }

    /**
     * Saves WebView history so restoreWeb can rebuild it after the activity is recreated.
     */
    @Override protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); if (web != null) try { web.saveState(outState); } catch (Throwable ignored){} }
    @Override public void onBackPressed() {
        if (web == null) { super.onBackPressed(); return; }
        // Let the page (or its home iframe) handle back first; otherwise a second
        // back within 2.5 seconds sends the task to the background.
        String consume = "(function(){try{var f=document.querySelector('iframe.home-frame');var w=f&&f.contentWindow?f.contentWindow:window;return !!(w.cytedexHandleSystemBack&&w.cytedexHandleSystemBack())}catch(e){return false}})()";
        web.evaluateJavascript(consume, result -> {
            // The callback receives the JSON form of the script result, so a handled back arrives
            // as the string "true" and resets the double-back timer.
            if ("true".equals(result)) { lastRootBackAt = 0; return; }
            long now = SystemClock.elapsedRealtime();
            // For example, a first back at 10000 ms shows the toast; a second at 11800 ms sends
            // the task back, while one at 13000 ms restarts the window.
            if (lastRootBackAt > 0 && now - lastRootBackAt <= 2500) { lastRootBackAt = 0; moveTaskToBack(true); }
            else { lastRootBackAt = now; Toast.makeText(this, "再滑动返回一次，回到桌面", Toast.LENGTH_SHORT).show(); }
        });
    }

    /**
     * Bridge methods run on a WebView binder thread, not the UI thread, so every view or window
     * change is posted with runOnUiThread.
     */
    public static final class Bridge {
        private final MainActivity host;
        Bridge(MainActivity activity){host=activity;}
        /**
         * Night mode gives dark bars with light icons; day mode gives white bars with dark icons.
         */
        @JavascriptInterface public void setNight(boolean enabled){ host.runOnUiThread(()->host.setBars(enabled?"#171420":"#FFFFFF",!enabled)); }
        @JavascriptInterface public void setSystemBars(String color,boolean light){ host.runOnUiThread(()->host.setBars(color,light)); }
        @JavascriptInterface public void cachePreviewImage(String url){ host.imageDiskCache.allowPreview(url); }
        @JavascriptInterface public String thumbnailUrl(String url,boolean circle){ return host.thumbnailCache.thumbnailUrl(url,circle); }
        @JavascriptInterface public void prefetchThumbnail(String url,boolean circle){ host.thumbnailCache.prefetch(url,circle); }
        /**
         * Only http and https URLs open PaymentActivity, passed as the "url" extra; anything else,
         * including null, is ignored.
         */
        @JavascriptInterface public void openPayment(String url){ if(url!=null&&(url.startsWith("https://")||url.startsWith("http://")))host.runOnUiThread(()->{Intent intent=new Intent(host,PaymentActivity.class);intent.putExtra("url",url);host.startActivity(intent);}); }
        /**
         * An uploadId outside 16–80 characters from [A-Za-z0-9_-] is dropped with no reply.
         * Otherwise a worker thread accepts only base64 JPEG data URLs, rejects payloads over
         * 2,000,000 decoded bytes, writes a temporary cache file that is always deleted, and
         * uploads it. The JSON-quoted id, URL and error are then sent to cytedexChatImageUploaded
         * on the UI thread; an exception without a message reports the default error text.
         */
        @JavascriptInterface public void uploadChatImage(String uploadId,String dataUrl){ if(uploadId==null||!uploadId.matches("[A-Za-z0-9_-]{16,80}"))return; new Thread(()->{String url="",error="";File file=null;try{int comma=dataUrl.indexOf(',');if(comma<0||!dataUrl.startsWith("data:image/jpeg;base64,"))throw new Exception("图片格式无效");byte[] bytes=Base64.decode(dataUrl.substring(comma+1),Base64.DEFAULT);if(bytes.length>2_000_000)throw new Exception("图片过大");file=File.createTempFile("cytedex-chat-",".jpg",host.getCacheDir());try(FileOutputStream output=new FileOutputStream(file)){output.write(bytes);}url=new ImageHostUploader().upload(host.getContentResolver(),Uri.fromFile(file),"chat.jpg","image/jpeg").url;}catch(Exception e){error=e.getMessage()==null?"图片上传失败":e.getMessage();}finally{if(file!=null)file.delete();}String js="(function(){var f=document.querySelector('iframe.home-frame');var w=f&&f.contentWindow&&f.contentWindow.cytedexChatImageUploaded?f.contentWindow:window;if(w.cytedexChatImageUploaded)w.cytedexChatImageUploaded("+JSONObject.quote(uploadId)+","+JSONObject.quote(url)+","+JSONObject.quote(error)+")})()";host.runOnUiThread(()->{if(host.web!=null)host.web.evaluateJavascript(js,null);});},"cytedex-image-upload").start(); }
        /**
         * The page provides all the version data; showUpgrade applies every check on the UI
         * thread.
         */
        @JavascriptInterface public void checkForUpdate(String version,String minimum,String url,boolean force,String body){ host.runOnUiThread(()->host.showUpgrade(version,minimum,url,force,body)); }
        /**
         * The flag is set at once but checked again after 160 ms, so a hideChatKeyboard call in
         * between cancels the show. The chat text field is focused only while chatPage has the
         * show class.
         */
        @JavascriptInterface public void showChatKeyboard(){ host.chatKeyboardRequested=true; host.runOnUiThread(()->host.web.postDelayed(()->{ if(!host.chatKeyboardRequested)return; host.web.requestFocus(); host.web.evaluateJavascript("(function(){var p=document.getElementById('chatPage');var t=document.getElementById('chatText');if(p&&p.classList.contains('show')&&t)t.focus({preventScroll:true})})()",null); InputMethodManager im=(InputMethodManager)host.getSystemService(Context.INPUT_METHOD_SERVICE); if(im!=null)im.showSoftInput(host.web,InputMethodManager.SHOW_IMPLICIT); },160)); }
        /**
         * Clearing the flag first cancels any show still waiting in its delay.
         */
        @JavascriptInterface public void hideChatKeyboard(){ host.chatKeyboardRequested=false; host.runOnUiThread(()->{ InputMethodManager im=(InputMethodManager)host.getSystemService(Context.INPUT_METHOD_SERVICE); if(im!=null)im.hideSoftInputFromWindow(host.web.getWindowToken(),0); }); }
        /**
         * The logged-out state is written both to native preferences and to the page's
         * localStorage, then the WebView cache, including disk files, is cleared and the page
         * reloaded.
         */
        @JavascriptInterface public void logout(){ host.sp.edit().putBoolean(KEY_LOGIN,false).apply(); host.runOnUiThread(()->{ try{ host.web.evaluateJavascript("(function(){try{localStorage.setItem('"+LS_LOGGED+"','0')}catch(e){}})()",null); host.web.clearCache(true); host.web.reload(); }catch(Throwable ignored){} }); }
    }
}
