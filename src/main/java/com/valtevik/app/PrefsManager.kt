/*
 * Keeps the server address and login token in the private "valtevik" SharedPreferences. A session
 * counts as logged in exactly while a token is stored, and clearToken ends it.
 */
package com.valtevik.app

import android.content.Context

object PrefsManager {

    private fun prefs(context: Context) = context.getSharedPreferences("valtevik", Context.MODE_PRIVATE)

    /** Server address without a trailing slash: callers append "/api/...". */
    fun getServer(context: Context): String = prefs(context).getString("server", null).orEmpty().trimEnd('/')

    fun setServer(context: Context, server: String) = prefs(context).edit().putString("server", server).apply()

    fun getToken(context: Context): String? = prefs(context).getString("token", null)

    /**
     * apply() writes to disk asynchronously, but later reads in the same process see the new value
     * at once.
     */
    fun setToken(context: Context, token: String) = prefs(context).edit().putString("token", token).apply()

    fun isLoggedIn(context: Context): Boolean = getToken(context) != null

    fun clearToken(context: Context) = prefs(context).edit().remove("token").apply()
}
