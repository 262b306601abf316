/*
 * Provides blocking calls to the app's own server (login, saving a clip, uploading a screenshot
 * for a clip) and scrapes other sites to build link previews. Every request goes through one
 * shared OkHttp client. The server address and bearer token are read from PrefsManager on each
 * call. login only returns the token, so it must be persisted elsewhere before saveClip or
 * uploadScreenshot can authenticate, and uploadScreenshot needs a clip id such as the one saveClip
 * returns. Because execute() blocks, these calls must run off the Android main thread, and most
 * network failures come back as result values rather than exceptions.
 */
package com.valtevik.app

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.TimeUnit

object ValtevikApi {

    /**
     * The same 15-second connect and read limits and redirect following apply to the app's server
     * and to scraped pages alike; fetchMapsMeta depends on redirect following to see the expanded
     * Maps URL.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    private val JSON = "application/json".toMediaType()

    data class SaveResult(val ok: Boolean, val clipId: String?, val error: String?, val isAuthError: Boolean = false)
    data class LoginResult(val token: String?, val error: String?)
    data class PageMeta(val title: String?, val imageUrl: String?)

    fun login(context: Context, email: String, password: String): LoginResult {
        val server = PrefsManager.getServer(context)
        val body = JSONObject().put("email", email).put("password", password)
            .toString().toRequestBody(JSON)
        return try {
            val req = Request.Builder().url("$server/api/auth/login").post(body).build()
            val res = client.newCall(req).execute()
            // A null body, a non-JSON body or a 2xx reply without access_token all throw here and
            // become an error holding the exception message, which may itself be null. On failure
            // the server's detail is used, or "Error <code>" when that key is absent, e.g. a 500
            // with body {} gives "Error 500".
            val json = JSONObject(res.body!!.string())
            if (res.isSuccessful) LoginResult(json.getString("access_token"), null)
            else LoginResult(null, json.optString("detail", "Error ${res.code}"))
        } catch (e: Exception) {
            LoginResult(null, e.message)
        }
    }

    fun saveClip(context: Context, url: String, title: String, notes: String, imageUrl: String? = null): SaveResult {
        val server = PrefsManager.getServer(context)
        // Without a stored token this fails before any request is made, and isAuthError stays
        // false.
        val token  = PrefsManager.getToken(context) ?: return SaveResult(false, null, "No autenticado")

        // A blank title is replaced by the URL itself.
        val bodyJson = JSONObject()
            .put("url", url)
            .put("title", title.ifBlank { url })
            .put("notes", notes)
        // When imageUrl is null the key is omitted rather than sent as JSON null.
        if (imageUrl != null) bodyJson.put("image_url", imageUrl)
        val body = bodyJson.toString().toRequestBody(JSON)

        return try {
            val req = Request.Builder()
                .url("$server/api/clips")
                .post(body)
                .header("Authorization", "Bearer $token")
                .build()
            val res = client.newCall(req).execute()
            val resBody = res.body!!.string()
            if (res.isSuccessful) {
                // A 2xx reply counts as saved even if the body lacks an id or isn't JSON; clipId
                // is then null.
                val clipId = runCatching { JSONObject(resBody).getString("id") }.getOrNull()
                SaveResult(true, clipId, null)
            } else {
                val detail = runCatching { JSONObject(resBody).optString("detail") }.getOrNull()
                // The "Error <code>" text is used only when the body can't be parsed as JSON;
                // isAuthError is true only for status 401, so callers can tell that case apart
                // from other failures.
                SaveResult(false, null, detail ?: "Error ${res.code}", isAuthError = res.code == 401)
            }
        } catch (e: Exception) {
            SaveResult(false, null, e.message)
        }
    }

    /**
     * Fetches a title and preview image for a web page.
     * For YouTube URLs uses the oEmbed API + YouTube thumbnail CDN directly;
     * Google Maps URLs are resolved separately.
     */
    fun fetchPageMeta(url: String): PageMeta {
        val youtubeId = extractYoutubeId(url)
        if (youtubeId != null) return fetchYoutubeMeta(youtubeId)

        if (isGoogleMapsUrl(url)) return fetchMapsMeta(url)

        // Each field walks its own chain: Open Graph, then Twitter card, then the page's title
        // element or first usable img. A failed fetch yields nulls for both, while a page missing
        // some tags leaves only that field null.
        return try {
            val html = fetchHtml(url)
            val title = extractMetaContent(html, "og:title")
                        ?: extractMetaContent(html, "twitter:title")
                        ?: extractTag(html, "title")
            val imageUrl = extractMetaContent(html, "og:image")
                        ?: extractMetaContent(html, "twitter:image")
                        ?: extractFirstImage(html, url)
            PageMeta(title, imageUrl)
        } catch (e: Exception) {
            PageMeta(null, null)
        }
    }

