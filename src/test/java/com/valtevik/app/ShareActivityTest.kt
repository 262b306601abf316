package com.valtevik.app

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
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun share(text: String): ShareActivity = Robolectric.buildActivity(
    ShareActivity::class.java,
    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
).setup().get()

fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val page = server.url("/pagina").toString()

    @After
    fun tearDown() = server.shutdown()

    private fun loggedIn() {
        PrefsManager.setServer(app, server.url("/").toString())
        PrefsManager.setToken(app, "tok")
    }

    @Test
    fun sharedLinkIsShownWithTitleAndSaved() {
        loggedIn()
        server.enqueue(MockResponse().setBody("<html><title>Receta de pan</title></html>"))
        server.enqueue(MockResponse().setResponseCode(201).setBody("""{"id":"7"}"""))
        val activity = share("Mira esto: $page")
        waitUntil { activity.findViewById<Button>(R.id.btnSave).isEnabled }
        assertEquals(page, activity.text(R.id.etUrl))
        assertEquals("Receta de pan", activity.text(R.id.etTitle))
        assertEquals("✓ Título encontrado  ·  sin imagen", activity.text(R.id.metaStatus))

        activity.findViewById<EditText>(R.id.etNotes).setText("para el domingo")
        activity.findViewById<Button>(R.id.btnSave).performClick()
        waitUntil { activity.isFinishing }
        server.takeRequest()
        val save = server.takeRequest()
        assertEquals("/api/clips", save.path)
        assertEquals("Bearer tok", save.getHeader("Authorization"))
        val clip = JSONObject(save.body.readUtf8())
        assertEquals(listOf(page, "Receta de pan", "para el domingo"), listOf("url", "title", "notes").map(clip::getString))
        assertEquals("✓ Guardado en Valtevik", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutTokenLoginIsStartedAndThenTheForm() {
        server.enqueue(MockResponse().setBody("""{"access_token":"nuevo"}"""))
        val activity = share(page)
        val login = shadowOf(activity).nextStartedActivityForResult
        val loginActivity = Robolectric.buildActivity(LoginActivity::class.java, login.intent).setup().get()
        loginActivity.findViewById<EditText>(R.id.etServer).setText(server.url("/").toString())
        loginActivity.findViewById<EditText>(R.id.etEmail).setText("ana@example.com")
        loginActivity.findViewById<EditText>(R.id.etPassword).setText("secreto")
        loginActivity.findViewById<Button>(R.id.btnLogin).performClick()
        waitUntil { loginActivity.isFinishing }
        assertEquals("""{"email":"ana@example.com","password":"secreto"}""", server.takeRequest().body.readUtf8())
        assertEquals("nuevo", PrefsManager.getToken(app))

        shadowOf(activity).receiveResult(login.intent, shadowOf(loginActivity).resultCode, null)
        assertEquals(page, activity.text(R.id.etUrl))
    }

    @Test
    fun sharedTextWithoutLinkAndCancelClose() {
        assertTrue(share("solo texto, sin enlace").isFinishing)
        assertEquals("No se recibió ningún enlace", ShadowToast.getTextOfLatestToast())

        loggedIn()
        val activity = share(page)
        activity.findViewById<Button>(R.id.btnCancel).performClick()
        assertTrue(activity.isFinishing)
    }
}
