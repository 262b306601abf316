/*
 * Checks ValtevikApi.fetchPageMeta and uploadScreenshot against a MockWebServer. For ordinary
 * pages it pins which title and image win when several sources exist. For map and video links it
 * checks the derived name and image. For screenshots it checks that nothing is sent without a
 * token, and that with a token the image is downloaded and then posted as a multipart file.
 */
package com.valtevik.app

import com.valtevik.app.ValtevikApi.PageMeta
import com.valtevik.app.ValtevikApi.fetchPageMeta
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ValtevikApiTest {

    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /**
     * Queues the responses and returns the URL for path; the server answers them in order,
     * whatever path is requested.
     */
    private fun serve(vararg responses: MockResponse, path: String) =
        server.url(path).toString().also { responses.forEach(server::enqueue) }

    private fun page(html: String) = serve(MockResponse().setBody(html), path = "/notas/hoy")

    @Test
    fun pageTitleAndImageInOrderOfPreference() {
        // The expected result skips the data: URI and the .gif, accepts the upper-case .PNG, and
        // resolves "img/b.PNG" against "/notas/hoy" to "/notas/img/b.PNG".
        val plain = """<title> Inicio </title><img src="data:x.png"><img src="a.gif"><img src="img/b.PNG">"""
        val twitter = """<meta name="twitter:title" content="TW"><meta name="twitter:image" content="https://i/tw.jpg">"""
        val og = """<meta content="https://i/og.jpg" property="og:image"><meta property="og:title" content="OG">"""
        // Open Graph beats twitter tags, which beat <title> and <img>. The og:image tag puts
        // content before property, so attribute order must not matter.
        assertEquals(PageMeta("OG", "https://i/og.jpg"), fetchPageMeta(page(plain + twitter + og)))
        assertEquals(PageMeta("TW", "https://i/tw.jpg"), fetchPageMeta(page(plain + twitter)))
        assertEquals(PageMeta("Inicio", server.url("/notas/img/b.PNG").toString()), fetchPageMeta(page(plain)))
        // Single quotes inside double-quoted attribute values must be kept intact.
        val quoted = """<meta property="og:title" content="Rock 'n' roll"><img src="https://i/o'b.png">"""
        assertEquals(PageMeta("Rock 'n' roll", "https://i/o'b.png"), fetchPageMeta(page(quoted)))
        // With the server down, the fetch is expected to return two nulls instead of throwing.
        server.shutdown()
        assertEquals(PageMeta(null, null), fetchPageMeta(server.url("/").toString()))
    }

    @Test
    fun mapsLinkGivesPlaceNameAndStaticMap() {
        // Serves a 302 and then an empty page, so the name and map come from the URL reached after
        // the redirect, not from page content.
        fun redirect(to: String, from: String) =
            serve(MockResponse().setResponseCode(302).setHeader("Location", to), MockResponse(), path = from)
        fun map(at: String) = "https://staticmap.openstreetmap.de/staticmap.php" +
            "?center=$at&zoom=15&size=600x400&markers=$at,red-pushpin"

        // The expected name comes from the /place/ segment with "+" as space and "%C3%AD" decoded
        // to "í". The center comes from "@-34.5955,-58.3748", and "17z" is replaced by zoom=15.
        val place = redirect("/maps/place/Plaza+San+Mart%C3%ADn/@-34.5955,-58.3748,17z", "/maps.app.goo.gl/x")
        assertEquals(PageMeta("Plaza San Martín", map("-34.5955,-58.3748")), fetchPageMeta(place))
        // A "q=lat,lng" link with no place segment is expected to give the fixed name "Mapa".
        val query = redirect("/maps?q=40.4168,-3.7038", "/google.com/maps/y")
        assertEquals(PageMeta("Mapa", map("40.4168,-3.7038")), fetchPageMeta(query))
    }

    @Test
    fun youtubeVideoIdFromEveryLinkForm() {
        for (link in listOf("youtu.be/", "www.youtube.com/watch?t=9&v=", "youtube.com/shorts/", "youtube.com/embed/")) {
            // Every link form, including a "v" parameter that follows "t=9", must yield the same
            // 11-character id in the thumbnail URL.
            assertEquals("https://img.youtube.com/vi/Xy_-0123456/hqdefault.jpg", fetchPageMeta("https://${link}Xy_-0123456").imageUrl)
        }
    }

    @Test
    fun screenshotIsDownloadedAndPostedAsFilePartOnlyWithToken() {
        val app = RuntimeEnvironment.getApplication()
        PrefsManager.setServer(app, server.url("/").toString())
        val image = server.url("/foto.png").toString()
        ValtevikApi.uploadScreenshot(app, "42", image)
        // Without a token not even the image download happens.
        assertEquals(0, server.requestCount)

        PrefsManager.setToken(app, "tok")
        server.enqueue(MockResponse().setHeader("Content-Type", "image/png").setBody("PNGDATA"))
        server.enqueue(MockResponse().setResponseCode(201))
        ValtevikApi.uploadScreenshot(app, "42", image)
        // The image is fetched first and uploaded second, to /api/clips/<id>/screenshot.
        assertEquals("/foto.png", server.takeRequest().path)
        val upload = server.takeRequest()
        assertEquals("/api/clips/42/screenshot", upload.path)
        assertEquals("Bearer tok", upload.getHeader("Authorization"))
        val body = upload.body.readUtf8()
        // Passing the body as the message prints it when the assertion fails.
        assertTrue(body, "name=\"file\"" in body && "Content-Type: image/png" in body && "PNGDATA" in body)
    }
}
