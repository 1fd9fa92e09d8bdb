/*
 * Tags a file as a VIDEO part; only the full constructor exists.
 */
package flyp.android.pojo.mms;

import flyp.android.enums.MmsType;

import java.io.File;

/**
 * An MMS video part.
 */
public class Video extends Mms {

    public Video(String threadId, String commRecordId, String numPart, File f) {
        super(threadId, commRecordId, numPart, MmsType.VIDEO, f);
    }
}
