package flyp.android.util.kt

import android.util.Log

/**
 * Tag comes from the receiver's runtime class, so subclasses log under their own name.
 */
fun Any.d(text: String) {
    Log.d(javaClass.simpleName, text)
}

/**
 * Two-argument form of [d], logging under the class name of [obj]. It has its own JVM name, as
 * the extension above compiles to the same signature.
 */
@JvmName("dFor")
fun d(obj: Any, text: String) {
    Log.d(obj.javaClass.simpleName, text)
}
