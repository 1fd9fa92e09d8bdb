/*
 * Records where each cached MMS part is kept, with its type and, for text, its content, and
 * rebuilds Text, Video, Audio or Image objects from those rows. Each row carries the time it was
 * cached, and prune uses that time to delete old rows together with the files they point to. All
 * reads go through read, which takes a WHERE clause.
 */
package flyp.android.storage;

import android.content.ContentValues;
import android.database.Cursor;

import flyp.android.FlypApp;
import flyp.android.enums.MmsType;
import flyp.android.pojo.mms.Audio;
import flyp.android.pojo.mms.Image;
import flyp.android.pojo.mms.Mms;
import flyp.android.pojo.mms.Text;
import flyp.android.pojo.mms.Video;
import flyp.android.util.file.FileManager;
import flyp.android.util.mms.PhotoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * MmsCacheDAO - the index of MMS parts cached on the phone, keyed by thread, record and part; the
 * files themselves are FileManager's.
 */
public class MmsCacheDAO {

    private static final String TABLE = "mms_cache";

    private FileManager fileManager;
    private FlypDatabase db;

    public MmsCacheDAO(FileManager fileManager) {
        this.fileManager = fileManager;
        db = FlypDatabase.getInstance(FlypApp.getAppContext());
    }

    public void cache(Mms mms) {
        ContentValues values = new ContentValues();
        values.put("thread_id", mms.getThreadId());
        values.put("comm_record_id", mms.getCommRecordId());
        values.put("num_part", mms.getNumPart());
        // Stored by enum name so that read can turn it back with MmsType.valueOf.
        values.put("type", mms.getType().name());
        values.put("path", mms.getFilePath());
        // Only text parts keep their content in the row; other types are found again through path.
        values.put("content", mms instanceof Text ? ((Text) mms).getContent() : null);
        // Caching the same part again replaces its row and so resets this time, which prune
        // compares against.
        values.put("cached_ms", System.currentTimeMillis());
        db.replace(TABLE, values);
    }

    public Mms fetch(String threadId, String commRecordId, String numPart) {
        List<Mms> list = read("thread_id = ? AND comm_record_id = ? AND num_part = ?", threadId, commRecordId, numPart);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The cached parts of one record, in part order. */
    public List<Mms> fetchParts(String commRecordId) {
        // CAST sorts parts as numbers: parts 2, 10 and 1 come back as 1, 2, 10, not as 1, 10, 2,
        // which text order would give.
        return read("comm_record_id = ? ORDER BY CAST(num_part AS INTEGER)", commRecordId);
    }

    /** Removes the parts cached before the cut-off, with their files; returns how many. */
    public int prune(long cutoffMillis) {
        String cutoff = String.valueOf(cutoffMillis);
        Cursor c = db.getReadableDatabase().rawQuery("SELECT path FROM mms_cache WHERE cached_ms < ?", new String[]{cutoff});
        try {
            while (c.moveToNext()) {
                // A file that fails to delete is passed over, and its row is still removed below.
                if (c.getString(0) != null) new File(c.getString(0)).delete();
            }
        } finally {
            c.close();
        }
        // Returns the count of rows deleted, which is the number of parts, not of files.
        return db.delete(TABLE, "cached_ms < ?", cutoff);
    }

    private List<Mms> read(String where, String... args) {
        List<Mms> list = new ArrayList<>();
        // where is appended after WHERE, which lets fetchParts add its ORDER BY.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT * FROM mms_cache WHERE " + where, args);
        try {
            while (c.moveToNext()) {
                // Read by position, matching the first three columns of the mms_cache table as
                // FlypDatabase creates it.
                String thread = c.getString(0), record = c.getString(1), part = c.getString(2);
                String path = c.getString(c.getColumnIndexOrThrow("path"));
                File file = path == null ? null : new File(path);
                switch (MmsType.valueOf(c.getString(c.getColumnIndexOrThrow("type")))) {
                    case TEXT:
                        list.add(new Text(thread, record, part, c.getString(c.getColumnIndexOrThrow("content"))));
                        break;
                    case VIDEO:
                        list.add(new Video(thread, record, part, file));
                        break;
                    case AUDIO:
                        list.add(new Audio(thread, record, part, file));
                        break;
                    case IMAGE:
                        // Only images are given PhotoUtil and the FileManager handed to this DAO.
                        list.add(new Image(thread, record, part, PhotoUtil.getInstance(), fileManager, file));
                        break;
                }
            }
        } finally {
            c.close();
        }
        return list;
    }
}
