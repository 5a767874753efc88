/*
 * Tests the Abfrage job and its news check against the portal, reached through Konto.rufe and the
 * shared helpers angemeldet and portal. The first test checks that scheduling does not replace a
 * pending job and that beenden cancels it. The second checks that news wait until notifications
 * are enabled and then become a notification that opens MainActivity at a path. The third checks
 * that a device dropped by the portal loses its stored account data, notifications and job. The
 * fourth checks when an app update is announced.
 */
package de.telranix.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AbfrageTest {
    private val c = RuntimeEnvironment.getApplication()
    private val planer = c.getSystemService(JobScheduler::class.java)
    private val nm = c.getSystemService(NotificationManager::class.java)

    /**
     * Reads a notification extra as a String, or null when the extra is missing.
     */
    private fun Notification.text(feld: String) = extras.getCharSequence(feld)?.toString()

    @Test
    fun planenPlantEinmalUndBeendenNimmtHeraus() {
        Abfrage.planen(c)
        val job = planer.getPendingJob(1)!!
        // 15 * 60_000 = 900000 ms, which is the 15-minute minimum period JobScheduler allows.
        assertEquals(15 * 60_000L, job.intervalMillis)
        assertTrue(job.isPersisted)
        // Replaces job 1 with a one-shot job as a marker. If planen rescheduled, job 1 would turn
        // periodic again.
        planer.schedule(JobInfo.Builder(1, job.service).setMinimumLatency(1).build())
        Abfrage.planen(c)
        assertFalse(planer.getPendingJob(1)!!.isPeriodic)
        Abfrage.beenden(c)
        assertNull(planer.getPendingJob(1))
    }

    @Test
    fun neuesWirdMitteilungWennErlaubt() {
        val a = angemeldet("anna")
        shadowOf(c).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        portal("/portal/meldung?konto=anna", JSONObject().put("id", 7).put("titel", "Turnier")
            .put("text", "Heute um 20 Uhr").put("community", "Nordlicht").put("ziel", "/turnier/7/"))
        // Empties the stored lists, so the asserts below show that nachsehen refills them from the
        // portal reply even when nothing is shown.
        Konto.merken(a, seiten = JSONArray(), communities = JSONArray())
        shadowOf(nm).setNotificationsEnabled(false)
        Abfrage.nachsehen(a)
        // Notifications are disabled, so nothing is posted.
        assertEquals(0, shadowOf(nm).size())
        assertEquals(listOf("/tausch/", "/ranglisten/"), Konto.seiten(a).map { it.pfad })
        assertEquals(listOf("nordlicht", "eisen-kreis"), Konto.communities(a).map { it.id })

        // The news stayed queued and comes once notifications are on.
        shadowOf(nm).setNotificationsEnabled(true)
        Abfrage.nachsehen(a)
        // The notification id is the news id, 7.
        val n = shadowOf(nm).getNotification(7)
        assertEquals("Turnier", n.text(Notification.EXTRA_TITLE))
        assertEquals("Heute um 20 Uhr", n.text(Notification.EXTRA_TEXT))
        assertEquals("Nordlicht", n.text(Notification.EXTRA_SUB_TEXT))
        val ziel = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, ziel.component!!.className)
        assertEquals("/turnier/7/", ziel.getStringExtra("ziel"))
    }

    @Test
    fun abgelehntesGeraetWirdVergessen() {
        val a = angemeldet("bert")
        // A notification already showing, which must be gone once the device is dropped.
        nm.notify(3, Notification.Builder(c, "neues").build())
        portal("/portal/entfernen?token=${Konto.token(a)}")
        Abfrage.nachsehen(a)
        assertNull(Konto.token(a))
        // Pages, communities and notifications must all be empty, so their sizes add up to 0.
        assertEquals(0, Konto.seiten(a).size + Konto.communities(a).size + shadowOf(nm).size())
        assertNull(planer.getPendingJob(1))
        // Without a token, a run only cancels the job.
        Abfrage.planen(c)
        // Runs with the application context, not the activity.
        Abfrage.nachsehen(c)
        assertNull(planer.getPendingJob(1))
    }

    @Test
    fun neueAppGibtEinenHinweis() {
        val a = angemeldet("carla")
        shadowOf(c).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Publishes a build, clears all notifications, runs one check and returns how many
        // notifications were posted.
        fun mitteilungen(code: Int, datei: String): Int {
            portal("/portal/app", JSONObject().put("code", code).put("version", "1.0.$code")
                .put("datei", datei))
            nm.cancelAll()
            Abfrage.nachsehen(a)
            return shadowOf(nm).size()
        }
        // Build code 5 is announced once, and the notification opens a download address built from
        // datei.
        assertEquals(1, mitteilungen(5, "partner-1.0.5.apk"))
        val laden = shadowOf(shadowOf(nm).allNotifications[0].contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, laden.action)
        assertEquals("https://partner-portal.example/app/partner-1.0.5.apk", laden.dataString)
        // The same code again gives nothing, because it was already reported.
        assertEquals(0, mitteilungen(5, "partner-1.0.5.apk"))
        // Code 6 with the file name "../Partner.apk" is not announced.
        assertEquals(0, mitteilungen(6, "../Partner.apk"))
        Konto.updateGemeldet(a, 0)
        // Even after the reported code is reset to 0, code 4 gives no notification.
        assertEquals(0, mitteilungen(4, "partner-1.0.4.apk"))
    }
}
