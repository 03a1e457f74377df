/*
 * Keeps the location mode and a fixed place in private shared preferences. Each getter reads the
 * stored value, and each setter saves its change asynchronously.
 */
package cc.mivefen.widget

import android.content.Context
import android.content.SharedPreferences

/** Do-it-yourself: Standort kommt per GPS (aktueller Ort) oder fix aus der App. */
class Einstellungen(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("kurzkurz", Context.MODE_PRIVATE)

    var gps: Boolean
        get() = prefs.getBoolean("gps", true)
        set(v) = prefs.edit().putBoolean("gps", v).apply()

    /**
     * Before anything is saved, gps is true and name is "Standort".
     */
    var name: String
        get() = prefs.getString("name", "Standort")!!
        set(v) = prefs.edit().putString("name", v).apply()

    /**
     * Coordinates are saved as Float and default to NaN, which marks them as unset.
     */
    var lat: Double
        get() = prefs.getFloat("lat", Float.NaN).toDouble()
        set(v) = prefs.edit().putFloat("lat", v.toFloat()).apply()

    var lon: Double
        get() = prefs.getFloat("lon", Float.NaN).toDouble()
        set(v) = prefs.edit().putFloat("lon", v.toFloat()).apply()

    /**
     * This is true only when both coordinates have been written.
     */
    val hatOrt: Boolean get() = !lat.isNaN() && !lon.isNaN()
}
