/*
 * Runs peer discovery for as long as the service lives. onCreate opens the UDP socket, starts a
 * daemon thread that alternately sends and receives beacons, registers for Bluetooth results and
 * starts discovery. Both paths feed MeshRegistry.add, and the running flag mirrors the service's
 * life. onDestroy closes the socket, which ends the thread's loop, and undoes the rest. restart
 * stops and then starts the service.
 */
package com.example.chessapp.mesh

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread

/**
 * Finds peers while it runs: UDP beacons ("userId\nname") on [PORT] over Wi-Fi, and Bluetooth
 * discovery. Its own identity and the beacon target come from SharedPreferences file "mesh".
 */
class MeshService : Service() {
    private var socket: DatagramSocket? = null
    private var adapter: BluetoothAdapter? = null

    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
            val name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME) ?: device.address
            // Bluetooth peers carry no userId. Each new result for the same address replaces the
            // old peer and refreshes lastSeenMs.
            MeshRegistry.add(MeshPeer(null, device.address, name, MeshSource.BLUETOOTH, System.currentTimeMillis()))
        }
    }

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        val udp = DatagramSocket(PORT).apply { broadcast = true; soTimeout = 1_000 }
        socket = udp
        thread(isDaemon = true, name = "mesh-wifi") { listen(udp) }
        // The receiver is registered before startDiscovery, so results from the first scan can
        // reach it.
        registerReceiver(bluetoothReceiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
        // This is null where there is no Bluetooth, and then only the Wi-Fi path runs.
        adapter = getSystemService(BluetoothManager::class.java)?.adapter
        adapter?.startDiscovery()
        MeshRegistry.running.value = true
    }

    private fun listen(udp: DatagramSocket) {
        // Identity and target are read once, when the thread starts. Changed values take effect
        // only in a new service instance.
        val prefs = getSharedPreferences("mesh", MODE_PRIVATE)
        val userId = prefs.getString("user_id", null)
        val userName = prefs.getString("user_name", null)
        val target = prefs.getString("beacon_address", "255.255.255.255")
        val buffer = ByteArray(1024)
        var nextBeacon = 0L
        while (!udp.isClosed) {
            try {
                // Without both user_id and user_name the service only listens. nextBeacon starts
                // at 0, so the first pass sends a beacon. After that, since receive blocks up to 1
                // s, the gap between beacons is 5 s to about 6 s.
                if (userId != null && userName != null && System.currentTimeMillis() >= nextBeacon) {
                    nextBeacon = System.currentTimeMillis() + BEACON_MS
                    val beacon = "$userId\n$userName".toByteArray()
                    udp.send(DatagramPacket(beacon, beacon.size, InetAddress.getByName(target), PORT))
                }
                val packet = DatagramPacket(buffer, buffer.size)
                udp.receive(packet)
                // limit = 2 splits at the first newline only, so the name keeps any later
                // newlines. A packet without a newline is dropped by the size check. Data past
                // 1024 bytes is cut off by receive.
                val parts = String(packet.data, 0, packet.length, Charsets.UTF_8).split('\n', limit = 2)
                // The service's own beacon, if it comes back with the same userId, is skipped.
                // When userId is null, nothing is skipped this way.
                if (parts.size == 2 && parts[0] != userId) {
                    // The peer is keyed by sender IP. A later beacon from the same address
                    // replaces this peer even if it has another userId.
                    val peer = MeshPeer(parts[0], packet.address.hostAddress, parts[1], MeshSource.WIFI, System.currentTimeMillis())
                    MeshRegistry.add(peer)
                }
            } catch (e: IOException) {
                // A receive time-out, or the socket closed by onDestroy.
            }
        }
    }

    override fun onDestroy() {
        // Closing makes a blocked receive throw. The catch swallows it, and the loop then stops on
        // isClosed.
        socket?.close()
        unregisterReceiver(bluetoothReceiver)
        adapter?.cancelDiscovery()
        MeshRegistry.running.value = false
        super.onDestroy()
    }

    companion object {
        const val PORT = 47_231
        private const val BEACON_MS = 5_000L

        fun restart(context: Context) {
            val intent = Intent(context, MeshService::class.java)
            // A stop followed by a start runs onCreate again, which opens a new socket and rereads
            // the mesh preferences.
            context.stopService(intent)
            context.startService(intent)
        }
    }
}
