/*
 * Builds a multipart form from the photo bytes and the values fixed at construction, buffers it in
 * memory, sends it in one POST and returns the response code. Error statuses are returned to the
 * caller, not thrown, while connection failures surface as IOException. The contentType field
 * appears only in the log line.
 */
package com.zentetix.miacore.core.imageuploader;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Sends one photo as a multipart form (file "image" plus platform, userid, scope, timestamp, mode,
 * extension and token) to the upload endpoint.
 */
public class ImageUploader {

    private final String url;
    private final String contentType;
    private final String platform;
    private final String userid;
    private final String scope;
    private final String timestamp;
    private final String mode;
    private final String extension;
    private final String token;

    public ImageUploader(String url, String contentType, String platform, String userid, String scope, String timestamp,
                         String mode, String extension, String token) {
        this.url = url;
        this.contentType = contentType;
        this.platform = platform;
        this.userid = userid;
        this.scope = scope;
        this.timestamp = timestamp;
        this.mode = mode;
        this.extension = extension;
        this.token = token;
    }

    /**
     * The HTTP status of the upload.
     */
    int upload(byte[] image) throws java.io.IOException {
        // The file part is always labelled image/jpeg and named after the timestamp, whatever
        // extension holds. Example: timestamp 123 gives 123.jpg.
        HttpEntity entity = MultipartEntityBuilder.create()
                .addBinaryBody("image", image, ContentType.create("image/jpeg"), timestamp + ".jpg")
                .addTextBody("platform", platform)
                .addTextBody("userid", userid)
                .addTextBody("scope", scope)
                .addTextBody("timestamp", timestamp)
                .addTextBody("mode", mode)
                .addTextBody("extension", extension)
                .addTextBody("token", token)
                .build();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The entity is written into a byte buffer first so it can be sent over a plain
        // HttpURLConnection. The whole body is therefore held in memory.
        entity.writeTo(body);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // The header value comes from the entity because it carries the multipart boundary
            // that separates the parts. Without it the server cannot split the form.
            connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
            OutputStream out = connection.getOutputStream();
            body.writeTo(out);
            // Closing the stream completes the request body before the response code is read.
            out.close();
            // getResponseCode waits for the reply and returns 4xx and 5xx codes as values rather
            // than throwing.
            int status = connection.getResponseCode();
            Logger.onChannel(Channel.DEBUG, "# " + contentType + " upload to " + url + " : " + status);
            return status;
        } finally {
            // Disconnect runs on success and when any step throws, so the connection is always
            // released.
            connection.disconnect();
        }
    }
}
