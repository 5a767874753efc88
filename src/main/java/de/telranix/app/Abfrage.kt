package de.telranix.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread

/**
 * Fragt regelmäßig neue Meldungen und App-Updates ab und zeigt sie als Mitteilungen.
 */
class Abfrage : JobService() {

    override fun onStartJob(p: JobParameters): Boolean {
        // onStartJob runs on the main thread, so the blocking network call gets its own thread.
        thread {
            // Der Auftrag gilt erst als erledigt, wenn das Nachsehen durch ist.
            try { nachsehen(applicationContext) } finally { jobFinished(p, false) }
        }
        // True means the work goes on after returning; the job counts as running until
        // jobFinished.
        return true
    }
    /**
     * An interrupted run is not retried; the next period starts it again.
     */
    override fun onStopJob(p: JobParameters) = false

    companion object {
        private const val JOB = 1
        private const val KANAL = "neues"
        // Feste Nummer der Update-Mitteilung, damit eine neue die alte ersetzt.
        private const val UPDATE = Int.MAX_VALUE
        // Nur schlichte APK-Dateinamen werden in die Download-Adresse übernommen.
        private val APK = Regex("[a-z0-9.-]+\\.apk")

        /** Plant die regelmäßige Abfrage, sofern sie noch nicht geplant ist. */
        fun planen(c: Context) {
            val planer = c.getSystemService(JobScheduler::class.java)
            // Schon geplant: stehen lassen.
            if (planer.getPendingJob(JOB) != null) return
            // Persisted jobs need the boot-completed permission, and schedule throws without it; a
            // failure is only logged.
            try {
                planer.schedule(
                    JobInfo.Builder(JOB, ComponentName(c, Abfrage::class.java))
                        .setPeriodic(15 * 60_000L) // 15 Minuten
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true)
                        .build()
                )
            } catch (e: RuntimeException) {
                Log.w("PartnerApp", "Abfrage nicht geplant", e)
            }
        }

        /** Nimmt die geplante Abfrage wieder heraus. */
        fun beenden(c: Context) =
            c.getSystemService(JobScheduler::class.java).cancel(JOB)

        /** Holt neue Meldungen und Update-Hinweise vom Server und zeigt sie an. Blockiert. */
        fun nachsehen(c: Context) {
            // Without a token, polling stops until a new schedule.
            val token = Konto.token(c) ?: run { beenden(c); return }
            val darf = NotificationManagerCompat.from(c).areNotificationsEnabled()
            val antwort = Konto.rufe(
                "/api/app.php?aktion=neues&version=${BuildConfig.VERSION_NAME}" +
                    "&meldungen=${if (darf) 1 else 0}", token
            )
            // Während der Anfrage abgemeldet oder das Konto gewechselt: Antwort verwerfen.
            if (Konto.token(c) != token) return
            // A rejected session is forgotten even when the answer has no usable JSON.
            if (Konto.ungueltig(antwort)) { Konto.vergessen(c); return }
            val json = antwort.json ?: return
            if (antwort.code != 200) return

            Konto.merken(
                c,
                seiten = json.optJSONArray("seiten"),
                communities = json.optJSONArray("communities")
            )
            // Jede Meldung wird eine eigene Mitteilung mit eigenem Ziel.
            json.optJSONArray("meldungen")?.let { liste ->
                for (i in 0 until liste.length()) {
                    val m = liste.optJSONObject(i) ?: continue
                    // A missing id gives 0; notifications with equal ids replace each other.
                    zeigen(c, m.optInt("id"), m.optString("titel"), m.optString("text"),
                        m.optString("community"),
                        Intent(c, MainActivity::class.java)
                            .putExtra("ziel", m.optString("ziel")))
                }
            }

            json.optJSONObject("app")?.let { u ->
                val code = u.optInt("code")
                val datei = u.optString("datei")
                if (code <= BuildConfig.VERSION_CODE) return@let
                // Only codes above VERSION_CODE and above the last announced code notify, so repeated
                // answers stay silent.
                if (code <= Konto.updateGemeldet(c)) return@let
                if (!APK.matches(datei)) return@let
                // Nur als gemeldet merken, wenn die Mitteilung wirklich gezeigt wurde.
                if (zeigen(
                    c, UPDATE, "Neue Version der App: ${u.optString("version")}",
                    "Antippen lädt sie im Browser herunter.", "",
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://partner-portal.example/app/$datei"))
                )) Konto.updateGemeldet(c, code)
            }
        }

        /** Zeigt eine Mitteilung; gibt zurück, ob sie gezeigt wurde. */
        private fun zeigen(
            c: Context, id: Int, titel: String, text: String, community: String, ziel: Intent,
        ): Boolean {
            if (!NotificationManagerCompat.from(c).areNotificationsEnabled()) return false
            // From API 33 the runtime permission is needed as well.
            if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                    c, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) return false

            val nm = c.getSystemService(NotificationManager::class.java)
            // An existing channel is left as it is, so settings the user changed stay.
            if (nm.getNotificationChannel(KANAL) == null)
                nm.createNotificationChannel(
                    NotificationChannel(KANAL, "Neues im Partner-Bereich",
                        NotificationManager.IMPORTANCE_DEFAULT)
                )
            // Vom Nutzer abgeschalteter Kanal: nichts zeigen.
            if (nm.getNotificationChannel(KANAL)?.importance ==
                NotificationManager.IMPORTANCE_NONE) return false

            // The notification id doubles as request code, so every notification keeps its own
            // PendingIntent; with one shared code, FLAG_UPDATE_CURRENT would overwrite the "ziel"
            // extra of notifications already shown.
            val antippen = PendingIntent.getActivity(
                c, id, ziel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val note = NotificationCompat.Builder(c, KANAL)
                .setSmallIcon(R.drawable.ic_meldung)
                .setColor(ContextCompat.getColor(c, R.color.glut))
                .setContentTitle(titel)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setSubText(community.ifEmpty { null }) // klein über dem Titel
                .setContentIntent(antippen)
                .setAutoCancel(true)
                .build()

            NotificationManagerCompat.from(c).notify(id, note)
            return true
        }
    }
}
