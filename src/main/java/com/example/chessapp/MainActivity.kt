/*
 * Starts the app: it prepares the friends store, starts the mesh service and shows the Friends
 * screen in the Material theme. Back closes the activity, and opening a chat shows the friend's
 * name in a toast.
 */
package com.example.chessapp

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.mesh.MeshService
import com.example.chessapp.ui.screens.FriendsScreen

/** The app's start: the Friends screen, with the mesh started beside it. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FriendsStore.list reads a lateinit field that throws until init sets it, so init must
        // run before setContent composes anything that reads the store.
        FriendsStore.init(this)
        // If the service is already running, a second start does not create another instance, so
        // onCreate runs only once per running service.
        startService(Intent(this, MeshService::class.java))
        setContent {
            MaterialTheme {
                FriendsScreen(
                    onBack = { finish() },
                    // There is no chat screen in this code: the friend's name is shown instead.
                    onOpenChat = { _, name -> Toast.makeText(this, name, Toast.LENGTH_SHORT).show() }
                )
            }
        }
    }
}
