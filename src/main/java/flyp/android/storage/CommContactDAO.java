package flyp.android.storage;

/**
 * CommContactDAO - every comm of each conversation.
 */
public class CommContactDAO extends CommDAO {

    public CommContactDAO() {
        super("comm_contact");
    }
}
