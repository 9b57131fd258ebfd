/*
 * Reads the saved friend list. init binds the store to the app's preferences, and list parses the
 * stored JSON array into FriendEntry values in stored order. Nothing is cached, so each list call
 * reads and parses the stored text again.
 */
package com.example.chessapp.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

data class FriendEntry(
    val userId: String,
    val name: String,
    val elo: Int,
    val lastPlayedMs: Long,
    val avatarBase64: String?,
    val backgroundBase64: String?
)

/**
 * Saved friends: SharedPreferences file "friends", key "list", a JSON array of objects keyed by the
 * [FriendEntry] field names. Other parts of the app write it.
 */
object FriendsStore {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // The preferences come from the application context, so an Activity passed to init is not
        // the context used.
        prefs = context.applicationContext.getSharedPreferences("friends", Context.MODE_PRIVATE)
    }

    fun list(): List<FriendEntry> {
        // With no saved list the result is empty. A value that is not a JSON array, or an entry
        // without userId, name, elo or lastPlayedMs, makes the parse or getters throw
        // JSONException.
        val array = JSONArray(prefs.getString("list", null) ?: return emptyList())
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            FriendEntry(
                userId = o.getString("userId"),
                name = o.getString("name"),
                elo = o.getInt("elo"),
                lastPlayedMs = o.getLong("lastPlayedMs"),
                avatarBase64 = o.stringOrNull("avatarBase64"),
                backgroundBase64 = o.stringOrNull("backgroundBase64")
            )
        }
    }

    /**
     * isNull is true both for a missing key and for a JSON null, so both give null here.
     */
    private fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)
}
