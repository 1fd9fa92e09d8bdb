/*
 * Pairs a CallAction with a switchIP string as one immutable value.
 */
package flyp.android.models

data class Call(val action: CallAction, val switchIP: String)
