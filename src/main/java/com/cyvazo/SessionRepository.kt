/*
 * Wraps a random UUID as a SessionId, which converts to an IdStr holding its string form. The
 * singleton creates the id once, so every call in the process returns the same one.
 */
package com.cyvazo

import java.util.UUID

data class IdStr(val value: String)

data class SessionId(val uuid: UUID) {
    fun toIdStr() = IdStr(uuid.toString())
}

/**
 * One session id per process, made when the repository is first used.
 */
class SessionRepository private constructor() {
    private val sessionId = SessionId(UUID.randomUUID())

    fun getSessionId(): SessionId = sessionId

    companion object {
        val instance = SessionRepository()
    }
}
