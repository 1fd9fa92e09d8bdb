package flyp.android.util.kt

import android.util.Log

/**
 * Tag comes from the receiver's runtime class, so subclasses log under their own name.
 */
fun Any.d(text: String) {
    Log.d(javaClass.simpleName, text)
}
