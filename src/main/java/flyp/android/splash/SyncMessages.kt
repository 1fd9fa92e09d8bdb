package flyp.android.splash

import flyp.android.models.GlobalFeed
import flyp.android.util.Prefs

/** Marks the conversations for loading again, after the personas were saved afresh. */
fun setNeedToSyncMessages(prefs: Prefs) {
    GlobalFeed.getInstance().toggleResync(true)
}
