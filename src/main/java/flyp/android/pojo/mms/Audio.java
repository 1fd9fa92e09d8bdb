/*
 * Tags a file as an AUDIO part. The one-argument constructor omits thread, record and part values.
 */
package flyp.android.pojo.mms;

import flyp.android.enums.MmsType;

import java.io.File;

/**
 * An MMS audio part.
 */
public class Audio extends Mms {

    public Audio(File f) {
        super(MmsType.AUDIO, f);
    }
    public Audio(String threadId, String commRecordId, String numPart, File f) {
        super(threadId, commRecordId, numPart, MmsType.AUDIO, f);
    }
}
