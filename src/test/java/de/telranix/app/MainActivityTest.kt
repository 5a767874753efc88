/*
 * Tests MainActivity: the start URL taken from the "ziel" extra, the link routing, one-time device
 * registration, the menu actions including the NSM page and its failure, and sign-out. The shared
 * helpers angemeldet, menue, klick, warte and portal drive the portal and the main looper.
 */
package de.telranix.app

import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val planer = RuntimeEnvironment.getApplication().getSystemService(JobScheduler::class.java)

    /**
     * The last URL that the Robolectric shadow saw loaded into the WebView.
     */
    private fun geladen(a: MainActivity) = shadowOf(a.web).lastLoadedUrl

    /**
     * Every method of this proxy returns the Uri, so only getUrl gives a usable value.
     */
    private fun anfrage(url: String) = Proxy.newProxyInstance(javaClass.classLoader,
        arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest

    @Test
    fun startZeigtZielOderPortal() {
        fun mitZiel(ziel: String) = Robolectric.buildActivity(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
                .putExtra("ziel", ziel)).setup().get()
        assertEquals("$SEITE/turnier/7/", geladen(mitZiel("/turnier/7/")))
        val a = mitZiel("https://anders.example/")
        assertEquals(SEITE, geladen(a))
        assertFalse(a.web.webViewClient.shouldOverrideUrlLoading(a.web, anfrage("$SEITE/forum/")))
        assertTrue(a.web.webViewClient.shouldOverrideUrlLoading(a.web, anfrage("https://anders.example/x")))
        // The link left the WebView as an intent carrying the same URL.
        assertEquals("https://anders.example/x", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun webAnmeldungMeldetGeraetEinmalAn() {
        val a = angemeldet("emil")
        // A successful registration scheduled job 1.
        assertNotNull(planer.getPendingJob(1))
        assertEquals(listOf("Tauschbörse", "Ranglisten", "Nordlicht", "Eisenkreis", "Abmelden"),
            menue(a).let { m -> (0 until m.size()).map { m.getItem(it).title } })
        // A session already used does not register again after the device was forgotten.
        Konto.vergessen(a)
        // Fires a page load with the same session cookie after the token was dropped. The sleep
        // and idle give a possible background registration time to finish and post back.
        a.web.webViewClient.onPageFinished(a.web, SEITE)
        Thread.sleep(1000)
        shadowOf(a.mainLooper).idle()
        assertNull(Konto.token(a))
    }

    @Test
    fun menueOeffnetSeitenUndCommunities() {
        val a = angemeldet("fritz")
        klick(a, "Ranglisten")
        assertEquals("$SEITE/ranglisten/", geladen(a))
        klick(a, "Nordlicht")
        assertEquals("$SEITE/community/nordlicht/", geladen(a))
        klick(a, "Tauschbörse")
        // Tauschbörse is the nsm page, so the URL changes only after the background call.
        warte { geladen(a).startsWith("$SEITE/tausch/#") }
        val nsm = JSONObject(Uri.decode(geladen(a).substringAfter("#")))
        assertEquals("fritz", nsm.getJSONObject("konto").getString("name"))
        // The token is checked to have three dot-separated parts.
        assertEquals(3, nsm.getString("token").split(".").size)
        // A failed NSM sign-in opens nothing and says so.
        portal("/portal/entfernen?token=${Konto.token(a)}")
        // Loads a known page first, so the last assert shows that the failed NSM sign-in loaded
        // nothing.
        klick(a, "Ranglisten")
        klick(a, "Tauschbörse")
        warte { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("$SEITE/ranglisten/", geladen(a))
    }

    @Test
    fun abmeldenLoeschtAllesUndSagtEsDemPortal() {
        val a = angemeldet("greta")
        val token = Konto.token(a)
        klick(a, "Abmelden")
        assertNull(Konto.token(a))
        assertNull(planer.getPendingJob(1))
        assertNull(CookieManager.getInstance().getCookie(SEITE))
        assertEquals(SEITE, geladen(a))
        // Polls until the portal refuses the old token with 403.
        warte { Konto.rufe("/api/app.php?aktion=neues&meldungen=0", token).code == 403 }
    }
}
