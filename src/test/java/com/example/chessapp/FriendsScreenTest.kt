/*
 * Robolectric UI tests for the Friends screen as MainActivity launches it. Each test seeds the
 * friends and presence preferences and the MeshRegistry flows, launches the activity, then checks
 * text, clicks, swipes and started services. The registry is one process-wide object, so reset
 * clears it before every test; otherwise peers added by one test would show in the next.
 */
package com.example.chessapp

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.mesh.*
import com.example.chessapp.presence.*
import java.text.DateFormat
import java.util.Date
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FriendsScreenTest {
    /**
     * With an empty rule the activity is launched by ActivityScenario, and the rule only finds and
     * drives its nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val now = System.currentTimeMillis()
    /**
     * This is the short date-only form the tests expect for a lastPlayedMs of now.
     */
    private val played = DateFormat.getDateInstance(DateFormat.SHORT).format(Date(now))

    @Before fun reset() {
        MeshRegistry.peers.value = emptyList()
        MeshRegistry.running.value = false
    }

    private fun launch(vararg friends: String): ActivityScenario<MainActivity> {
        // commit writes at once, so the list is stored before the activity reads it. With no
        // friends, joinToString gives "[]", an empty array.
        app.getSharedPreferences("friends", 0).edit().putString("list", friends.joinToString(",", "[", "]")).commit()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun friend(id: String, name: String, extra: String = "") =
        """{"userId":"$id","name":"$name","elo":1500,"lastPlayedMs":$now$extra}"""

    @Test fun opensWithEmptyStateAndBackFinishes() {
        val scenario = launch()
        // These are the texts expected with no friends and the mesh not running.
        listOf("Друзья", "Рядом", "Поиск рядом выключен", "Пока нет друзей", "Сыграйте партию и добавьте соперника в друзья")
            .forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        compose.onNodeWithText("←").performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test fun savedFriendsShowPresence() {
        // Expected states: b, stamped 5 min ago, is RECENT; a, a live Wi-Fi peer, is ONLINE; c,
        // never stamped, is OFFLINE, and its 0 formats as the dash.
        app.getSharedPreferences("presence", 0).edit().putLong("b", now - 5 * 60_000).commit()
        MeshRegistry.add(MeshPeer("a", "10.0.0.2", "a", MeshSource.WIFI, now))
        launch(friend("a", "Anna"), friend("b", "Boris"), friend("c", "Vera"))
        listOf("Anna", "Boris", "Vera", "🟢 В сети", "🟡 Недавно был в сети", "⚪ Последняя активность: —")
            .forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        // All three share elo 1500 and lastPlayedMs now, so the same line is expected three times.
        compose.onAllNodesWithText("1500 эло · $played").assertCountEquals(3)
    }

    @Test fun friendCardOpensChat() {
        launch(friend("a", "Anna", ",\"backgroundBase64\":\"A\""))  // "A" is no Base64: the plain panel
        compose.onNodeWithText("Anna").performClick()
        compose.onNodeWithText("Эло: 1500").assertIsDisplayed()
        compose.onNodeWithText("Последняя партия: $played").assertIsDisplayed()
        compose.onNodeWithText("Открыть чат").performClick()
        // The detail texts are gone after the chat button, and the toast from onOpenChat carries
        // the friend's name.
        compose.onNodeWithText("Эло: 1500").assertDoesNotExist()
        assertEquals("Anna", ShadowToast.getTextOfLatestToast())
    }

    @Test fun pullDownRefreshesOnceWithinGuard() {
        MeshRegistry.running.value = true
        // Seen 120 s ago, which is past the 60 s limit, so this peer stays listed only until
        // pruneStale runs.
        MeshRegistry.add(MeshPeer(null, "00:00:00:00:00:01", "Stale", MeshSource.BLUETOOTH, now - 120_000))
        launch()
        val started = shadowOf(app)
        // Clears the start recorded by MainActivity.onCreate, so any later start comes from the
        // pull.
        started.clearStartedServices()
        compose.onNodeWithText("Stale").assertIsDisplayed()
        compose.onNodeWithText("Рядом").performTouchInput { swipeDown(endY = bottom + 300f) }
        // One pull both pruned the stale peer and recorded a new service start.
        compose.onNodeWithText("Stale").assertDoesNotExist()
        assertNotNull(started.nextStartedService)
        compose.onNodeWithText("Рядом").performTouchInput { swipeDown(endY = bottom + 300f) }
        compose.waitForIdle()
        // A second pull right after records no start, so a too-early refresh is expected to be
        // held back.
        assertNull(started.nextStartedService)
    }

    @Test fun recentForFifteenMinutesAndSeenByTheMesh() {
        val prefs = app.getSharedPreferences("presence", 0)
        // a was stamped 895 000 ms ago, inside the 900 000 ms window; b was stamped 900 001 ms
        // ago, just outside it.
        prefs.edit().putLong("a", now - 15 * 60_000 + 5_000).putLong("b", now - 15 * 60_000 - 1).commit()
        val tracker = PresenceTracker(app)
        assertEquals(PresenceState.RECENT, tracker.presenceOf("a").state)
        // OFFLINE still carries the stored time as lastSeenAt.
        assertEquals(Presence(PresenceState.OFFLINE, now - 15 * 60_000 - 1), tracker.presenceOf("b"))
        // Seen by its hash as the peer's address, as the Friends screen matches.
        MeshRegistry.add(MeshPeer(null, "b".hashCode().toString(), "b", MeshSource.WIFI, now))
        val seen = tracker.presenceOf("b")
        assertEquals(PresenceState.ONLINE, seen.state)
        // Being seen stores the same time that presenceOf returns.
        assertEquals(seen.lastSeenAt, prefs.getLong("b", 0))
    }
}
