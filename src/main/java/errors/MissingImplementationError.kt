/*
 * Gives Kotlin's NotImplementedError a second name; both names denote the same type.
 */
package errors

typealias MissingImplementationError = NotImplementedError