    private fun isGoogleMapsUrl(url: String): Boolean =
        url.contains("maps.google.com") ||
        url.contains("google.com/maps") ||
        url.contains("goo.gl/maps") ||
        url.contains("maps.app.goo.gl")

    /**
     * Resolves a shortened Google Maps URL (maps.app.goo.gl / goo.gl/maps) by
     * following the redirect, then extracts:
     *   - Place name from /maps/place/<name>/
     *   - Coordinates from @lat,lng or ?q=lat,lng for a static map thumbnail
     */
    private fun fetchMapsMeta(originalUrl: String): PageMeta {
        return try {
            // OkHttp follows redirects automatically; the final URL holds the resolved path
            val req = Request.Builder()
                .url(originalUrl)
                .header("User-Agent", "Mozilla/5.0 (compatible; Valtevik/1.0)")
                .build()
            val res = client.newCall(req).execute()
            // res.request is the last request after redirects, so a short link yields its expanded
            // URL. For example, .../maps/place/Plaza+San+Mart%C3%ADn/@-34.5956,-58.3750,17z gives
            // the place "Plaza San Martín" and the coordinates -34.5956,-58.3750. Both numbers
            // must contain a decimal point to match.
            val resolvedUrl = res.request.url.toString()

            // Place name: /maps/place/+Plaza+San+Martin/
            val placeName = Regex("/maps/place/([^/@?]+)")
                .find(resolvedUrl)?.groupValues?.get(1)
                ?.replace("+", " ")
                ?.let { URLDecoder.decode(it, "UTF-8") }

            // Coordinates from @lat,lng
            var coords: Pair<String, String>? = Regex("@(-?\\d+\\.\\d+),(-?\\d+\\.\\d+)")
                .find(resolvedUrl)?.let { it.groupValues[1] to it.groupValues[2] }

            // Fallback: coordinates from ?q=lat,lng
            if (coords == null) {
                // This runs only when no @lat,lng was found, e.g. ?q=-34.60,-58.38; with neither
                // form present imageUrl stays null.
                coords = Regex("[?&]q=(-?\\d+\\.\\d+),(-?\\d+\\.\\d+)")
                    .find(resolvedUrl)?.let { it.groupValues[1] to it.groupValues[2] }
            }

            // With no place segment the title is the fixed label "Mapa", the same value returned
            // when the fetch or URL decoding throws.
            val title = placeName?.replace("+", " ") ?: "Mapa"

            // Static map thumbnail from OpenStreetMap
            val imageUrl = coords?.let { (lat, lng) ->
                "https://staticmap.openstreetmap.de/staticmap.php" +
                "?center=$lat,$lng&zoom=15&size=600x400&markers=$lat,$lng,red-pushpin"
            }

            PageMeta(title, imageUrl)
        } catch (e: Exception) {
            PageMeta(title = "Mapa", imageUrl = null)
        }
    }

    private fun fetchYoutubeMeta(videoId: String): PageMeta {
        return try {
            // videoId is always 11 characters from [A-Za-z0-9_-], so it is inserted unescaped. A
            // failed oEmbed call or non-JSON reply reaches the catch, which still returns the
            // hqdefault thumbnail but no title.
            val oEmbedUrl = "https://www.youtube.com/oembed?url=https://www.youtube.com/watch?v=$videoId&format=json"
            val req = Request.Builder()
                .url(oEmbedUrl)
                .header("User-Agent", "Mozilla/5.0 (compatible; Valtevik/1.0)")
                .build()
            val res = client.newCall(req).execute()
            val json = JSONObject(res.body!!.string())
            val title = json.optString("title").ifBlank { null }

            // Prefer maxresdefault; fall back to hqdefault
            val thumbHigh = "https://img.youtube.com/vi/$videoId/maxresdefault.jpg"
            val thumbFallback = "https://img.youtube.com/vi/$videoId/hqdefault.jpg"
            // This costs one extra HEAD request per YouTube link; the hqdefault URL is used
            // without its own check.
            val imageUrl = if (imageExists(thumbHigh)) thumbHigh else thumbFallback

            PageMeta(title, imageUrl)
        } catch (e: Exception) {
            PageMeta(null, "https://img.youtube.com/vi/$videoId/hqdefault.jpg")
        }
    }

    /**
     * HEAD fetches headers only. Any exception counts as missing, which sends fetchYoutubeMeta to
     * hqdefault; e.g. a 200 with Content-Length 1200 is true, but with 1000 it is false.
     */
    private fun imageExists(url: String): Boolean {
        return try {
            val req = Request.Builder().url(url).head().build()
            val res = client.newCall(req).execute()
            // Responses of 1000 bytes or less (or without Content-Length) count as missing
            res.isSuccessful &&
                (res.header("Content-Length")?.toLongOrNull() ?: 1L) > 1000L
        } catch (e: Exception) {
            false
        }
    }

