package flyp.android.util.kt

import android.util.Log

/**
 * Two-argument form of [d], logging under the class name of [obj].
 */
fun d(obj: Any, text: String) {
    Log.d(obj.javaClass.simpleName, text)
}
