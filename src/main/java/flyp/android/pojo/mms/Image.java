/*
 * Represents an image attachment of a multimedia message: a backing file plus a thumbnail and a
 * full-size bitmap that are decoded and freed on demand. The constructors set up the parent
 * message data and compute a target resize box from the screen metrics. generateThumbBitmap builds
 * the thumbnail, loadImageBitmap decodes the full image only when needed, and the recycle methods
 * free the bitmaps and can delete the file. generateTemporaryFiles creates an empty .jpg, optimize
 * resizes and rotates a source image into imageBitmap, and saveImageToFile writes that bitmap to
 * the file, so saving expects both to exist first.
 */
package flyp.android.pojo.mms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import flyp.android.enums.MmsType;
import flyp.android.logging.Log;
import flyp.android.util.file.FileManager;
import flyp.android.util.mms.DisplayMetrics;
import flyp.android.util.mms.PhotoUtil;

import java.io.File;
import java.io.IOException;

public class Image extends Mms {
    private static final String TAG = "Image";
    
    /**
     * Thumbnails are extracted at 400 by 400 pixels whatever the source size.
     */
    private static final int THUMB_DIMENS = 400;
    private static final double PROP_WIDTH = 0.85;
    private static final double PROP_HEIGHT = 0.41;
    private static final int ROTATE_90_DEGREES = 90;
    /**
     * imageBitmap stays null until loadImageBitmap or optimize fills it, and thumbBitmap stays
     * null until generateThumbBitmap decodes the file successfully.
     */
    private Bitmap thumbBitmap, imageBitmap;
    
    private FileManager fileManager;
    private PhotoUtil photoUtil;
    private int resizeHeightDimen, resizeWidthDimen;
    
    private Log log;
    
    /**
     * This constructor leaves file null, so generateTemporaryFiles has to run before
     * optimize(null) or saving.
     */
    public Image(PhotoUtil photoUtil, FileManager fileManager) {
        super(MmsType.IMAGE, null);
        init(photoUtil, fileManager);
    }
    public Image(String threadId, String commRecordId, String numPart, PhotoUtil photoUtil, FileManager fileManager, File file) {
        super(threadId, commRecordId, numPart, MmsType.IMAGE, file);
        init(photoUtil, fileManager);
    }
    public Image(PhotoUtil photoUtil, FileManager fileManager, File f) {
        super(MmsType.IMAGE, f);
        init(photoUtil, fileManager);
    }
    
    private void init(PhotoUtil photoUtil, FileManager fileManager) {
        this.photoUtil = photoUtil;
        this.fileManager = fileManager;
        log = Log.getInstance();
        setResizeDimens(DisplayMetrics.getInstance());
    }
    
    //bitmap creation
    public void generateThumbBitmap() {
        // If the file cannot be decoded, imageBitmap becomes null and thumbBitmap is left
        // unchanged.
        imageBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if(imageBitmap != null) {
            thumbBitmap = photoUtil.extractThumbnail(imageBitmap, THUMB_DIMENS, THUMB_DIMENS);
            // The full-size bitmap is only needed to build the thumbnail, so its memory is freed
            // at once, and loadImageBitmap decodes it again.
            imageBitmap.recycle();
            imageBitmap = null;
        }
    }
    
    //memory consumption
    public void loadImageBitmap() {
        // Decodes only when no bitmap is held, so repeated calls reuse the same one; with no file
        // the bitmap stays null.
        if(imageBitmap == null && file != null) {
            imageBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            log.d(TAG, "loading bitmap from file imageBitmap: " + imageBitmap);
        }
    }
    public void recycleThumb() {
        if(thumbBitmap != null) {
            thumbBitmap.recycle();
            thumbBitmap = null;
        }
    }
    public void recycleImage() {
        // The isRecycled check keeps a bitmap from being recycled twice.
        if(imageBitmap != null && !imageBitmap.isRecycled()) {
            log.d(TAG, "recycling image");
            imageBitmap.recycle();
            imageBitmap = null;
        }
    }
    public void recycle(boolean shouldDeleteFiles) {
        recycleThumb();
        recycleImage();
        if(shouldDeleteFiles) {
          cleanupTemporaryFiles();
        }
    }
    
    //files management
    public void cleanupTemporaryFiles() {
        // file is cleared even when it did not exist on disk. Afterwards getImageUri and
        // getFilePath return null, and generateTemporaryFiles will create a new file.
        if(file != null && file.exists()) {
            file.delete();
        }
        file = null;
    }
    
    //file creation
    public void generateTemporaryFiles() throws IOException {
        // An existing file is kept; only a missing one is replaced by a new empty .jpg from the
        // file manager.
        if(file == null) {
            file = fileManager.createEmptyFile(".jpg");
            if(file != null)
                log.d(TAG, "file generated: " + file.getAbsolutePath());
        }
    }
    
    //optimize bitmap
    public void optimize(String path) throws IOException {
        // A null path means the image's own file is the source, so file must be set in that case.
        if(path == null) {
            path = file.getAbsolutePath();
        }
        // The orientation is read from the original path before resizing, then applied to the
        // resized bitmap.
        int orientation = photoUtil.imageOrientationValidator(path);
        log.d(TAG, "resizeWidth: " + resizeWidthDimen);
        imageBitmap = photoUtil.resizeImage(path, resizeWidthDimen, resizeHeightDimen);
        log.d(TAG, "resized image to - width: " + imageBitmap.getWidth() + " height: " + imageBitmap.getHeight());
        imageBitmap = photoUtil.rotateImage(imageBitmap, orientation);
    }
    public void rotateImages() {
        // Turns only the thumbnail a quarter turn; the full bitmap is left as it is.
        thumbBitmap = photoUtil.rotateImage(thumbBitmap, ROTATE_90_DEGREES);
    }
    
    //saving contents to file
    public void saveImageToFile() throws IOException {
        // Writes whatever imageBitmap holds, so optimize or loadImageBitmap needs to have filled
        // it first.
        fileManager.saveImageToFile(file, imageBitmap);
    }
    
    //getters
    public Bitmap getThumbBitmap() {
        return thumbBitmap;
    }
    public Bitmap getImageBitmap() {
      //WARNING :bitmap is null before loading explicitly
        return imageBitmap;
    }
    /**
     * Gives null instead of a file URI when no file is attached.
     */
    public Uri getImageUri() {
        if(file != null) {
            return Uri.fromFile(file);
        }
        return null;
    }
    
    //setters
    private void setResizeDimens(DisplayMetrics displayMetrics) {
        // The resize box is 85% of screen width by 41% of screen height, truncated to int. For
        // example, a 1080 by 1920 screen gives 918 by 787.
        resizeWidthDimen = (int) (displayMetrics.widthPixels * PROP_WIDTH);
        resizeHeightDimen = (int) (displayMetrics.heightPixels * PROP_HEIGHT);
    }
}
