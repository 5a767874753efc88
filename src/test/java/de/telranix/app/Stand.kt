package de.telranix.app

import android.os.Looper
import android.webkit.CookieManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem

// Test helpers: the browser's part and the portal's own side, at the stand-in of stubs/.

/** The web sign-in at the portal, as the browser does it, in a freshly started MainActivity. */
fun angemeldet(name: String): MainActivity {
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val cookie = Konto.rufe("/anmelden", koerper = JSONObject().put("name", name)).cookies.single()
    CookieManager.getInstance().setCookie(SEITE, cookie)
    a.web.webViewClient.onPageFinished(a.web, SEITE)
    warte { Konto.token(a) != null }
    return a
}

fun portal(pfad: String, koerper: JSONObject = JSONObject()) =
    assertEquals(200, Konto.rufe(pfad, koerper = koerper).code)

/** Runs the main looper until the condition holds, ten seconds at most. */
fun warte(bis: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (bis()) return
        Thread.sleep(50)
    }
    fail("nicht eingetreten")
}

fun menue(a: MainActivity) = RoboMenu(a).also { a.onPrepareOptionsMenu(it) }

fun klick(a: MainActivity, titel: String) = with(menue(a)) {
    (0 until size()).map { getItem(it) as RoboMenuItem }.single { it.title == titel }.click()
}
