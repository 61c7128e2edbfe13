/*
 * Holds one process-wide session: start sets the user and empties the buffer, submitRecords adds
 * records only while a user is set, and stop gives the user and the buffered records to every
 * listener, then resets. State changes under the instance lock, and listeners are called after the
 * lock is released, on copies taken inside it.
 */
package com.belnovel.mobile

import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.record.Record

/**
 * The session of the signed-in user. Records submitted while it runs are kept, and handed to the
 * listeners when it stops.
 */
class Session private constructor() {

    interface SessionConnectionListener {
        fun onSessionStarted(user: User)
        fun onSessionStopped(user: User, records: List<Record>)
    }

    companion object {
        private val instance = Session()

        @JvmStatic
        fun getInstance(): Session = instance
    }

    private val listeners = mutableListOf<SessionConnectionListener>()
    private val records = mutableListOf<Record>()

    private var user: User? = null

    fun addSessionConnectionListener(listener: SessionConnectionListener) = synchronized(this) {
        listeners.add(listener)
    }

    fun start(user: User) {
        // Starting while a session runs replaces the user and discards its records, and no stop is
        // reported for the old session.
        val toTell = synchronized(this) {
            this.user = user
            records.clear()
            listeners.toList()
        }
        toTell.forEach { it.onSessionStarted(user) }
    }

    fun submitRecords(records: List<Record>) = synchronized(this) {
        if (user == null) BelnovelLog.w("No session running, ${records.size} records dropped") else this.records.addAll(records)
    }

    fun stop() {
        // The return inside the inline synchronized block leaves stop, so with no user nothing is
        // cleared and no listener is told.
        val (stopped, kept, toTell) = synchronized(this) {
            Triple(user ?: return, records.toList(), listeners.toList()).also {
                user = null
                records.clear()
            }
        }
        toTell.forEach { it.onSessionStopped(stopped, kept) }
    }
}
