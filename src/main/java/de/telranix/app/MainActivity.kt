/*
 * Shows the portal page SEITE in a single WebView, with JavaScript and DOM storage on. Links to
 * host HOST load in the WebView, and any other link goes out as an ACTION_VIEW intent. After each
 * finished page load, the current portal cookie may be sent to /api/app.php to register the
 * device. A 200 reply with a token is stored through Konto, the Abfrage job is scheduled and the
 * menu is rebuilt. The options menu is rebuilt from Konto on each prepare. Its items load portal
 * paths, fetch an NSM token first, or sign out.
 */
package de.telranix.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import kotlin.concurrent.thread

/**
 * Startbildschirm: zeigt das Portal, meldet das Gerät nach der Web-Anmeldung an und führt das Menü.
 */
class MainActivity : Activity() {
    /**
     * Set in onCreate and read by the menu handlers and the tests, so touching it before onCreate
     * throws.
     */
    lateinit var web: WebView

    override fun onCreate(zustand: Bundle?) {
        super.onCreate(zustand)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            // Fremde Links öffnet der Browser.
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                if (r.url.host == HOST) return false
                startActivity(Intent(Intent.ACTION_VIEW, r.url))
                return true
            }

            // Runs after every page, so geraetAnmelden relies on its own checks to do nothing once
            // a token exists or the cookie was already tried.
            override fun onPageFinished(v: WebView, url: String?) = geraetAnmelden()
        }
        setContentView(web)
        // Ziel aus einer Mitteilung: nur ein Pfad auf SEITE.
        val ziel = intent.getStringExtra("ziel").orEmpty()
        web.loadUrl(if (ziel.startsWith("/")) SEITE + ziel else SEITE)
        // Without a stored token the job is scheduled later, in geraetAnmelden, after a successful
        // registration.
        if (Konto.token(this) != null) Abfrage.planen(this)
        // POST_NOTIFICATIONS is a runtime permission only from API 33 on, so older devices skip
        // the request.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    /** Nach einer Web-Anmeldung: das Gerät mit dem neuen Sitzungs-Cookie einmal anmelden. */
    private fun geraetAnmelden() {
        // With no cookie for SEITE there is no web session yet, so there is nothing to register.
        val cookie = CookieManager.getInstance().getCookie(SEITE) ?: return
        if (Konto.token(this) != null || cookie == Konto.frischBenutzt(this)) return
        // The cookie is recorded before the request starts, so a page load during the request
        // returns early at the check above. A failed request is not retried with the same cookie.
        Konto.frischBenutzt(this, cookie)
        thread {
            val a = Konto.rufe("/api/app.php", cookie = cookie,
                koerper = Konto.geraet(this).put("aktion", "anmelden"))
            // A reply without JSON or without a token gives "", and the registration ends
            // silently.
            val token = a.json?.optString("token").orEmpty()
            if (a.code != 200 || token.isEmpty()) return@thread
            // Cookies, stored account data and the menu are updated on the UI thread.
            runOnUiThread {
                a.cookies.forEach { CookieManager.getInstance().setCookie(SEITE, it) }
                Konto.merken(this, token, a.json?.optJSONArray("seiten"),
                    a.json?.optJSONArray("communities"))
                Abfrage.planen(this)
                // Makes onPrepareOptionsMenu run again, so the new pages, communities and
                // "Abmelden" appear.
                invalidateOptionsMenu()
            }
        }
    }

    // Das Menü entsteht jedes Mal neu aus dem gespeicherten Konto.
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Without clearing, each rebuild would append duplicates. Items come in this order: pages,
        // then communities, then "Abmelden".
        menu.clear()
        for (s in Konto.seiten(this))
            menu.add(s.name).setOnMenuItemClickListener { seiteOeffnen(s); true }
        for (g in Konto.communities(this))
            menu.add(g.name).setOnMenuItemClickListener {
                // A community id "nordlicht" opens "$SEITE/community/nordlicht/".
                web.loadUrl("$SEITE/community/${g.id}/"); true
            }
        if (Konto.token(this) != null)
            menu.add("Abmelden").setOnMenuItemClickListener { abmelden(); true }
        return true
    }

    private fun seiteOeffnen(s: Konto.Seite) {
        // Pages without the nsm flag load SEITE + pfad directly. The others need a network call
        // first, which runs off the UI thread.
        if (!s.nsm) return web.loadUrl(SEITE + s.pfad)
        thread {
            val nsm = Konto.nsmAnmelden(this)
            // A null result shows a toast and leaves the current page as it is.
            runOnUiThread {
                // Das NSM-Token steht nur im Fragment und geht so an keinen Server.
                if (nsm != null) web.loadUrl(SEITE + s.pfad + "#" + Uri.encode(nsm.toString()))
                else Toast.makeText(this, "NSM-Anmeldung fehlgeschlagen", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun abmelden() {
        // Konto is cleared first. Then the cookies are removed, so the next finished page finds no
        // session cookie and registers nothing.
        Konto.abmelden(this)
        CookieManager.getInstance().removeAllCookies(null)
        web.loadUrl(SEITE)
        // Rebuilds the menu without the stored pages, communities or "Abmelden".
        invalidateOptionsMenu()
    }
}
