package messenger.draranix.com.draranix;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.ImageView;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops an avatar to a circle sized to its target view (or to the
 * bitmap's shorter side while the view has not been measured yet).
 */
public class ImageTransform implements Transformation {
    private static final String TAG = "ImageTransform";
    private final ImageView imageView;

    public ImageTransform(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(imageView.getWidth(), imageView.getHeight());
        if (size <= 0) {
            size = Math.min(source.getWidth(), source.getHeight());
        }
        if (size <= 0) {
            return source;
        }

        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap output = Bitmap.createBitmap(size, size, config);

        // Scale the source so its shorter side fills the circle, centred.
        float scale = (float) size / Math.min(source.getWidth(), source.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((size - source.getWidth() * scale) / 2f, (size - source.getHeight() * scale) / 2f);

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        float radius = size / 2f;
        new Canvas(output).drawCircle(radius, radius, radius, paint);

        if (output != source) {
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        return "circle(" + imageView.getWidth() + "x" + imageView.getHeight() + ")";
    }
}
