package com.example.chessapp

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.mesh.*
import java.net.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MeshTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var service: ServiceController<MeshService>

    @Before fun start() {
        MeshRegistry.peers.value = emptyList()
        app.getSharedPreferences("mesh", 0).edit().putString("user_id", "me").putString("user_name", "Me")
            .putString("beacon_address", "127.0.0.1").commit()
        app.getSharedPreferences("friends", 0).edit()
            .putString("list", """[{"userId":"a","name":"Anna","elo":1500,"lastPlayedMs":0}]""").commit()
        ActivityScenario.launch(MainActivity::class.java)
        // Uses the very intent MainActivity started. create runs onCreate, which opens the socket
        // on PORT and starts the thread.
        service = Robolectric.buildService(MeshService::class.java, shadowOf(app).nextStartedService).create()
    }

    @After fun stop() {
        // Destroys the service only if it still runs, because registryRules destroys it itself.
        if (MeshRegistry.running.value) service.destroy()
    }

    // Sent from 127.0.0.2, so that the service's own beacon (from 127.0.0.1) would be a peer of its own.
    private fun beacon(userId: String, name: String) = DatagramSocket(0, InetAddress.getByName("127.0.0.2")).use {
        val bytes = "$userId\n$name".toByteArray()
        it.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName("127.0.0.1"), MeshService.PORT))
    }

    /**
     * Waits on the registry, not on the UI, so UI checks that follow still depend on recomposition
     * settling.
     */
    private fun awaitPeer(userId: String) = compose.waitUntil(5_000) { MeshRegistry.peers.value.any { it.userId == userId } }

    @Test fun nearbyListsWifiAndBluetoothPeers() {
        compose.onNodeWithText("Ищем игроков рядом…").assertIsDisplayed()
        beacon("a", "anna-phone")
        awaitPeer("a")
        // Once peer a, whose beacon name is anna-phone, is listed, the test expects the saved
        // friend's name to show twice.
        compose.onAllNodesWithText("Anna").assertCountEquals(2)
        // lastPlayedMs 0 is expected to show as the dash, on both nodes.
        compose.onAllNodesWithText("1500 эло · —").assertCountEquals(2)
        compose.onNodeWithText("через Wi-Fi").assertIsDisplayed()
        // The next beacon comes from the same address, so it takes the place of the first.
        beacon("x", "Stranger")
        awaitPeer("x")
        compose.onNodeWithText("Stranger").assertIsDisplayed()
        // x matches no saved friend, so it is expected with its beacon name plus the label for a
        // peer that is no friend.
        compose.onNodeWithText("Неизвестный игрок").assertIsDisplayed()
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        // The broadcast reaches the receiver that onCreate registered, which adds a Bluetooth peer
        // named Board.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_NAME, "Board"))
        compose.onNodeWithText("Board").assertIsDisplayed()
        compose.onNodeWithText("через Bluetooth").assertIsDisplayed()
    }

    @Test fun registryRules() {
        // The service sent its own beacon before its first receive, so it came in before "y".
        beacon("x", "Stranger")
        awaitPeer("x")
        beacon("y", "Other")
        awaitPeer("y")
        assertEquals(listOf("y"), MeshRegistry.peers.value.map { it.userId })
        val old = MeshPeer(null, "00:11:22:33:44:55", "Old", MeshSource.BLUETOOTH, System.currentTimeMillis() - 61_000)
        MeshRegistry.add(old)
        MeshRegistry.add(old)
        // Adding old twice leaves one copy, since source and address match, so y plus old makes 2.
        assertEquals(2, MeshRegistry.peers.value.size)
        MeshRegistry.pruneStale()
        // old, 61 s old, is past the 60 s limit and is dropped; y was just seen and stays.
        assertEquals(listOf("y"), MeshRegistry.peers.value.map { it.userId })
        service.destroy()
        // onDestroy sets running back to false.
        assertFalse(MeshRegistry.running.value)
    }
}
