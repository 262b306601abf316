/*
 * Drives ShareActivity and LoginActivity under Robolectric against a MockWebServer that serves
 * both the shared web page and the app's API. Each test queues responses in the order the
 * activities make requests, with the page fetch first and API calls after it. Because the
 * activities work on background threads and post back, each test waits by idling the main looper.
 * The cases are a link filled in and saved, login when no token is stored, a refused login, save
 * errors including a 401 that asks for login again, text without a link, and cancel.
 */
package com.valtevik.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Idles the main looper until [done] holds: the activities post back from `thread {}`. */
fun waitUntil(done: () -> Boolean) {
    // The 20-second deadline makes check throw "timed out", so a request that never returns fails
    // the test instead of hanging it.
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Idling runs whatever worker threads posted through runOnUiThread; the short sleep gives
        // those threads time to finish.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Starts ShareActivity with the ACTION_SEND text/plain intent a share sheet sends; setup() takes
 * it through create, start and resume.
 */
fun share(text: String): ShareActivity = Robolectric.buildActivity(
    ShareActivity::class.java,
    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
).setup().get()

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    // The page lives on the same server as the API, so takeRequest returns the page fetch before
    // any API call.
    private val page = server.url("/pagina").toString()

    @After
    fun tearDown() = server.shutdown()

    private fun loggedIn() {
        // server.url("/") ends in a slash; getServer trims it so paths join as "/api/...".
        PrefsManager.setServer(app, server.url("/").toString())
        PrefsManager.setToken(app, "tok")
    }

    @Test
    fun sharedLinkIsShownWithTitleAndSaved() {
        loggedIn()
        server.enqueue(MockResponse().setBody("<html><title>Receta de pan</title></html>"))
        server.enqueue(MockResponse().setResponseCode(201).setBody("""{"id":"7"}"""))
        val activity = share("Mira esto: $page")
        // Save turning enabled is the sign that loading the page title has finished.
        waitUntil { activity.findViewById<Button>(R.id.btnSave).isEnabled }
        assertEquals(page, activity.text(R.id.etUrl))
        assertEquals("Receta de pan", activity.text(R.id.etTitle))
        assertEquals("✓ Título encontrado  ·  sin imagen", activity.text(R.id.metaStatus))

        activity.findViewById<EditText>(R.id.etNotes).setText("para el domingo")
        activity.findViewById<Button>(R.id.btnSave).performClick()
        waitUntil { activity.isFinishing }
        // Discards the page fetch so the next request taken is the save.
        server.takeRequest()
        val save = server.takeRequest()
        assertEquals("/api/clips", save.path)
        assertEquals("Bearer tok", save.getHeader("Authorization"))
        val clip = JSONObject(save.body.readUtf8())
        assertEquals(listOf(page, "Receta de pan", "para el domingo"), listOf("url", "title", "notes").map(clip::getString))
        assertEquals("✓ Guardado en Valtevik", ShadowToast.getTextOfLatestToast())
    }

    /** Logs in, as the user would, in the LoginActivity that [share] asked for. */
    private fun logIn(share: ShareActivity): LoginActivity {
        // Peeking leaves the started intent queued, and that intent is what LoginActivity is built
        // with.
        val intent = shadowOf(share).peekNextStartedActivityForResult().intent
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        login.findViewById<EditText>(R.id.etServer).setText(server.url("/").toString())
        login.findViewById<EditText>(R.id.etEmail).setText("ana@example.com")
        login.findViewById<EditText>(R.id.etPassword).setText("secreto")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        waitUntil { login.findViewById<Button>(R.id.btnLogin).isEnabled }
        return login
    }

    @Test
    fun withoutTokenLoginIsStartedAndThenTheForm() {
        server.enqueue(MockResponse().setBody("""{"access_token":"nuevo"}"""))
        val activity = share(page)
        val login = logIn(activity)
        val request = server.takeRequest()
        assertEquals("/api/auth/login", request.path)
        assertEquals("""{"email":"ana@example.com","password":"secreto"}""", request.body.readUtf8())
        assertEquals("nuevo", PrefsManager.getToken(app))

        // Hands the login result back to the share screen, as the system would once LoginActivity
        // finishes.
        shadowOf(activity).receiveResult(login.intent, shadowOf(login).resultCode, null)
        assertEquals(page, activity.text(R.id.etUrl))
    }

    @Test
    fun refusedLoginShowsServerDetailAndStoresNoToken() {
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"detail":"Credenciales incorrectas"}"""))
        val login = logIn(share(page))
        assertEquals("Credenciales incorrectas", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)
        // A 401 with a detail field shows that text, keeps the login form open and stores nothing.
        assertNull(PrefsManager.getToken(app))
    }

    @Test
    fun saveErrorPaths() {
        loggedIn()
        server.enqueue(MockResponse().setBody("<title>T</title>"))
        val activity = share(page)
        val save = activity.findViewById<Button>(R.id.btnSave)
        val url = activity.findViewById<EditText>(R.id.etUrl)
        waitUntil { save.isEnabled }
        url.setText(" ")
        save.performClick()
        assertEquals("URL requerida", url.error)
        // Only the page fetch has reached the server: a blank URL is rejected locally with a field
        // error.
        assertEquals(1, server.requestCount)

        url.setText(page)
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"detail":"Disco lleno"}"""))
        save.performClick()
        waitUntil { save.isEnabled }
        assertEquals("Disco lleno", ShadowToast.getTextOfLatestToast())

        // A 401 on save is expected to clear the stored token and start LoginActivity for a
        // result.
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"detail":"Token caducado"}"""))
        save.performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertNull(PrefsManager.getToken(app))
        val login = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component?.className)
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null)
        assertTrue(save.isEnabled)
    }

    @Test
    fun sharedTextWithoutLinkAndCancelClose() {
        // No token is stored here, yet the activity closes at once with a toast, so a missing link
        // is detected before any login is asked for.
        assertTrue(share("solo texto, sin enlace").isFinishing)
        assertEquals("No se recibió ningún enlace", ShadowToast.getTextOfLatestToast())

        loggedIn()
        val activity = share(page)
        activity.findViewById<Button>(R.id.btnCancel).performClick()
        assertTrue(activity.isFinishing)
    }
}
