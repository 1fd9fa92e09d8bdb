package flyp.android.models;

import flyp.android.pojo.comm.Communication;

import java.util.ArrayList;

/**
 * The conversation list shown in the feed: the latest communication of each conversation, as
 * CommDAO.loadModel fills it, and whether it must be fetched again from the server.
 */
public class GlobalFeed extends ArrayList<Communication> {
    private static GlobalFeed instance;

    private boolean resyncNeeded;

    public static synchronized GlobalFeed getInstance() {
        if (instance == null) {
            instance = new GlobalFeed();
        }
        return instance;
    }

    private GlobalFeed() {
    }

    public void toggleResync(boolean resyncNeeded) {
        this.resyncNeeded = resyncNeeded;
    }
    public boolean isResyncNeeded() {
        return resyncNeeded;
    }
}
