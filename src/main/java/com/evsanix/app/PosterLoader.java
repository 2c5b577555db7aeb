/*
 * Fetches images over the app's HTTP client on three worker threads and posts the decoded bitmaps
 * back to the main thread. wanted maps each view to the URL most recently asked for it. A finished
 * download is shown only if it still matches, so a reused view never gets an older image. Weak
 * keys let views that are dropped elsewhere be collected.
 */
package com.evsanix.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

/** Baixa imagens fora da thread principal; só a última pedida para cada view é mostrada. */
final class PosterLoader {
    /**
     * At most three downloads run at once; later requests wait in the queue.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<ImageView, String> wanted = new WeakHashMap<>();

    void load(ImageView view, String url) {
        fetch(view, url, 480);
    }

    void loadBackdrop(ImageView view, String url) {
        fetch(view, url, 1280);
    }

    /** Decodes at no more than about twice the given edge, to keep memory in bounds. */
    private void fetch(ImageView view, String url, int edge) {
        // Recorded before the early return, so a null or empty URL also cancels the showing of a
        // download still running for this view.
        wanted.put(view, url);
        // Clearing first means the old image does not stay up while the new one loads, or after
        // the new one fails.
        view.setImageDrawable(null);
        if (url == null || url.isEmpty()) return;
        workers.execute(() -> {
            Bitmap bitmap = null;
            try (Response response = SecureDns.PANEL.newCall(new Request.Builder().url(url).build()).execute()) {
                // A failed response yields no bytes, and no bytes decode to no bitmap.
                byte[] bytes = response.isSuccessful() ? response.body().bytes() : new byte[0];
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // This first pass reads only the dimensions, into outWidth and outHeight.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;
                while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > edge * 2) options.inSampleSize *= 2;
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            } catch (Exception ignored) {
                // Sem imagem a view fica vazia.
            }
            Bitmap image = bitmap;
            main.post(() -> { if (image != null && url.equals(wanted.get(view))) view.setImageBitmap(image); });
        });
    }
}
