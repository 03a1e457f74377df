// Stand-in for the four web services that Netz calls and that can't be reached here: Nominatim's
// /search and /reverse, Open-Meteo's geocoding /v1/search and its /v1/forecast. One HTTPS server on
// this machine's port 443 answers them from a table of places (orte.json beside this file), each with
// its coordinates and hourly weather. jdk.net.hosts.file points the services' host names at 127.0.0.1;
// its key is the build's key store, which the app trusts.
// A host put in `gestoert` is answered with HTTP 500.
package dienste

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.CopyOnWriteArraySet
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class Dienste : Closeable {
    private val orte = JSONArray(File("stubs/dienste/orte.json").readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    val gestoert = CopyOnWriteArraySet<String>()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)

    init {
        val pw = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { ks.load(it, pw) }
        val km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(km.keyManagers, null, null) })
        server.createContext("/") { x ->
            val host = x.requestHeaders.getFirst("Host").substringBefore(":")
            val q = (x.requestURI.rawQuery ?: "").split("&")
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val aus = host in gestoert
            val antwort = if (aus) null else antwort(host + x.requestURI.path, q)
            val text = (antwort ?: "Fehler").toByteArray()
            x.sendResponseHeaders(if (aus) 500 else if (antwort == null) 404 else 200, text.size.toLong())
            x.responseBody.use { it.write(text) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun treffer(name: String?) = orte.filter { it.getString("name").equals(name, ignoreCase = true) }

    private fun naechster(lat: String?, lon: String?) = orte.minBy {
        Math.hypot(it.getDouble("lat") - lat!!.toDouble(), it.getDouble("lon") - lon!!.toDouble())
    }

    private fun antwort(pfad: String, q: Map<String, String>): String? = when (pfad) {
        "nominatim.openstreetmap.org/search" -> JSONArray(treffer(q["q"]).map {
            JSONObject().put("name", it.getString("name")).put("display_name", it.getString("name") + ", Deutschland")
                .put("lat", it.getDouble("lat").toString()).put("lon", it.getDouble("lon").toString())
        })
        "nominatim.openstreetmap.org/reverse" ->
            JSONObject().put("address", JSONObject().put("city", naechster(q["lat"], q["lon"]).getString("name")))
        "geocoding-api.open-meteo.com/v1/search" -> JSONObject().apply {
            val r = treffer(q["name"]).map {
                JSONObject().put("name", it.getString("name")).put("latitude", it.getDouble("lat")).put("longitude", it.getDouble("lon"))
            }
            if (r.isNotEmpty()) put("results", JSONArray(r))
        }
        "api.open-meteo.com/v1/forecast" -> {
            val stunden = naechster(q["latitude"], q["longitude"]).getJSONArray("stunden")
            val n = q["forecast_hours"]?.toInt() ?: 24
            val jetzt = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS)
            val h = JSONObject().put("time", JSONArray((0 until n).map { jetzt.plusHours(it.toLong()).toString() }))
            FELDER.forEachIndexed { k, feld ->
                h.put(feld, JSONArray((0 until n).map { stunden.getJSONArray(it % stunden.length()).get(k) }))
            }
            JSONObject().put("hourly", h)
        }
        else -> null
    }?.toString()

    companion object {
        /** The columns of a place's hours in the table, in this order. */
        private val FELDER = listOf("temperature_2m", "shortwave_radiation", "precipitation", "weather_code", "wind_speed_10m")
    }
}
