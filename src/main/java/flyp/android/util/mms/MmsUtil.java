package flyp.android.util.mms;

import android.media.MediaMetadataRetriever;

import flyp.android.enums.CommType;
import flyp.android.pojo.mms.Mms;
import flyp.android.util.file.FileManager;

/**
 * What the conversation needs to know of MMS: which communications carry parts, the cache entry of
 * a part sent, and a clip's length.
 */
public class MmsUtil {

    public MmsUtil() {
    }

    public boolean isMms(CommType type) {
        return type == CommType.INBOUND_MMS || type == CommType.OUTBOUND_MMS
                || type == CommType.INBOUND_MMS_AUDIO || type == CommType.OUTBOUND_MMS_AUDIO;
    }

    /**
     * Caches a part sent as the only part of the communication, keyed as received parts are
     * (contact id, communication id, part "1").
     */
    public void cacheSentPart(Mms mms, String contactId, String commId) {
        mms.setThreadId(contactId);
        mms.setCommRecordId(commId);
        mms.setNumPart("1");
        FileManager.getInstance().cacheFile(mms);
    }

    /**
     * @return the length of a clip's file in milliseconds, 0 when it can't be read
     */
    public int getDuration(Mms mms) {
        if (mms == null || mms.getFile() == null) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mms.getFilePath());
            return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
