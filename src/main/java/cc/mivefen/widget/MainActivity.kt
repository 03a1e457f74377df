/*
 * Lets the user choose between the device's current location and a fixed place found by a name
 * search, and stores that choice in Einstellungen. The GPS button first asks for coarse location,
 * and the permission callback then continues on the same path. The place search runs Netz.suche on
 * a background thread and posts its result back to the UI thread. Every successful path ends in
 * fertig, which plans the periodic update, starts one update now and refreshes the status text.
 */
package cc.mivefen.widget

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

/** Do-it-yourself-Einrichtung: nur Ort auswählen, sonst nichts zu tun. */
class MainActivity : Activity() {
    /**
     * Lazy, because the Activity cannot serve as a Context while it is being constructed.
     */
    private val e by lazy { Einstellungen(this) }
    private lateinit var status: TextView

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.activity_main)
        status = findViewById(R.id.status)
        zeigeStatus()

        // 1) Ich vertraue meinem aktuellen Standort
        findViewById<Button>(R.id.btnGps).setOnClickListener {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // Request code 1 routes the answer to the first branch of
                // onRequestPermissionsResult.
                requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 1)
            } else gpsUebernehmen()
        }

        // 2) Ich wähle einen festen Ort
        findViewById<Button>(R.id.btnOrt).setOnClickListener {
            val q = findViewById<EditText>(R.id.ortEingabe).text.toString()
            if (q.isBlank()) return@setOnClickListener
            status.text = "Suche „$q“ …"
            Thread {
                var fehler: String? = null
                // Both an exception and a null result leave ort as null, but only an exception
                // fills fehler. A search with no hit therefore shows no detail line.
                val ort = try {
                    Netz.suche(q)
                } catch (ex: Exception) {
                    fehler = ex.message ?: ex.toString()
                    null
                }
                runOnUiThread {
                    if (ort == null) {
                        status.text = "Ort nicht gefunden\n${fehler ?: ""}"
                    } else {
                        e.gps = false
                        e.name = ort.name
                        e.lat = ort.lat
                        e.lon = ort.lon
                        fertig()
                    }
                }
            }.start()
        }
    }

    override fun onRequestPermissionsResult(code: Int, p: Array<out String>, res: IntArray) {
        super.onRequestPermissionsResult(code, p, res)
        if (code == 1 && res.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            gpsUebernehmen()
            // Background location is requested separately with code 2, and the callback does
            // nothing further with it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 2)
            }
        } else if (code == 1) {
            status.text = "Ohne Standortfreigabe bitte Ort eingeben"
        }
    }

    private fun gpsUebernehmen() {
        e.gps = true
        // If no last location is known, the coordinates saved earlier stay in place.
        UpdateWorker.letzterStandort(this)?.let { (lat, lon) -> e.lat = lat; e.lon = lon }
        e.name = "Standort"
        fertig()
    }

    private fun fertig() {
        UpdateWorker.planen(this) // plant die regelmäßige Aktualisierung des Widgets
        UpdateWorker.jetzt(this)  // und sofort einmal
        zeigeStatus()
    }

    private fun zeigeStatus() {
        status.text = if (e.gps) "Modus: aktueller Standort"
        else "Modus: fixer Ort – ${e.name}"
    }
}
