/*
 * Alias for Android's ConditionVariable, which threads block on until it is opened.
 */
package sync

typealias ConditionGate = android.os.ConditionVariable
