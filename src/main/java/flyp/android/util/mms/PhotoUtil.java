/*
 * Bitmap helpers with no state, shared through a single eager instance. resizeImage decodes in two
 * passes: it first reads only the size, then decodes at a power-of-two sample rate and scales
 * exactly to fit. imageOrientationValidator turns the EXIF orientation into degrees that can be
 * handed to rotateImage.
 */
package flyp.android.util.mms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;

import java.io.IOException;

/**
 * Bitmap work for pictures sent and received: thumbnails, downsizing and turning upright.
 */
public class PhotoUtil {
    private static final PhotoUtil instance = new PhotoUtil();

    public static PhotoUtil getInstance() {
        return instance;
    }

    public Bitmap extractThumbnail(Bitmap source, int width, int height) {
        return ThumbnailUtils.extractThumbnail(source, width, height);
    }

    /**
     * @return how many degrees the picture at path must turn to stand upright (from its EXIF)
     */
    public int imageOrientationValidator(String path) throws IOException {
        // A missing tag counts as normal, and mirrored orientations also give 0.
        switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Decodes the picture at path no larger than width x height, keeping its proportions.
     */
    public Bitmap resizeImage(String path, int width, int height) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A file that can't be decoded leaves the bounds at -1 or 0.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("not a picture: " + path);
        }
        options.inSampleSize = 1;
        // Example: 4000x3000 into 1000x1000 gives sample 2 (2000x1500), since sample 4 would leave
        // a height of 750 below 1000.
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // Capped at 1 so small pictures are never enlarged; in the example, min(0.5, 0.667) gives
        // 1000x750.
        float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
        if (scale == 1f) {
            return bitmap;
        }
        // Math.max keeps a very thin picture at least one pixel wide or high.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)), Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        bitmap.recycle();
        return scaled;
    }

    public Bitmap rotateImage(Bitmap bitmap, float degrees) {
        // Whole turns such as 0 or 360 return the same bitmap, with no copy made.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
