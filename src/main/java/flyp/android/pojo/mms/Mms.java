/*
 * Base data for a message attachment: its type, an optional backing file, and the threadId,
 * commRecordId and numPart values it belongs to. Subclasses such as Image reach the file and the
 * logger directly through the protected fields.
 */
package flyp.android.pojo.mms;

import flyp.android.enums.MmsType;
import flyp.android.logging.Log;

import java.io.File;

public class Mms {
    private static final String TAG = "Mms";
    
    protected File file; //might be null
    private String threadId, commRecordId, numPart;
    private MmsType type;
    
    protected Log log;
    
    /**
     * This constructor leaves the three ids null; they can be set later through the setters.
     */
    public Mms(MmsType type, File f) {
        log = Log.getInstance();
        
        this.type = type;
        if(f != null) {
            file = f;
            log.d(TAG, "new Mms: " + type + " created! with path: " + f.getAbsolutePath());
        }
    }
    //constructor without file
    public Mms(String threadId, String commRecordId, String numPart, MmsType type) {
        log = Log.getInstance();
        
        this.threadId = threadId;
        this.commRecordId = commRecordId;
        this.numPart = numPart;
        this.type = type;
        log.d(TAG, "new Mms: " + type + " created!");
    }
    //constructor with file
    public Mms(String threadId, String commRecordId, String numPart, MmsType type, File f) {
        // Delegates to the id-only constructor, then attaches the file only when one is given, so
        // a null f leaves file null.
        this(threadId, commRecordId, numPart, type);
        if(f != null) {
            file = f;
            log.d(TAG, "with path: " + f.getAbsolutePath());
        }
    }
    
    //getters
    public File getFile() {
        return file;
    }
    public String getFilePath() {
        // Returns null rather than failing when no file is attached.
        if(file != null) {
            return file.getAbsolutePath();
        }
        return null;
    }
    public String getThreadId() {
        return threadId;
    }
    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }
    public String getCommRecordId() {
        return commRecordId;
    }
    public void setCommRecordId(String commRecordId) {
        this.commRecordId = commRecordId;
    }
    public String getNumPart() {
        return numPart;
    }
    public void setNumPart(String numPart) {
        this.numPart = numPart;
    }
    public MmsType getType() {
        return type;
    }
}
