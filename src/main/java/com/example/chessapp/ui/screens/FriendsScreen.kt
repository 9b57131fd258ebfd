/*
 * Renders the friends screen: a Nearby list of mesh peers, matched where possible to saved
 * friends, followed by the saved friends with their presence status, and a detail dialog for
 * whichever friend is tapped. Peer data arrives from MeshRegistry's state flows, friend data is
 * read once from FriendsStore, and presence is re-queried whenever a shared tick counter changes.
 * That tick is bumped every ten seconds by a looping effect and also by a pull-to-refresh gesture,
 * which restarts the mesh service and prunes stale peers. The selected friend is held in
 * composition state, and the dialog is shown while it is non-null.
 */
package com.example.chessapp.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.mesh.MeshPeer
import com.example.chessapp.mesh.MeshRegistry
import com.example.chessapp.mesh.MeshService
import com.example.chessapp.mesh.MeshSource
import com.example.chessapp.presence.Presence
import com.example.chessapp.presence.PresenceState
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.ui.components.decodeChatImage
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.panelFill
import com.example.chessapp.ui.theme.uiCornerRadius
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

/**
 * Friends screen. A **Nearby** section backed by [MeshRegistry] lists peers
 * discovered via Wi-Fi or Bluetooth. If the peer's `userId` (or its hash)
 * matches an entry in [FriendsStore] we enrich it with name / elo /
 * last-played, otherwise we show a generic "Unknown player" row.
 * Below it the saved friends are listed together with their presence.
 */
