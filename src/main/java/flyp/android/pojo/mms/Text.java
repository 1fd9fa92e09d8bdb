package flyp.android.pojo.mms;

import flyp.android.enums.MmsType;

/**
 * An MMS text part; it holds its text rather than a file.
 */
public class Text extends Mms {
    private String content;

    public Text(String threadId, String commRecordId, String numPart, String content) {
        super(threadId, commRecordId, numPart, MmsType.TEXT);
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
