package restservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import messenger.draranix.com.draranix.Constants;

import utils.LruCacheUtil;

/**
 * Loads the image whose URL is the view's tag, through the LruCacheUtil memory cache, off the main
 * thread. The bitmap is set only if the view's tag still holds that URL (a recycled row may have
 * moved on); an empty tag or a failed download leaves the view's placeholder.
 */
public class ImageDownload {
    private static final String TAG = "ImageDownload";
    private final Context context;
    private final ImageView imageView;

    public ImageDownload(Context context, ImageView imageView) {
        this.context = context;
        this.imageView = imageView;
    }

    public void downloadAndSetImage() {
        Object tag = imageView.getTag();
        final String url = tag == null ? "" : tag.toString();
        if (url.isEmpty()) {
            return;
        }
        final LruCacheUtil cache = LruCacheUtil.getInstance(context);
        Bitmap cached = cache.getBitmap(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // Images load in parallel, apart from the REST requests.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = download(url);
                if (bitmap != null) {
                    cache.putBitmap(url, bitmap);
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null && url.equals(String.valueOf(imageView.getTag()))) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static Bitmap download(String address) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            Constants.showLog(TAG, "could not load " + address + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