@Composable
fun FriendsScreen(
    onBack: () -> Unit,
    onOpenChat: (String, String) -> Unit
) {
    val context = LocalContext.current

    // Read once and remembered for the life of this composition, so friends saved while the screen
    // is open only appear after it is recreated.
    val friends = remember { FriendsStore.list() }
    val tracker = remember { PresenceTracker(context) }
    // Acts only as a remember key below: each increment makes every friend row query the tracker
    // again.
    val presenceTick = remember { mutableStateOf(0) }

    // collectAsState without an initial value takes the flow's current value, and it recomposes
    // the Nearby section whenever the peer list or the running flag changes.
    val peers by MeshRegistry.peers.collectAsState()
    val meshRunning by MeshRegistry.running.collectAsState()

    // Refresh state used by [triggerRefresh].
    val pullOffset = remember { mutableStateOf(0f) }
    // Scoped to this composition, so a refresh launched from the pull gesture is cancelled if the
    // screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Guards triggerRefresh against starting a second refresh while one is still running.
    val refreshing = remember { mutableStateOf(false) }

    var selected by remember { mutableStateOf<FriendEntry?>(null) }

    // Keyed on Unit, so it starts once and its endless loop runs until the screen leaves
    // composition, which cancels it during delay.
    LaunchedEffect(Unit) {
        while (true) {
            delay(10_000)
            presenceTick.value += 1
        }
    }

    // A downward pull at the top of the list: released past the threshold it refreshes, else it
    // springs back. Seen through nested scroll, since the scaffold's scrolling column takes drags.
    val pullThreshold = with(LocalDensity.current) { 80.dp.toPx() }
    // Re-created only if the threshold in pixels changes, for example after a density change; the
    // state holders it captures are remembered, so they stay the same objects across
    // recompositions.
    val pullToRefresh = remember(pullThreshold) {
        object : NestedScrollConnection {
            /**
             * Post-scroll sees only what the scrolling column left over, so a positive available.y
             * means the user dragged down while the list was already at its top. For example, a 30
             * px drag at the top adds 30 to pullOffset, and that drag is reported as consumed so
             * no outer parent also acts on it.
             */
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (source != NestedScrollSource.UserInput || available.y <= 0f) return Offset.Zero
                pullOffset.value += available.y
                return Offset(0f, available.y)
            }

            /**
             * Runs on release. At density 2.0 the threshold is 160 px, so a pull that totalled 170
             * px refreshes, while 100 px simply resets the offset. Returning Velocity.Zero leaves
             * the whole fling for the column.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (pullOffset.value >= pullThreshold) {
                    triggerRefresh(coroutineScope, refreshing, context, presenceTick, pullOffset)
                } else {
                    pullOffset.value = 0f
                }
                return Velocity.Zero
            }
        }
    }

    // As the nested-scroll parent of the scaffold's scrolling content, this Box receives the
    // column's leftover scroll and its pre-fling events.
    Box(modifier = Modifier.nestedScroll(pullToRefresh)) {
        GlassScaffold(
            title = stringResource(R.string.friends_title),
            onBack = onBack
        ) {
            // --- Nearby section --------------------------------------------------
            Text(
                text = stringResource(R.string.mesh_nearby_title),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium
            )
            // Three mutually exclusive states: mesh stopped, mesh running with no peers yet, or a
            // list of peers.
            if (!meshRunning) {
                Text(
                    text = stringResource(R.string.mesh_off_hint),
                    color = Color.White.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall
                )
            } else if (peers.isEmpty()) {
                Text(
                    text = stringResource(R.string.mesh_searching),
                    color = Color.White.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                // firstOrNull keeps the first friend that matches. The userId test is skipped when
                // the peer has none, while the hash tests compare the decimal String.hashCode of
                // the friend's id. For example, "abc".hashCode() is 96354, so a peer whose address
                // is "96354" matches the friend with userId "abc".
                peers.forEach { peer ->
                    val matched = friends.firstOrNull { f ->
                        (peer.userId != null && f.userId == peer.userId) ||
                            f.userId.hashCode().toString() == peer.address ||
                            f.userId.hashCode().toString() == peerFingerprint(peer)
                    }
                    // The card is clickable only for matched peers; unknown peers have no friend
                    // entry to open.
                    GlassCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .then(if (matched != null) Modifier.clickable { selected = matched } else Modifier)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // For an unmatched peer the avatar receives null.
                            AvatarCircle(base64 = matched?.avatarBase64, size = 40.dp)
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = matched?.name ?: peer.name,
                                    color = Color.White,
                                    style = MaterialTheme.typography.bodyLarge
                                )
                                // Any source other than BLUETOOTH is labelled as Wi-Fi.
                                val transport = stringResource(
                                    if (peer.source == MeshSource.BLUETOOTH) R.string.mesh_via_bluetooth
                                    else R.string.mesh_via_wifi
                                )
                                Text(
                                    text = transport,
                                    color = Color(0xFF7BE495),
                                    style = MaterialTheme.typography.bodySmall
                                )
                                Text(
                                    text = if (matched != null) {
                                        stringResource(
                                            R.string.friends_elo_and_date, matched.elo, formatDate(matched.lastPlayedMs)
                                        )
                                    } else {
                                        stringResource(R.string.mesh_unknown_player)
                                    },
                                    color = Color.White.copy(alpha = if (matched != null) 0.65f else 0.55f),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            }

            // return@GlassScaffold only ends the scaffold's content lambda early. The Nearby
            // section above has already been emitted, and the dialog below is still composed.
            if (friends.isEmpty()) {
                Text(
                    text = stringResource(R.string.friends_empty_title),
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = stringResource(R.string.friends_empty_subtitle),
                    color = Color.White.copy(alpha = 0.65f),
                    style = MaterialTheme.typography.bodyMedium
                )
                return@GlassScaffold
            }

            // Keyed on tick and userId, so the tracker is queried again only when the ticker or a
            // refresh bumps the counter, not on every recomposition.
            friends.forEach { friend ->
                val presence = remember(friend.userId, presenceTick.value) {
                    tracker.presenceOf(friend.userId)
                }
                FriendRow(friend = friend, presence = presence) { selected = friend }
            }
        }
    }

    // Composed outside the Box. Opening the chat clears the selection first, so the dialog is gone
    // before navigation happens.
    selected?.let { friend ->
        FriendDetailDialog(
            friend = friend,
            onDismiss = { selected = null },
            onOpenChat = {
                selected = null
                onOpenChat(friend.userId, friend.name)
            }
        )
    }
}

/**
 * Identifier used to match a discoverable peer with a [FriendEntry].
 */
private fun peerFingerprint(peer: MeshPeer): String? = peer.userId

/**
 * Sets the flag, then restarts the mesh, prunes peers and bumps the presence tick inside the
 * coroutine. The 1.2 s delay keeps the flag set for that long, so repeated pulls in that window
 * are ignored before pullOffset is reset.
 */
private fun triggerRefresh(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    context: Context,
    presenceTick: MutableState<Int>,
    pullOffset: MutableState<Float>
) {
    if (refreshing.value) return
    refreshing.value = true
    scope.launch {
        // Restart the mesh, drop stale peers and re-read presence.
        MeshService.restart(context)
        MeshRegistry.pruneStale()
        presenceTick.value += 1
        delay(1_200)
        refreshing.value = false
        pullOffset.value = 0f
    }
}

@Composable
private fun FriendRow(
    friend: FriendEntry,
    presence: Presence,
    onClick: () -> Unit
) {
    // The same shape is used for the glass fill and for the border, so both share the themed
    // corner radius.
    val shape = RoundedCornerShape(uiCornerRadius)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .glass(shape)
            .border(1.dp, panelBorder, shape)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AvatarCircle(base64 = friend.avatarBase64, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = friend.name,
                color = Color.White,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = stringResource(
                    R.string.friends_elo_and_date, friend.elo, formatDate(friend.lastPlayedMs)
                ),
                color = Color.White.copy(alpha = 0.65f),
                style = MaterialTheme.typography.bodySmall
            )
            // when used as an expression must cover every PresenceState value, so adding a new
            // state will not compile until both this and the colour mapping below handle it.
            val statusText = when (presence.state) {
                PresenceState.ONLINE -> "🟢 В сети"
                PresenceState.RECENT -> "🟡 Недавно был в сети"
                // Only the offline case shows a timestamp, formatted from lastSeenAt by the
                // tracker.
                PresenceState.OFFLINE ->
                    "⚪ Последняя активность: " + PresenceTracker.formatLastSeen(presence.lastSeenAt)
            }
            val statusColor = when (presence.state) {
                PresenceState.ONLINE -> Color(0xFF7BE495)
                PresenceState.RECENT -> Color(0xFFFFD98F)
                PresenceState.OFFLINE -> Color.White.copy(alpha = 0.5f)
            }
            Text(
                text = statusText,
                color = statusColor,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun FriendDetailDialog(
    friend: FriendEntry,
    onDismiss: () -> Unit,
    onOpenChat: () -> Unit
) {
    // Tapping outside the dialog or pressing back calls onDismiss, which clears the selection in
    // FriendsScreen.
    Dialog(onDismissRequest = onDismiss) {
        val shape = RoundedCornerShape(uiCornerRadius)
        // Clipping the outer column rounds the header image's top corners to the same shape as the
        // border.
        Column(
            modifier = Modifier
                .clip(shape)
                .border(1.dp, panelBorder, shape)
        ) {
            // The header layers are stacked in Box order: background image or plain fill, then a
            // dark scrim, then the centred avatar.
            Box(modifier = Modifier.fillMaxWidth().height(120.dp)) {
                // Keyed on the base64 string, so the image is decoded once per distinct background
                // rather than on every recomposition. A null string gives a null bitmap and the
                // plain fill.
                val bgBitmap = remember(friend.backgroundBase64) {
                    friend.backgroundBase64?.let { decodeChatImage(it) }
                }
                if (bgBitmap != null) {
                    Image(
                        bitmap = bgBitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().height(120.dp),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp)
                            .background(panelFill)
                    )
                }
                // Drawn after the background so it darkens it evenly, giving the avatar contrast
                // whether or not an image exists.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp)
                        .background(Color.Black.copy(alpha = 0.35f))
                )
                AvatarCircle(
                    base64 = friend.avatarBase64,
                    size = 84.dp,
                    modifier = Modifier.align(Alignment.Center)
                )
            }

            // Only the lower part gets the glass fill; the header keeps its own image or fill.
            Column(
                modifier = Modifier
                    .glass(shape)
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = friend.name,
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    text = stringResource(R.string.friends_elo_value, friend.elo),
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    text = stringResource(R.string.friends_last_played, formatDate(friend.lastPlayedMs)),
                    color = Color.White.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall
                )
                GlassOutlinedButton(
                    onClick = onOpenChat,
                    modifier = Modifier.fillMaxWidth(),
                    content = FriendsScreenLabels.openChatLabel
                )
            }
        }
    }
}

/**
 * Turns a timestamp into a short, locale-dependent date. A value of zero or below, such as 0 for a
 * friend never played, yields "—" instead of a 1970 date.
 */
private fun formatDate(millis: Long): String {
    if (millis <= 0) return "—"
    return DateFormat.getDateInstance(DateFormat.SHORT).format(Date(millis))
}
