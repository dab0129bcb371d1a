/*
 * Serves remote preview images to the WebView from disk, one file per URL. A URL must first be
 * passed to allowPreview. After that, intercept answers GET requests for it: the first time it
 * fetches the image over HTTP and stores it under the SHA-256 hex of the URL. The stored file
 * holds the server's MIME type line followed by the raw bytes, and intercept splits them again
 * when it answers. fetch, read, key and keep are static so that PreviewThumbnailCache and
 * ImageHostUploader reuse them.
 */
package com.cytedex.app;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps on disk, one file per URL, the http(s) images that the page previews, and serves them to the WebView. */
final class ImageDiskCache {
    private final File dir;
    private final String userAgent;
    /**
     * Only URLs in this set are intercepted; for any other request intercept returns null and the
     * WebView loads it itself.
     */
    private final Set<String> allowed = ConcurrentHashMap.newKeySet();

    ImageDiskCache(File filesDir, String userAgent) { dir = new File(filesDir, "image-cache"); this.userAgent = userAgent; }

    /**
     * Null and non-http(s) URLs are dropped, and a URL is matched as the whole string, so a
     * changed query makes it a different entry.
     */
    void allowPreview(String url) { if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) allowed.add(url); }

    WebResourceResponse intercept(WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (!"GET".equalsIgnoreCase(request.getMethod()) || !allowed.contains(url)) return null;
        try {
            File file = new File(dir, key(url));
            // A kept file is the MIME type the server gave, a line break, then the image.
            if (!file.exists()) { String[] type = new String[1]; byte[] bytes = fetch(url, userAgent, type); keep(file, (type[0] + "\n").getBytes(StandardCharsets.UTF_8), bytes); }
            InputStream input = new FileInputStream(file); StringBuilder type = new StringBuilder();
            // Reads the type one byte at a time up to the line break, which leaves the stream at
            // the first image byte for the response; a 0 byte or end of file also ends the type.
            for (int c; (c = input.read()) > 0 && c != '\n';) type.append((char) c);
            return new WebResourceResponse(type.toString(), null, input);
        } catch (Exception e) { return null; }
    }

    /**
     * The digest is read as a positive number and printed in hex, so a name has at most 64
     * characters, and the same URL always gives the same name.
     */
    static String key(String url) throws Exception { return new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8))).toString(16); }
    static byte[] fetch(String url, String userAgent, String[] type) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000); connection.setReadTimeout(30000); connection.setRequestProperty("User-Agent", userAgent);
        // getInputStream throws on an HTTP error status before the type is read, so nothing is
        // written for a failed fetch.
        try (InputStream input = connection.getInputStream()) { type[0] = connection.getContentType(); return read(input); } finally { connection.disconnect(); }
    }
    static byte[] read(InputStream input) throws IOException { ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int length; while ((length = input.read(buffer)) != -1) output.write(buffer, 0, length); return output.toByteArray(); }
    static void keep(File file, byte[]... parts) throws IOException {
        // Writes a temp file in the same folder and renames it into place, so the final name never
        // holds a half-written file.
        file.getParentFile().mkdirs(); File part = File.createTempFile(file.getName(), ".part", file.getParentFile());
        try (FileOutputStream output = new FileOutputStream(part)) { for (byte[] bytes : parts) output.write(bytes); }
        if (!part.renameTo(file)) throw new IOException("cache write failed");
    }
}
