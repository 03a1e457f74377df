/*
 * Runs the app under Robolectric against the local Dienste server and checks place search, the
 * location permission flow, what the widget shows and how the update worker behaves. Each test
 * gets a fresh Dienste from start(), which stopp() closes. The widget's output is read back from
 * WidgetHost's list of RemoteViews. Because results arrive on other threads, tests wait with
 * warte, which keeps idling the main looper until a condition holds. ort drives MainActivity's
 * search, arbeit runs UpdateWorker.doWork directly, and standort grants coarse location and sets a
 * last-known fix.
 */
package cc.mivefen.widget

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import dienste.Dienste
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAppWidgetManager

/** The widget host: keeps what the app hands to it, since Robolectric's own shadow drops it. */
@Implements(AppWidgetManager::class)
class WidgetHost : ShadowAppWidgetManager() {
    /**
     * Every RemoteViews pushed, in order; a concurrent list because the worker's thread adds while
     * the test thread reads.
     */
    val gezeigt = CopyOnWriteArrayList<RemoteViews>()

    @Implementation
    fun updateAppWidget(provider: ComponentName, views: RemoteViews) {
        // The provider is ignored, so updates from any provider land in this one list.
        gezeigt.add(views)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WidgetHost::class])
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built on the same application, so tests read what the activity and worker stored.
     */
    private val e = Einstellungen(app)
    private lateinit var dienste: Dienste

    /**
     * Looked up on each access through Shadow.extract rather than cached.
     */
    private val gezeigt get() = Shadow.extract<WidgetHost>(AppWidgetManager.getInstance(app)).gezeigt

    @Before
    fun start() {
        dienste = Dienste()
    }

    @After
    fun stopp() = dienste.close()

    /**
     * Polls every 20 ms for up to 10 seconds, idling the main looper each round so posted work
     * runs; on timeout check throws IllegalStateException.
     */
    private fun warte(bis: () -> Boolean) {
        val ende = System.currentTimeMillis() + 10_000
        while (!bis()) {
            check(System.currentTimeMillis() < ende) { "nicht eingetreten" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Inflates a pushed view into a fresh FrameLayout; by default the latest, and on an empty list
     * the index is -1 and get throws.
     */
    private fun widget(i: Int = gezeigt.size - 1): View = gezeigt[i].apply(app, FrameLayout(app))

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns the status after the click, or "unverändert" if the text did not change; blank input
     * skips the wait.
     */
    private fun ort(q: String): String {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.ortEingabe).setText(q)
        val status = a.findViewById<TextView>(R.id.status)
        val vorher = status.text.toString()
        a.findViewById<Button>(R.id.btnOrt).performClick()
        if (q.isNotBlank()) warte { !status.text.startsWith("Suche") }
        return if (status.text.toString() == vorher) "unverändert" else status.text.toString()
    }

    /**
     * Calls doWork directly under runBlocking, bypassing WorkManager's scheduling and network
     * constraint.
     */
    private fun arbeit() = runBlocking { UpdateWorker(app, WorkerParameters()).doWork() }

    private fun standort(lat: Double, lon: Double) {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        val l = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = 1 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l)
    }

    @Test
    fun festerOrtWirdGespeichertUndSofortGezeigt() {
        assertEquals("Modus: fixer Ort – München", ort("München"))
        assertEquals(false, e.gps)
        assertEquals(48.137, e.lat, 1e-4)
        warte { gezeigt.isNotEmpty() }
        assertEquals("📍 München", widget().text(R.id.ort))
    }

    @Test
    fun ortssucheWeichtAusUndMeldetFehler() {
        assertEquals("unverändert", ort("  "))
        // A host in gestoert answers HTTP 500, so Nominatim fails and the result must come from
        // Open-Meteo geocoding; lower-case "berlin" still matches because Dienste compares names
        // ignoring case.
        dienste.gestoert += "nominatim.openstreetmap.org"
        assertEquals("Modus: fixer Ort – Berlin", ort("berlin"))
        dienste.gestoert.clear()
        // Both services answer but neither has the place, so only the headline and a trailing
        // newline remain.
        assertEquals("Ort nicht gefunden\n", ort("Atlantis"))
        dienste.gestoert += listOf("nominatim.openstreetmap.org", "geocoding-api.open-meteo.com")
        val s = ort("Berlin")
        // With both hosts failing, the status lists each service's error after the headline.
        assertTrue(s, s.startsWith("Ort nicht gefunden\nOSM: ") && "HTTP 500 | Open-Meteo: " in s)
    }

    @Test
    fun standortFreigabe() {
        e.gps = false
        standort(53.551, 9.993)
        shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<Button>(R.id.btnGps).performClick()
        assertEquals(1, shadowOf(a).lastRequestedPermission.requestCode)
        // The permission callback is called directly, first with a denial, then again after really
        // granting the permission.
        a.onRequestPermissionsResult(1, arrayOf(ACCESS_COARSE_LOCATION), intArrayOf(PERMISSION_DENIED))
        assertEquals("Ohne Standortfreigabe bitte Ort eingeben", a.findViewById<TextView>(R.id.status).text.toString())
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        a.onRequestPermissionsResult(1, arrayOf(ACCESS_COARSE_LOCATION), intArrayOf(PERMISSION_GRANTED))
        assertEquals("Modus: aktueller Standort", a.findViewById<TextView>(R.id.status).text.toString())
        assertEquals(true, e.gps)
        assertEquals(53.551, e.lat, 1e-4)
        // After the foreground grant, background location is requested under code 2.
        assertEquals(2, shadowOf(a).lastRequestedPermission.requestCode)
        assertEquals(ACCESS_BACKGROUND_LOCATION, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun widgetZeigtUrteilAusVorhersage() {
        e.gps = false; e.name = "München"; e.lat = 48.137; e.lon = 11.575
        // One widget id; its update arrives asynchronously, hence the wait.
        KurzKurzWidget().onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(1))
        warte { gezeigt.isNotEmpty() }
        val v = widget(0)
        assertEquals("📍 München", v.text(R.id.ort))
        assertEquals("kurz-kurz", v.text(R.id.urteil))
        // 23,5° is the lowest of the three hours shown, and 23.5 ≥ 22 makes einstufung give
        // kurz-kurz.
        assertEquals("gefühlt min. 23,5°", v.text(R.id.gefuehlt))
        assertEquals(listOf("jetzt\n25,0°", "+1h\n26,5°", "+2h\n23,5°"), listOf(R.id.h0, R.id.h1, R.id.h2).map { v.text(it) })
        assertEquals(0xFF5DBB63.toInt(), (v.findViewById<View>(R.id.root).background as ColorDrawable).color)
        val icon = v.findViewById<ImageView>(R.id.icon).drawable
        assertEquals(R.drawable.ic_kurz_kurz, shadowOf(icon).createdFromResId)
    }

    @Test
    fun arbeitImGpsModusOhneOrtUndBeiFehler() {
        // Dienste resolves these coordinates to its nearest table place, Hamburg.
        standort(53.551, 9.993)
        assertEquals(Result.success(), arbeit())
        assertEquals("Hamburg", e.name)
        assertEquals(9.993, e.lon, 1e-4)
        assertEquals("lang-lang", widget().text(R.id.urteil))

        shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION)
        e.gps = false
        dienste.gestoert += "api.open-meteo.com"
        // The forecast host fails, so the worker returns retry and pushes nothing, leaving one
        // view.
        assertEquals(Result.retry(), arbeit())
        assertEquals(1, gezeigt.size)

        // Clearing these preferences removes the stored place, so with GPS off the widget asks for
        // a place.
        app.getSharedPreferences("kurzkurz", 0).edit().clear().commit()
        e.gps = false
        assertEquals(Result.success(), arbeit())
        assertEquals("📍 Ort in der App wählen", widget().text(R.id.ort))
    }

    @Test
    fun regelmaessigeArbeitBleibtEinmalUndEndetMitDemLetztenWidget() {
        val w = KurzKurzWidget()
        w.onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(1))
        warte { gezeigt.size == 2 }
        // The periodic work from onUpdate is still planned, so the test expects no new push within
        // 500 ms; after onDisabled, planen must run again at once and add a third view.
        UpdateWorker.planen(app)
        Thread.sleep(500)
        assertEquals(2, gezeigt.size)
        w.onDisabled(app)
        UpdateWorker.planen(app)
        warte { gezeigt.size == 3 }
    }

    @Test
    fun tippenOeffnetDieApp() {
        UpdateWorker.zeige(app, null, "München")
        // Clicking the root must start MainActivity.
        widget().findViewById<View>(R.id.root).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
