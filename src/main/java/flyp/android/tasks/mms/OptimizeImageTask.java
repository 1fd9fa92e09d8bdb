package flyp.android.tasks.mms;

import android.os.AsyncTask;

import flyp.android.logging.Log;
import flyp.android.pojo.mms.Image;

/**
 * Makes a picture fit to send: downsized and upright, saved into the image's own file, with a
 * thumbnail to confirm it by. Status 1 on success, -1 otherwise.
 */
public class OptimizeImageTask extends AsyncTask<Void, Void, Integer> {
    private Image image;
    private String path;
    private OptimizeImageListener listener;

    public interface OptimizeImageListener {
        void onImageOptimized(int statusCode, Image image);
    }

    /**
     * @param path the picked picture's file, or null for the picture already in the image's file
     */
    public OptimizeImageTask(Image image, String path, OptimizeImageListener listener) {
        this.image = image;
        this.path = path;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            image.optimize(path);
            image.saveImageToFile();
            image.generateThumbBitmap();
            return image.getThumbBitmap() != null ? 1 : -1;
        } catch (Throwable t) {
            Log.getInstance().e(t);
            return -1;
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        listener.onImageOptimized(status, image);
    }
}
