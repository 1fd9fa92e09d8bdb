/*
 * The three outcome kinds that a StateResponse can report.
 */
package flyp.android.api

enum class StateType {
    SUCCESS, MESSAGE, ERROR
}
