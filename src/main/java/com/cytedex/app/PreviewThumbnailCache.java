/*
 * Makes small thumbnails of remote images and serves them for URLs on its own host. thumbnailUrl
 * rewrites an http(s) URL to that host, with the source and the shape as query parameters.
 * intercept or prefetch build the file on first use and reuse it afterwards. A thumbnail is at
 * most 240 px on its long side: a JPEG for the full shape, or a PNG circle with transparent
 * corners.
 */
package com.cytedex.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** Small thumbnails of the page's preview images, served under cytedex-preview.local and kept on disk. */
final class PreviewThumbnailCache {
    private static final String HOST = "cytedex-preview.local";
    private static final int SIZE = 240;
    private final File dir;
    private final String userAgent;

    PreviewThumbnailCache(File filesDir, String userAgent) { dir = new File(filesDir, "thumbnail-cache"); this.userAgent = userAgent; }

    String thumbnailUrl(String url, boolean circle) {
        // Null or non-http(s) URLs come back unchanged, so the page can pass any src through.
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) return url;
        return new Uri.Builder().scheme("https").authority(HOST).path("thumbnail").appendQueryParameter("src", url).appendQueryParameter("circle", circle ? "1" : "0").build().toString();
    }
    /**
     * Each call builds the file on a new thread and drops any failure; a later intercept tries
     * again.
     */
    void prefetch(String url, boolean circle) { new Thread(() -> { try { file(url, circle); } catch (Exception ignored) {} }, "cytedex-thumbnail").start(); }
    WebResourceResponse intercept(Uri uri) {
        boolean circle = "1".equals(uri.getQueryParameter("circle"));
        // Circles are PNG to keep transparency, and any failure, including a missing src, returns
        // null.
        try { return new WebResourceResponse(circle ? "image/png" : "image/jpeg", null, new FileInputStream(file(uri.getQueryParameter("src"), circle))); } catch (Exception e) { return null; }
    }

    private File file(String url, boolean circle) throws Exception {
        File file = new File(dir, ImageDiskCache.key(url) + (circle ? ".png" : ".jpg"));
        if (file.exists()) return file;
        byte[] bytes = ImageDiskCache.fetch(url, userAgent, new String[1]);
        Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (source == null) throw new IOException("not an image");
        // Only ever shrinks. A 480x320 source gets scale min(1, 240/480) = 0.5, giving 240x160 and
        // a circle side of 160, while a 100x80 source keeps scale 1.
        float scale = Math.min(1f, (float) SIZE / Math.max(source.getWidth(), source.getHeight()));
        int width = Math.max(1, Math.round(source.getWidth() * scale)), height = Math.max(1, Math.round(source.getHeight() * scale)), side = Math.min(width, height);
        Bitmap thumbnail = Bitmap.createBitmap(circle ? side : width, circle ? side : height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumbnail); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The circle is painted first; SRC_IN then keeps image pixels only inside it, so the
        // corners stay transparent.
        if (circle) { canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint); paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); }
        // Centres the scaled image; in the 240x160 example the circle's left is -40, cropping 40
        // px from each side.
        float left = (thumbnail.getWidth() - width) / 2f, top = (thumbnail.getHeight() - height) / 2f;
        canvas.drawBitmap(source, null, new RectF(left, top, left + width, top + height), paint);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        thumbnail.compress(circle ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 85, output);
        ImageDiskCache.keep(file, output.toByteArray());
        return file;
    }
}
