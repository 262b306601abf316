/*
 * Runs the share flow once, end to end, under Robolectric as a command-line tool. It takes shared
 * text, notes, server, email and password from system properties and prints what the screen shows
 * and what the simulated user does. Server and token are loaded from target/phone.properties
 * before the run and written back after it, so a login carries over to the next run. Login is
 * performed whenever ShareActivity asks for it, and Save is pressed again after each successful
 * login.
 */
package com.valtevik.app

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Properties

/** Not a test: the app's start command, playing the phone and its user under Robolectric (see README). */
@RunWith(RobolectricTestRunner::class)
class ShareLauncher {

    private val app = RuntimeEnvironment.getApplication()
    private val storage = File("target/phone.properties")
    /**
     * Remembers which toast was already printed, so show prints each toast once.
     */
    private var lastToast: Toast? = null

    /**
     * A property that is not set reads as an empty string.
     */
    private fun arg(name: String) = System.getProperty(name).orEmpty()

    @Test
    fun run() {
        val stored = Properties().apply { if (storage.exists()) storage.reader().use(::load) }
        stored.getProperty("server")?.let { PrefsManager.setServer(app, it) }
        stored.getProperty("token")?.let { PrefsManager.setToken(app, it) }

        val share = share(arg("text"))
        // false means login was asked for but did not succeed, and the share form ends there.
        // Otherwise, unless the activity already closed (for example for text without a link), the
        // form is filled in and saved.
        if (login(share) == false || share.isFinishing) show(share) else {
            waitUntil { share.findViewById<Button>(R.id.btnSave).isEnabled }
            show(share)
            share.findViewById<EditText>(R.id.etNotes).setText(arg("notes"))
            do {
                println("[usuario] pulsa Guardar")
                share.findViewById<Button>(R.id.btnSave).performClick()
                // The progress bar leaving VISIBLE is the sign that the save attempt has finished.
                waitUntil { share.findViewById<View>(R.id.progressBar).visibility != View.VISIBLE }
                show(share)
            } while (login(share) == true)
        }
        // Cleared first, so a token removed during the run is not written back.
        stored.clear()
        stored.setProperty("server", PrefsManager.getServer(app))
        PrefsManager.getToken(app)?.let { stored.setProperty("token", it) }
        storage.writer().use { stored.store(it, null) }
    }

    /** Runs LoginActivity when ShareActivity asked for it and hands its result back; null when not asked. */
    private fun login(share: ShareActivity): Boolean? {
        // Taking the intent removes it from the queue, so the same login request is not handled
        // twice.
        val asked = shadowOf(share).nextStartedActivityForResult ?: return null
        println("[app] LoginActivity")
        val login = Robolectric.buildActivity(LoginActivity::class.java, asked.intent).setup().get()
        login.findViewById<EditText>(R.id.etServer).setText(arg("server"))
        login.findViewById<EditText>(R.id.etEmail).setText(arg("email"))
        login.findViewById<EditText>(R.id.etPassword).setText(arg("password"))
        println("[usuario] pulsa Iniciar sesión")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        waitUntil { login.findViewById<Button>(R.id.btnLogin).isEnabled }
        show(login)
        // A failed login leaves the form open; finishing it plays the user going back, and the
        // result code stays at the activity default of RESULT_CANCELED.
        if (!login.isFinishing) {
            println("[usuario] vuelve atrás")
            login.finish()
        }
        shadowOf(share).receiveResult(asked.intent, shadowOf(login).resultCode, null)
        return shadowOf(login).resultCode == Activity.RESULT_OK
    }

    private fun show(activity: Activity) {
        if (activity is ShareActivity) {
            println("[app] URL: ${activity.text(R.id.etUrl)}  |  Título: ${activity.text(R.id.etTitle)}" +
                "  |  Estado: ${activity.text(R.id.metaStatus)}")
            activity.findViewById<EditText>(R.id.etUrl).error?.let { println("[app] error en URL: $it") }
        }
        // Compared by identity, because two toasts may carry the same text.
        ShadowToast.getLatestToast()?.takeIf { it !== lastToast }?.let {
            lastToast = it
            println("[app] toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        if (activity.isFinishing) println("[app] ${activity.javaClass.simpleName} cerrada")
    }
}
