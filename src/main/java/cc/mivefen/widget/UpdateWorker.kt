/*
 * Refreshes the home-screen weather widget in the background: when automatic location is on, the
 * newest last known fix and its place name are written into the settings, then the weather for the
 * stored coordinates is fetched and drawn. The companion schedules a network-bound 30-minute
 * periodic job and a separate immediate one-off job, each under its own unique name. It also
 * cancels the periodic job, reads the last known location and builds the widget views. Any
 * exception during a run asks WorkManager to retry, so the widget keeps its previous content.
 */
package cc.mivefen.widget

import android.Manifest
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.widget.RemoteViews
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class UpdateWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val e = Einstellungen(applicationContext)
        try {
            // Standort (falls Automatik)
            if (e.gps) {
                // With no permission or no provider fix, the stored coordinates and name stay
                // unchanged.
                letzterStandort(applicationContext)?.let { (lat, lon) ->
                    e.lat = lat; e.lon = lon
                    // A failing name lookup reaches the catch after lat and lon were already
                    // assigned.
                    e.name = Netz.ortsname(lat, lon)
                }
            }
            // Returning success here avoids retry loops while no place is set; the widget shows a
            // prompt instead.
            if (!e.hatOrt) {
                zeige(applicationContext, null, "Ort in der App wählen")
                return Result.success()
            }
            val erg = Netz.wetter(e.lat, e.lon)
            zeige(applicationContext, erg, e.name)
            return Result.success()
        } catch (_: Exception) {
            // Retry lets WorkManager run the job again later with its backoff.
            return Result.retry()
        }
    }

    companion object {
        private const val NAME = "kurzkurz-update"

        /** 30-Minuten-Takt, nur bei Netz */
        fun planen(ctx: Context) {
            val c = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build()
            // KEEP leaves an existing schedule untouched, so repeated calls do not restart the
            // 30-minute timer.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<UpdateWorker>(30, TimeUnit.MINUTES)
                    .setConstraints(c).build()
            )
        }

        /** Sofortige einmalige Aktualisierung */
        fun jetzt(ctx: Context) {
            // A separate name keeps this from replacing the periodic job; REPLACE cancels an
            // earlier pending one-off.
            WorkManager.getInstance(ctx)
                .enqueueUniqueWork(
                    "$NAME-jetzt", ExistingWorkPolicy.REPLACE,
                    OneTimeWorkRequestBuilder<UpdateWorker>().build()
                )
        }

        /**
         * Only the periodic job is cancelled, not the one-off "-jetzt" work.
         */
        fun stoppen(ctx: Context) = WorkManager.getInstance(ctx).cancelUniqueWork(NAME)

        /** Letzter bekannter Standort ohne GPS-Fix-Wartezeit. */
        fun letzterStandort(ctx: Context): Pair<Double, Double>? {
            val ok = ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            if (!ok) return null
            val lm = ctx.getSystemService(LocationManager::class.java)
            // Among enabled providers, the fix with the largest timestamp wins; null when none has
            // one.
            return lm.getProviders(true)
                .mapNotNull { provider -> lm.getLastKnownLocation(provider) }
                .maxByOrNull { it.time }
                ?.let { Pair(it.latitude, it.longitude) }
        }

        /** Zeichnet das Widget. */
        fun zeige(ctx: Context, erg: Ergebnis?, ort: String) {
            val v = RemoteViews(ctx.packageName, R.layout.widget)
            v.setTextViewText(R.id.ort, "📍 $ort")
            if (erg != null) {
                v.setInt(R.id.root, "setBackgroundColor", farbe(erg.urteil))
                v.setTextViewText(R.id.urteil, erg.urteil)
                v.setImageViewResource(R.id.icon, icon(erg.urteil))
                v.setTextViewText(R.id.gefuehlt, "gefühlt min. ${fmt(erg.minGefuehlt)}")
                // Slot 0 reads "jetzt" and slot 2 reads "+2h" followed by the felt temperature on
                // a new line.
                val ids = listOf(R.id.h0, R.id.h1, R.id.h2)
                erg.stunden.forEachIndexed { i, s ->
                    v.setTextViewText(ids[i], (if (i == 0) "jetzt" else "+${i}h") + "\n${fmt(s.gefuehlt)}")
                }
            } else {
                v.setTextViewText(R.id.urteil, "–")
            }
            // Tippen öffnet die App
            val tippen = PendingIntent.getActivity(
                ctx, 0, Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            v.setOnClickPendingIntent(R.id.root, tippen)
            // The ComponentName targets every placed instance of KurzKurzWidget with the same
            // views.
            AppWidgetManager.getInstance(ctx).updateAppWidget(ComponentName(ctx, KurzKurzWidget::class.java), v)
        }

    }
}
