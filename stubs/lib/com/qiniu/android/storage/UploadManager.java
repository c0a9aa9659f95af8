// Stand-in for com.qiniu.android.storage.UploadManager: form-uploads a file with okhttp, on a background
// thread, to the address in the system property qiniu.upload.url (the server stand-in's <base>upload).
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public final class UploadManager {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Uploads the file at filePath under key (null: the server names it from the content); answers on the main thread. */
    public void put(final String filePath, final String key, final String token,
                    final UpCompletionHandler handler, final UploadOptions options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(filePath, key, token, handler, options);
            }
        }, "qiniu-upload").start();
    }

    private void upload(String filePath, final String key, String token, UpCompletionHandler handler, final UploadOptions options) {
        // Qiniu's own manager picks its upload hosts from its zone settings and retries failures;
        // here there is one address and one try.
        String address = System.getProperty("qiniu.upload.url", "http://upload.qiniu.com/");
        long start = System.currentTimeMillis();
        final File file = filePath == null ? null : new File(filePath);
        if (file == null || !file.isFile()) {
            finish(handler, key, new ResponseInfo(ResponseInfo.InvalidFile, "file not found: " + filePath, address, 0), null);
            return;
        }
        // the file part is streamed in chunks, so progress is the share really sent
        RequestBody fileBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/octet-stream");
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source in = Okio.source(file);
                long total = file.length(), done = 0;
                int shown = -1;
                try {
                    for (long n; (n = in.read(sink.buffer(), 32768)) != -1; ) {
                        sink.emit();
                        done += n;
                        if ((int) (done * 100 / total) != shown) {
                            shown = (int) (done * 100 / total);
                            progress(options, key, (double) done / total);
                        }
                    }
                } finally {
                    in.close();
                }
            }
        };
        // Every file goes as one multipart form, however large, whereas Qiniu's manager sends
        // files above its size threshold as resumable chunked uploads.
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (token != null) form.addFormDataPart("token", token);
        if (key != null) form.addFormDataPart("key", key);
        form.addFormDataPart("file", file.getName(), fileBody);
        try {
            Response resp = CLIENT.newCall(new Request.Builder().url(address).post(form.build()).build()).execute();
            String text = resp.body().string();
            JSONObject json = text.startsWith("{") ? new JSONObject(text) : null;
            if (resp.code() == 200 && json != null) {
                finish(handler, key, new ResponseInfo(200, null, address, seconds(start)), json);
            } else {
                String error = json != null && json.has("error") ? json.getString("error") : text;
                finish(handler, key, new ResponseInfo(resp.code(), error, address, seconds(start)), null);
            }
        } catch (Exception e) {
            finish(handler, key, new ResponseInfo(ResponseInfo.NetworkError, e.toString(), address, seconds(start)), null);
        }
    }

    private void progress(UploadOptions options, final String key, final double percent) {
        if (options == null || options.progressHandler == null) return;
        final UpProgressHandler h = options.progressHandler;
        main.post(new Runnable() {
            @Override
            public void run() {
                h.progress(key, percent);
            }
        });
    }

    private void finish(final UpCompletionHandler handler, final String key, final ResponseInfo info, final JSONObject response) {
        main.post(new Runnable() {
            @Override
            public void run() {
                handler.complete(key, info, response);
            }
        });
    }

    private static double seconds(long start) {
        return (System.currentTimeMillis() - start) / 1000.0;
    }
}