    /** Downloads [imageUrl] bytes and uploads them as the screenshot for [clipId].
     *  Errors are swallowed. */
    fun uploadScreenshot(context: Context, clipId: String, imageUrl: String) {
        val server = PrefsManager.getServer(context)
        // With no token nothing is downloaded or sent.
        val token  = PrefsManager.getToken(context) ?: return
        try {
            val imgReq  = Request.Builder().url(imageUrl).build()
            val imgRes  = client.newCall(imgReq).execute()
            val imgBody = imgRes.body ?: return
            // The download's content type is forwarded, though the part's filename is always
            // screenshot.jpg.
            val mimeType = imgBody.contentType()?.toString() ?: "image/jpeg"
            val imgBytes = imgBody.bytes()
            // An empty body ends the method without contacting the server.
            if (imgBytes.isEmpty()) return

            val filePart = MultipartBody.Part.createFormData(
                "file", "screenshot.jpg",
                imgBytes.toRequestBody(mimeType.toMediaType())
            )
            val uploadReq = Request.Builder()
                .url("$server/api/clips/$clipId/screenshot")
                .post(MultipartBody.Builder().setType(MultipartBody.FORM).addPart(filePart).build())
                .header("Authorization", "Bearer $token")
                .build()
            client.newCall(uploadReq).execute()
        } catch (e: Exception) {
            // screenshot upload is best-effort
        }
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private fun extractYoutubeId(url: String): String? {
        val patterns = listOf(
            Regex("youtu\\.be/([A-Za-z0-9_-]{11})"),
            Regex("youtube\\.com/watch\\?.*v=([A-Za-z0-9_-]{11})"),
            Regex("youtube\\.com/shorts/([A-Za-z0-9_-]{11})"),
            Regex("youtube\\.com/embed/([A-Za-z0-9_-]{11})")
        )
        return patterns.firstNotNullOfOrNull { it.find(url)?.groupValues?.get(1) }
    }

    private fun fetchHtml(url: String): String {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (compatible; Valtevik/1.0)")
            .build()
        val res = client.newCall(req).execute()
        // Only read first 64 KB
        val source = res.body?.source() ?: return ""
        // request() buffers up to 65536 bytes or until the body ends, so a 10 KB page is read
        // whole and a 200 KB page only to 64 KB. Bytes are decoded with the platform default
        // charset, and non-2xx pages are parsed like any other.
        source.request(65536)
        val buffer = source.buffer
        return String(buffer.readByteArray(minOf(buffer.size, 65536L)))
    }

    private fun fetchOgTag(url: String, property: String): String? =
        extractMetaContent(fetchHtml(url), property)

    private fun extractMetaContent(html: String, property: String): String? {
        // Match both <meta property="og:title" content="..."> and reverse order
        val re = Regex(
            """<meta[^>]+>""",
            RegexOption.IGNORE_CASE
        )
        // Scans every meta tag and returns the content of the first one whose property or name
        // exactly equals the key, ignoring case; e.g. <meta content="Hola" name="twitter:title">
        // gives Hola for twitter:title.
        return re.findAll(html).firstNotNullOfOrNull { match ->
            val tag = match.value
            if (!Regex("""(?:property|name)=["']${Regex.escape(property)}["']""", RegexOption.IGNORE_CASE)
                    .containsMatchIn(tag)) return@firstNotNullOfOrNull null
            // The backreference ends the value at the same kind of quote it began with, so
            // content="It's here" keeps the apostrophe. An empty content="" fails the one-or-more
            // match and the search moves to the next tag. Entities such as &amp; are returned
            // undecoded.
            Regex("""content=(["'])((?:(?!\1)[\s\S])+)\1""", RegexOption.IGNORE_CASE)
                .find(tag)?.groupValues?.get(2)
        }
    }

    private fun extractTag(html: String, tag: String): String? {
        // Takes the first matching element whose text contains no '<', trimmed, with entities left
        // undecoded.
        val re = Regex("""<$tag[^>]*>([^<]+)</$tag>""", RegexOption.IGNORE_CASE)
        return re.find(html)?.groupValues?.get(1)?.trim()
    }

    private fun extractFirstImage(html: String, pageUrl: String): String? {
        val re = Regex("""<img[^>]+src=(["'])((?:(?!\1)[\s\S])+)\1""", RegexOption.IGNORE_CASE)
        // Only the first src that is non-blank, not a data: URI and contains .jpg, .jpeg, .png or
        // .webp anywhere (ignoring case, query included) is used.
        val src = re.findAll(html)
            .map { it.groupValues[2] }
            .firstOrNull { src ->
                src.isNotBlank() &&
                !src.startsWith("data:") &&
                (src.contains(".jpg", true) || src.contains(".jpeg", true) ||
                 src.contains(".png", true) || src.contains(".webp", true))
            } ?: return null
        return when {
            src.startsWith("http") -> src
            else -> runCatching { URL(URL(pageUrl), src).toString() }.getOrNull()
        }
    }
}
