/*
 * Decides a friend's presence from the live peer list plus a saved last-seen time. If the mesh
 * sees the friend, presenceOf marks it online and stores now; otherwise the stored time decides
 * between recent and offline. Every call may write, so the stored time is only as fresh as the
 * last call.
 */
package com.example.chessapp.presence

import android.content.Context
import com.example.chessapp.mesh.MeshRegistry
import java.text.DateFormat
import java.util.Date

enum class PresenceState { ONLINE, RECENT, OFFLINE }

data class Presence(val state: PresenceState, val lastSeenAt: Long)

/**
 * A friend is online while the mesh sees it (matched as the Friends screen matches peers); the time
 * it was last seen is kept in SharedPreferences file "presence", keyed by userId.
 */
class PresenceTracker(context: Context) {
    private val prefs = context.getSharedPreferences("presence", Context.MODE_PRIVATE)

    fun presenceOf(userId: String): Presence {
        val now = System.currentTimeMillis()
        val hash = userId.hashCode().toString()
        // A peer matches on the friend's userId, or on the decimal String.hashCode of that userId
        // found as the peer's userId or address. For example, "b".hashCode() is 98, so a peer with
        // address "98" matches friend "b".
        if (MeshRegistry.peers.value.any { it.userId == userId || it.userId == hash || it.address == hash }) {
            prefs.edit().putLong(userId, now).apply()
            return Presence(PresenceState.ONLINE, now)
        }
        // A friend never stored reads as 0, which is offline for any real clock.
        val lastSeen = prefs.getLong(userId, 0L)
        // The cut-off is strict. Seen 899 999 ms ago gives RECENT, and seen 900 000 ms ago gives
        // OFFLINE. lastSeenAt is always the stored time.
        return Presence(if (now - lastSeen < RECENT_MS) PresenceState.RECENT else PresenceState.OFFLINE, lastSeen)
    }

    companion object {
        /**
         * 15 × 60 × 1000 = 900 000 ms.
         */
        private const val RECENT_MS = 15 * 60 * 1000L

        fun formatLastSeen(ms: Long): String =
            if (ms <= 0) "—" else DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(ms))
    }
}
