/*
 * Holds the observable list of found peers and the service's running flag as process-wide state
 * flows. A peer is identified by its source plus address, and pruneStale drops peers unseen for a
 * minute.
 */
package com.example.chessapp.mesh

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

enum class MeshSource { WIFI, BLUETOOTH }

data class MeshPeer(
    val userId: String?,
    val address: String,
    val name: String,
    val source: MeshSource,
    val lastSeenMs: Long
)

/** Peers that [MeshService] has found, and whether it runs. */
object MeshRegistry {
    private const val STALE_MS = 60_000L

    /**
     * Writers on the Wi-Fi thread and in the Bluetooth receiver go through update, which retries
     * until its read-modify-write lands, so concurrent adds do not overwrite each other.
     */
    val peers = MutableStateFlow<List<MeshPeer>>(emptyList())
    val running = MutableStateFlow(false)

    /** Adds [peer], replacing the one with the same source and address. */
    fun add(peer: MeshPeer) = peers.update { list ->
        list.filterNot { it.source == peer.source && it.address == peer.address } + peer
    }

    fun pruneStale() {
        val oldest = System.currentTimeMillis() - STALE_MS
        // A peer last seen exactly 60 000 ms ago stays, but one seen 60 001 ms ago is dropped.
        peers.update { list -> list.filter { it.lastSeenMs >= oldest } }
    }
}
