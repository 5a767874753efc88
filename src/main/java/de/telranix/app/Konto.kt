/*
 * Keeps the account state in a private SharedPreferences store named "konto" (token, page list,
 * community list, device id, update code, "frisch" value) and runs server calls through rufe,
 * which returns status, parsed JSON and Set-Cookie headers. seiten and communities re-check the
 * stored JSON on every read and drop malformed entries. nsmAnmelden chains two calls: it fetches a
 * one-time code from SEITE with the device token, then exchanges it at NSM_API. abmelden reads the
 * token before vergessen deletes it, because the later server call still needs it.
 */
package de.telranix.app

import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

const val HOST = "spielgilde.example"
const val NSM_API = "https://api.partnerbund.example"
const val SEITE = "https://spielgilde.example"

/** Gespeicherter Kontozustand und Serveraufrufe. */
object Konto {
    class Seite(val name: String, val pfad: String, val nsm: Boolean)
    class Community(val id: String, val name: String)
    /** Eine HTTP-Antwort mit decodiertem JSON und den rohen Set-Cookie-Headern. */
    class Antwort(val code: Int, val json: JSONObject?, val cookies: List<String>)

    /**
     * Whole-string match with leading and trailing slash and one lowercase segment of 1 to 41
     * characters: "/gilde-1/" passes, while "/Gilde/" and "/a/b/" fail.
     */
    private val PFAD = Regex("/[a-z0-9][a-z0-9_-]{0,40}/")
    /**
     * Like PFAD's segment, but without slashes or underscores.
     */
    private val KENNUNG = Regex("[a-z0-9][a-z0-9-]{0,40}")
    /**
     * Four dot-separated parts: 17 digits with a fixed leading prefix, 10 digits, 32 hex and 64
     * hex characters, all lowercase.
     */
    private val NSM_CODE = Regex("7656\\d{13}\\.\\d{10}\\.[0-9a-f]{32}\\.[0-9a-f]{64}")
    /**
     * Checks only the three-segment base64url shape, not the signature.
     */
    private val JWT = Regex("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")

    private fun ablage(c: Context) = c.getSharedPreferences("konto", Context.MODE_PRIVATE)

    fun token(c: Context): String? = ablage(c).getString("token", null)

    /**
     * Any parse failure yields an empty list rather than an exception, and names are cut to 40
     * characters.
     */
    fun seiten(c: Context): List<Seite> = try {
        val arr = JSONArray(ablage(c).getString("seiten", "[]"))
        (0 until arr.length()).mapNotNull {
            val o = arr.optJSONObject(it)
            val name = o?.optString("name")?.trim().orEmpty()
            val pfad = o?.optString("pfad").orEmpty()
            if (name.isEmpty() || !pfad.matches(PFAD)) null
            else Seite(name.take(40), pfad, o?.optBoolean("nsm") ?: false)
        }
    } catch (_: Exception) { emptyList() }

    fun communities(c: Context): List<Community> = try {
        val arr = JSONArray(ablage(c).getString("communities", "[]"))
        (0 until arr.length()).mapNotNull {
            val o = arr.optJSONObject(it)
            val id = o?.optString("id").orEmpty()
            val name = o?.optString("name")?.trim().orEmpty()
            if (name.isEmpty() || !id.matches(KENNUNG)) null else Community(id, name.take(40))
        }
    } catch (_: Exception) { emptyList() }

    /** Holt einen Einmalcode und tauscht ihn ohne App-Token bei NSM_API ein.
     *  Liefert {token, konto} bei Erfolg. */
    fun nsmAnmelden(c: Context): JSONObject? {
        // Without a stored device token, no network call is made.
        val t = token(c) ?: return null
        val code = rufe("/api/app.php", t, koerper = JSONObject().put("aktion", "nsm"),
            zeit = 5000).json?.optString("code").orEmpty()
        // This also covers a failed first call, because a null json gives an empty code, which
        // fails the pattern.
        if (!code.matches(NSM_CODE)) return null
        // No token is passed, so X-Geraet is not sent to the partner host.
        val a = rufe("$NSM_API/api/nsm/spielgilde/tausch", koerper = JSONObject().put("code", code),
            zeit = 10000)
        val tok = a.json?.optString("token").orEmpty()
        val konto = a.json?.optJSONObject("konto")
        return if (a.code == 200 && tok.matches(JWT) && konto != null)
            JSONObject().put("token", tok).put("konto", konto) else null
    }

    fun merken(c: Context, token: String? = null, seiten: JSONArray? = null,
               communities: JSONArray? = null) {
        // Only non-null arguments overwrite, so merken(c, token = t) keeps the stored lists.
        ablage(c).edit().apply {
            if (token != null) putString("token", token)
            if (seiten != null) putString("seiten", seiten.toString())
            if (communities != null) putString("communities", communities.toString())
        }.commit()
    }

