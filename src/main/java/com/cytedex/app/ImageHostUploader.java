/*
 * Uploads the content behind a URI as one multipart file field and returns the URL the host
 * reports in its JSON answer. The whole file is read into memory first, then written between the
 * opening and closing boundary lines. Network failures become one fixed connection message. An
 * HTTP status of 400 or more becomes the host's error field, or a message holding the status.
 */
package com.cytedex.app;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Sends an image to the app's image host as multipart/form-data; the system property cytedex.upload.url points it elsewhere. */
final class ImageHostUploader {
    private static final String UPLOAD_URL = "https://preview-host.example/api/upload";

    static final class Result { final String url; Result(String url) { this.url = url; } }

    Result upload(ContentResolver resolver, Uri uri, String fileName, String mimeType) throws Exception {
        byte[] bytes;
        try (InputStream input = resolver.openInputStream(uri)) { bytes = ImageDiskCache.read(input); }
        // Each call makes a fresh boundary from System.nanoTime().
        String boundary = "cytedex" + System.nanoTime(), answer; int code; HttpURLConnection connection = null;
        try {
            // The property is read on every call, so tests can redirect uploads at any time.
            connection = (HttpURLConnection) new URL(System.getProperty("cytedex.upload.url", UPLOAD_URL)).openConnection();
            connection.setConnectTimeout(15000); connection.setReadTimeout(60000); connection.setDoOutput(true); connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                output.write(bytes); output.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            code = connection.getResponseCode();
            // For error statuses the body comes from getErrorStream, which may be null; that gives
            // an empty answer.
            InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            answer = input == null ? "" : new String(ImageDiskCache.read(input), StandardCharsets.UTF_8);
        } catch (IOException e) { throw new Exception("无法连接图片服务器，请检查网络", e); }
        finally { if (connection != null) connection.disconnect(); }
        // An empty or non-JSON answer becomes an empty object, so the optString defaults apply.
        JSONObject json; try { json = new JSONObject(answer); } catch (Exception e) { json = new JSONObject(); }
        if (code >= 400) throw new Exception(json.optString("error", "图片上传失败（HTTP " + code + "）"));
        // A success without a url field gives an empty string, not an error.
        return new Result(json.optString("url", ""));
    }
}
