package flyp.android.storage;

/**
 * CommGlobalDAO - the conversation list: the newest comm of each contact.
 */
public class CommGlobalDAO extends CommDAO {

    public CommGlobalDAO() {
        super("comm_global");
    }
}
