package ru.lorvimex.tds.sdk.transaction;

import android.os.AsyncTask;
import android.util.DisplayMetrics;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.lorvimex.tds.sdk.log.LogLevel;
import ru.lorvimex.tds.sdk.log.Logger;
import ru.lorvimex.tds.sdk.network.MessageSender;
import ru.lorvimex.tds.sdk.network.SdkStorage;

/**
 * Downloads the issuer and payment-system logos of a transaction into the app's cache directory.
 * A second request for the same logo gets the task already under way.
 */
public class ImageDownloader {

    public enum ImageType {
        PS_LOGO, ISSUER_LOGO
    }

    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    public final Cache cache;
    public final int densityDpi;
    public final SdkStorage storage;

    public ImageDownloader(String cacheDir, int densityDpi, SdkStorage storage) {
        this.cache = new Cache(new File(cacheDir));
        this.densityDpi = densityDpi;
        this.storage = storage;
    }

    /**
     * The task's result is the saved file's path, or null when the download failed.
     */
    public AsyncTask<Void, Void, String> download(final String url, String sdkTransID, ImageType imageType) {
        final File file = new File(cache.directory, "tds_" + sdkTransID + "_" + imageType.name() + "_" + Integer.toHexString(Objects.hashCode(url)));
        synchronized (cache) {
            AsyncTask<Void, Void, String> task = cache.tasks.get(file);
            if (task == null) {
                task = new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... voids) {
                        try {
                            HttpURLConnection connection = storage.open(url);
                            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                                storage.saveCookies(connection);
                                MessageSender.copy(in, out);
                            }
                            return file.getPath();
                        } catch (Exception e) {
                            Logger.log(LogLevel.ERROR, "Error downloading image " + url, e);
                            return null;
                        }
                    }
                };
                cache.tasks.put(file, task);
                task.executeOnExecutor(executor);
            }
            return task;
        }
    }

    /**
     * Picks the image for the screen density: extraHigh, high or medium, medium when the one for
     * the density is missing.
     */
    public String selectUrl(Map<String, String> image) {
        String density = densityDpi >= DisplayMetrics.DENSITY_XXHIGH ? "extraHigh" : densityDpi >= DisplayMetrics.DENSITY_XHIGH ? "high" : "medium";
        return image.containsKey(density) ? image.get(density) : image.get("medium");
    }

    /**
     * The downloads of the transaction by file; closing it deletes the files.
     */
    public static final class Cache implements Closeable {
        public final File directory;
        public final Map<File, AsyncTask<Void, Void, String>> tasks = new HashMap<>();

        public Cache(File directory) {
            this.directory = directory;
        }

        @Override
        public synchronized void close() {
            for (Map.Entry<File, AsyncTask<Void, Void, String>> download : tasks.entrySet()) {
                download.getValue().cancel(true);
                download.getKey().delete();
            }
            tasks.clear();
        }
    }
}