    /** Lokale Kontodaten löschen, Abfrage beenden und Meldungen entfernen. */
    fun vergessen(c: Context) {
        // The device id and update code survive, so the device keeps its identity.
        ablage(c).edit().remove("token").remove("seiten").remove("communities").commit()
        Abfrage.beenden(c)
        NotificationManagerCompat.from(c).cancelAll()
    }

    /** Abmeldung: erst lokal vergessen, dann den Server im Hintergrund benachrichtigen. */
    fun abmelden(c: Context) {
        // Without a token, the method returns at once and clears nothing.
        val t = token(c) ?: return
        vergessen(c)
        // "frisch" is removed only on logout, not in vergessen.
        ablage(c).edit().remove("frisch").commit()
        // Fire-and-forget: the response and any failure are ignored.
        thread { rufe("/api/app.php", t, koerper = JSONObject().put("aktion", "abmelden")) }
    }

    /** Dauerhafte Geräte-ID und Gerätebericht. */
    fun geraet(c: Context) = JSONObject().apply {
        val a = ablage(c)
        var id = a.getString("geraet", null)
        if (id == null) { id = UUID.randomUUID().toString(); a.edit().putString("geraet", id).commit() }
        put("geraet", id)
        val hersteller = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        // Avoids doubling the maker: "samsung"/"SM-G991B" becomes "Samsung SM-G991B", while
        // "Google"/"Google Pixel 7" stays "Google Pixel 7".
        put("modell", (if (Build.MODEL.startsWith(Build.MANUFACTURER, ignoreCase = true)) Build.MODEL
            else "$hersteller ${Build.MODEL}").take(60))
        put("android", Build.VERSION.RELEASE.take(20))
        put("version", BuildConfig.VERSION_NAME)
        put("meldungen", NotificationManagerCompat.from(c).areNotificationsEnabled())
    }

    /** Zuletzt gemeldeter Update-Code. */
    fun updateGemeldet(c: Context) = ablage(c).getInt("update", 0)
    /**
     * The getter returns 0 when nothing was stored.
     */
    fun updateGemeldet(c: Context, code: Int) = ablage(c).edit().putInt("update", code).commit()

    fun frischBenutzt(c: Context) = ablage(c).getString("frisch", null)
    fun frischBenutzt(c: Context, wert: String) =
        ablage(c).edit().putString("frisch", wert).commit()

    /**
     * Other 401s count as valid, and a null json never matches the set.
     */
    fun ungueltig(a: Antwort) = (a.code == 401 || a.code == 403) &&
        a.json?.optString("fehler") in setOf("geraet", "kein-zugang")

    /** Ein JSON-Aufruf gegen SEITE oder eine volle https-URL, optional mit Geräte-Token oder Cookie. */
    fun rufe(
        pfad: String,
        token: String? = null,
        cookie: String? = null,
        koerper: JSONObject? = null,
        zeit: Int = 15000,
    ): Antwort = try {
        // A path such as "/api/app.php" is appended to SEITE.
        val url = if (pfad.startsWith("https://")) pfad else "$SEITE$pfad"
        val c = URL(url).openConnection() as HttpURLConnection
        // A 3xx is returned as its own code instead of being followed.
        c.instanceFollowRedirects = false
        c.connectTimeout = zeit
        // The read timeout is 5 s longer than the connect timeout, so 5000 gives 10000.
        c.readTimeout = zeit + 5000
        c.setRequestProperty("Accept", "application/json")
        c.setRequestProperty("User-Agent",
            "SpielgildeApp/${BuildConfig.VERSION_NAME} (Android ${Build.VERSION.RELEASE})")
        if (token != null) c.setRequestProperty("X-Geraet", token)
        if (cookie != null) c.setRequestProperty("Cookie", cookie)
        // A body switches the request to POST; otherwise it stays GET.
        if (koerper != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.setRequestProperty("Origin", SEITE)
            c.outputStream.use { it.write(koerper.toString().toByteArray()) }
        }
        val code = c.responseCode
        // errorStream can be null; orEmpty then gives "", and json becomes null.
        val stream = if (code < 400) c.inputStream else c.errorStream
        val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        // headerFields holds a null key for the status line, hence the null check.
        val cookies = c.headerFields
            .filterKeys { it != null && it.equals("Set-Cookie", ignoreCase = true) }
            .values.flatten()
        c.disconnect()
        Antwort(code, try { JSONObject(body) } catch (_: Exception) { null }, cookies)
    } catch (_: Exception) {
        // Code 0 means no HTTP response was obtained, for example after a connection error or
        // timeout.
        Antwort(0, null, emptyList())
    }
}
