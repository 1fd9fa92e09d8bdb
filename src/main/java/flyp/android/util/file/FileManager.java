package flyp.android.util.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import flyp.android.pojo.mms.Mms;
import flyp.android.storage.MmsCacheDAO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Owns the app's MMS files: one directory, in the app's cache, holding every picture, video and
 * voice clip received or made; the cache index is kept by MmsCacheDAO.
 */
public class FileManager {
    private static FileManager instance;

    private final Context ctx;
    private final File dir;

    private FileManager(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        dir = new File(this.ctx.getCacheDir(), "mms");
        dir.mkdirs();
    }

    /**
     * Null until getInstance(Context) has run.
     */
    public static FileManager getInstance() {
        return instance;
    }

    /**
     * Sets the instance up for the app of ctx (again when the app is a new one).
     */
    public static synchronized FileManager getInstance(Context ctx) {
        if (instance == null || instance.ctx != ctx.getApplicationContext()) instance = new FileManager(ctx);
        return instance;
    }

    public File createEmptyFile(String extension) throws IOException {
        dir.mkdirs();
        return File.createTempFile("mms", extension, dir);
    }

    public void saveImageToFile(File file, Bitmap bitmap) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Copies the picture the gallery gave into a file of our own and returns its path; null when
     * it cannot be read.
     */
    public String getFilePathFromGallery(Uri uri) {
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(ctx.getContentResolver().getType(uri));
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            File file = createEmptyFile(ext == null ? ".jpg" : "." + ext);
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            return file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public boolean hasSufficientSpace(int bytes) {
        return dir.getUsableSpace() > bytes;
    }

    /**
     * Empties the cache: its index and every file.
     */
    public void deleteAll() {
        new MmsCacheDAO(this).prune(Long.MAX_VALUE);
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    public void cacheFile(Mms mms) {
        new MmsCacheDAO(this).cache(mms);
    }
}
