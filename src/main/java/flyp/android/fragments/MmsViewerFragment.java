/*
 * Shows one MMS part (text, image including GIF, or video) read from the local MMS cache by
 * thread, record and part id, and can export its file. The ids are read from the arguments in
 * onCreateView. The part is fetched from the cache on the first onResume and kept in mms. Image
 * memory is released in onStop and onDestroy. Export runs as a background task that reports back
 * through fileExported.
 */
package flyp.android.fragments;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import flyp.android.R;
import flyp.android.enums.MmsType;
import flyp.android.logging.Log;
import flyp.android.pojo.mms.Image;
import flyp.android.pojo.mms.Mms;
import flyp.android.pojo.mms.Text;
import flyp.android.storage.MmsCacheDAO;
import flyp.android.tasks.mms.ExportFileTask;
import flyp.android.util.file.FileManager;
import flyp.android.util.file.FileUtil;
import flyp.android.views.fragments.MmsView;

import java.io.File;

public class MmsViewerFragment extends FlypFragment implements ExportFileTask.ExportFileListener {

    private static final String TAG = "MmsViewerFragment";
    private Log log = Log.getInstance();
    private Mms mms;
    private MmsView view;
    private String threadId;
    private String commRecordId;
    private String numPart;
    private FileUtil fileUtil = FileUtil.getInstance();
    private FileManager fileManager = FileManager.getInstance();
    /**
     * The cache reads through the FileManager singleton.
     */
    private MmsCacheDAO cacheDAO = new MmsCacheDAO(fileManager);

    /**
     * The part's ids go in the arguments Bundle, so an instance that the framework recreates with
     * the no-arg constructor reads them too. log shadows the base class's static log.
     */
    public static MmsViewerFragment newInstance(String threadId, String commRecordId, String numPart) {
        MmsViewerFragment fragment = new MmsViewerFragment();
        Bundle args = new Bundle();
        args.putString("MMS_THREAD_ID", threadId);
        args.putString("MMS_COMMRECORD_ID", commRecordId);
        args.putString("MMS_NUM_PART", numPart);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log.d(TAG, "onCreateView");
        threadId = getArguments().getString("MMS_THREAD_ID");
        commRecordId = getArguments().getString("MMS_COMMRECORD_ID");
        numPart = getArguments().getString("MMS_NUM_PART");

        // Retained across configuration changes, so mms survives and onResume skips the cache
        // read.
        setRetainInstance(true);

        view = (MmsView) inflater.inflate(R.layout.fragment_mms_viewer, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        log.d(TAG, "onResume");
        if (mms == null) {
            // A null result leaves the view empty; nothing below runs.
            mms = cacheDAO.fetch(threadId, commRecordId, numPart);
        }

        if (mms != null) {
            switch (mms.getType()) {
                case TEXT:
                    view.setTextContent(((Text) mms).getContent());
                    break;
                case IMAGE:
                    File file = mms.getFile();
                    // Chooses by extension. ".GIF", in any case, is shown as an animated view from
                    // the file path. Other images are decoded into a bitmap, which happens again
                    // on each resume after onStop cleared it.
                    String ext = fileUtil.getFileExtension(file.getName());
                    if (ext.equalsIgnoreCase(".GIF")) {
                        view.setGIFView(file.getAbsolutePath());
                    } else {
                        Image image = (Image) mms;
                        image.loadImageBitmap();
                        view.setBitmap(image.getImageBitmap());
                    }
                    break;
                case VIDEO:
                    view.setVideo(Uri.fromFile(mms.getFile()));
                    break;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        log.d(TAG, "onStop");
        if (mms != null && mms.getType() == MmsType.IMAGE) {
            // The view drops its bitmap while stopped; onResume sets it again.
            view.clearBitmap();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        log.d(TAG, "onDestroy");
        if (mms != null && mms.getType() == MmsType.IMAGE) {
            Image imageMms = (Image) mms;
            // Frees the image's memory once the fragment is gone for good.
            imageMms.recycleImage();
        }
    }

    public void exportMms() {
        // With no part or no file there is nothing to export, so only the toast shows.
        if (mms != null && mms.getFile() != null) {
            ExportFileTask task = new ExportFileTask(getActivity(), mms, this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(getActivity(), "Unable to export file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ExportFileListener
     */

    @Override
    public void fileExported(int statusCode) {
        // Only status 1 counts as success; any other code shows the failure toast.
        if (statusCode == 1) {
            log.d(TAG, "export file success!");
            Toast.makeText(getActivity(), "Image exported to your Pictures folder", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), "Unable to export file", Toast.LENGTH_SHORT).show();
            log.d(TAG, "export file fail!");
        }
    }

    /**
     * Getters
     */

    public Mms getMms() {
        return mms;
    }
}
