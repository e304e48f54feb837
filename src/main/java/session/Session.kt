/*
 * An empty session type, and a store that returns the session it was built with, which may be
 * null.
 */
package session

class Session

class SessionStore(private val session: Session?) {
    fun current(): Any? = session
}
