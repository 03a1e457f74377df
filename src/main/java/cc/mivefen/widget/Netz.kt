/*
 * Loads JSON from public services over HTTP and turns it into a place, a place name or a
 * three-hour weather result. suche tries Nominatim first and falls back to Open-Meteo geocoding.
 * ortsname does a reverse lookup and falls back to "Standort". wetter computes the felt
 * temperature for each hour and takes the verdict from the minimum.
 */
package cc.mivefen.widget

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Kostenlose Daten ohne API-Schlüssel: Standort-Suche über OpenStreetMap Nominatim,
 *  Temperatur via Open-Meteo. Mit User-Agent. */
object Netz {
    private const val UA = "Wetter-Widget/0.1 (+https://widget.example)"

    /**
     * Any status other than 200 throws, and disconnect runs in finally whether or not reading
     * succeeded.
     */
    private fun hole(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.setRequestProperty("User-Agent", UA)
        c.connectTimeout = 10000
        c.readTimeout = 10000
        return try {
            if (c.responseCode != HttpURLConnection.HTTP_OK) error("HTTP ${c.responseCode}")
            c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            c.disconnect()
        }
    }

    data class Ort(val name: String, val lat: Double, val lon: Double)

    /** Erst OpenStreetMap Nominatim, bei Fehlern oder ohne Treffer Open-Meteo. */
    fun suche(eingabe: String): Ort? {
        val q = URLEncoder.encode(eingabe.trim(), "UTF-8")
        val fehler = mutableListOf<String>()
        try {
            val r = JSONArray(hole("https://nominatim.openstreetmap.org/search?format=jsonv2&limit=1&accept-language=de&q=$q"))
            // An empty array goes on to the fallback without recording an error.
            if (r.length() > 0) {
                val o = r.getJSONObject(0)
                // If name is empty, the text before the first comma in display_name is used, so
                // "Bern, Schweiz" gives "Bern".
                return Ort(
                    o.optString("name").ifEmpty { o.getString("display_name").substringBefore(",") },
                    o.getString("lat").toDouble(),
                    o.getString("lon").toDouble(),
                )
            }
        } catch (e: Exception) { fehler.add("OSM: $e") }
        try {
            val r = JSONObject(hole("https://geocoding-api.open-meteo.com/v1/search?count=1&language=de&name=$q")).optJSONArray("results")
            if (r != null && r.length() > 0) {
                val o = r.getJSONObject(0)
                return Ort(o.getString("name"), o.getDouble("latitude"), o.getDouble("longitude"))
            }
        } catch (e: Exception) { fehler.add("Open-Meteo: $e") }
        /**
         * Throws only if a service failed. If both answered without a hit, null is returned.
         */
        if (fehler.isNotEmpty()) error(fehler.joinToString(" | "))
        return null
    }

    /** Ermittelt aus Koordinaten einen lesbaren Ortsnamen (Stadt/Ort) für die Anzeige im Widget. */
    fun ortsname(lat: Double, lon: Double): String {
        try {
            // A missing address object becomes an empty one, so every key misses and the result is
            // "Standort".
            val a = JSONObject(hole("https://nominatim.openstreetmap.org/reverse?format=json&zoom=10&lat=$lat&lon=$lon")).optJSONObject("address") ?: JSONObject()
            return listOf("city", "town", "village", "municipality").map { a.optString(it) }
                .firstOrNull { it.isNotEmpty() } ?: "Standort"
        } catch (e: Exception) { return "Standort" }
    }

    fun wetter(lat: Double, lon: Double): Ergebnis {
        // With %.3f and Locale.US, 47.12345 is sent as 47.123, with a dot as the decimal
        // separator.
        val url = "https://api.open-meteo.com/v1/forecast?latitude=%.3f&longitude=%.3f" +
            "&hourly=temperature_2m,shortwave_radiation,precipitation,weather_code,wind_speed_10m" +
            "&wind_speed_unit=kmh&timezone=auto&forecast_hours=3"
        val j = JSONObject(hole(url.format(Locale.US, lat, lon)))
        val h = j.getJSONObject("hourly")
        val zeit = h.getJSONArray("time")
        // At most three hours are used. Missing radiation, rain, code or wind values count as 0.
        val stunden = (0 until minOf(3, zeit.length())).map { i ->
            val t = h.getJSONArray("temperature_2m").getDouble(i)
            Stunde(
                zeit.getString(i),
                t,
                gefuehlteTemp(
                    t,
                    h.getJSONArray("shortwave_radiation").optDouble(i, 0.0),
                    h.getJSONArray("precipitation").optDouble(i, 0.0),
                    h.getJSONArray("weather_code").optInt(i, 0),
                    h.getJSONArray("wind_speed_10m").optDouble(i, 0.0),
                ),
            )
        }
        // Throws if no hours came back. Felt values of 21.0, 23.5 and 24.0 give a minimum of 21.0
        // and the verdict lang-kurz.
        val min = stunden.minOf { it.gefuehlt }
        return Ergebnis(stunden, min, einstufung(min))
    }
}
