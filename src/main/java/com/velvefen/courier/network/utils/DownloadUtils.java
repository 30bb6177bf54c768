/*
 * Streams a URL into a file on an io thread and reports back on the main thread. save runs inside
 * fromCallable, so the File it returns reaches onDownLoadSuccess and anything it throws reaches
 * onDownLoadFail, including a non-success reply. Progress is posted to the main thread separately,
 * during the copy.
 */
package com.velvefen.courier.network.utils;

import com.velvefen.courier.network.observers.FileDownLoadObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadUtils {

    /**
     * One plain client, without the token header, shared by all downloads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /** Downloads url into folder/fileName (creating the folder) on an io thread. */
    public static void downloadFile(String url, String folder, String fileName, FileDownLoadObserver<File> observer) {
        Observable.fromCallable(() -> save(url, new File(folder, fileName), observer))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    private static File save(String url, File file, FileDownLoadObserver<File> observer) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("download failed: HTTP " + response.code());
            }
            file.getParentFile().mkdirs();
            ResponseBody body = response.body();
            long total = body.contentLength();
            long done = 0;
            // Starts at -1 so the first chunk always reports, because now is never below 0.
            int percent = -1;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Whole percent by long arithmetic: total 2,000,000 and done 8,192 give 0, so
                    // progress fires only when the integer changes. With total unknown or zero,
                    // now stays 0 and fires once.
                    int now = total > 0 ? (int) (done * 100 / total) : 0;
                    if (now != percent) {
                        percent = now;
                        // now is captured rather than percent because the lambda needs an
                        // effectively final value.
                        AndroidSchedulers.mainThread().scheduleDirect(() -> observer.onProgress(now, total));
                    }
                }
            }
            return file;
        }
    }
}
