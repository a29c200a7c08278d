/*
 * Tests offline map packages. Each test serves an MBTiles file from a local HTTP server, downloads
 * it through the AndroidOffline bridge, and then asks the WebView client for tiles under /tegels.
 * A download reports its outcome by evaluating JavaScript on the page, so download keeps polling
 * the main looper until a "klaar" or "fout" progress call shows up. op marks the network inactive
 * so requests are answered from the package alone, and af removes the "utrecht" package so each
 * test starts without it.
 */
package nl.briletro.routeplanner

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system choose a free port, and adres reads the actual port back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Holds the paths the server received, in order. It proves that a rejected id caused no
     * request.
     */
    private val verzoeken = mutableListOf<String>()
    private lateinit var activity: MainActivity

    @Before fun op() {
        // Geen netwerk, zoals op deze host: de online bron wordt niet geprobeerd.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        activity = start()
        server.start()
    }

    @After fun af() { server.stop(0); Offline.verwijder(app, "utrecht") }

    /** Een klein MBTiles-pakket met één tegel op z/x/rij (TMS-rij). */
    private fun pakket(z: Int, x: Int, rij: Int, tegel: ByteArray): ByteArray {
        // The file is deleted first so that rows from an earlier call do not end up in the new
        // package.
        val f = File(app.cacheDir, "bron.mbtiles").apply { delete() }
        SQLiteDatabase.openOrCreateDatabase(f, null).use { db ->
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?)", arrayOf(z, x, rij, tegel))
        }
        // These bytes become the download body the server sends.
        return f.readBytes()
    }

    /**
     * lengte is the length announced in the response headers and may differ from data. Under
     * HttpServer's rules, -1 means no body is sent.
     */
    private fun bied(pad: String, code: Int, data: ByteArray, lengte: Long = data.size.toLong()) =
        server.createContext(pad) { h ->
            verzoeken.add(pad); h.sendResponseHeaders(code, lengte)
            // runCatching keeps a failed write from escaping the handler.
            h.responseBody.use { runCatching { it.write(data) } }
        }

    private fun adres(pad: String) = "http://127.0.0.1:${server.address.port}$pad"

    /** Downloadt via de AndroidOffline-brug en wacht op "klaar" of "fout" bij de pagina. */
    private fun download(id: String, adres: String): String {
        activity.web().evaluateJavascript("", null)  // de uitkomst van een vorige download wissen
        activity.brug("AndroidOffline").roep("download", id, adres)
        // Waits at most 10 seconds of wall-clock time for the outcome.
        val einde = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < einde) {
            // Each pass runs the callbacks posted to the main thread, including the progress
            // JavaScript.
            shadowOf(Looper.getMainLooper()).idle()
            val js = shadowOf(activity.web()).lastEvaluatedJavascript ?: ""
            if (js.contains("\"klaar\"") || js.contains("\"fout\"")) return js
            Thread.sleep(10)
        }
        error("download niet klaar")
    }

    /**
     * Asks for a path on the page's own origin; the !! fails the test if the client returns null.
     */
    private fun vraag(pad: String) = shadowOf(activity.web()).webViewClient
        .shouldInterceptRequest(activity.web(), verzoek("https://appassets.androidplatform.net$pad"))!!

    private fun gzip(b: ByteArray) = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(b) } }.toByteArray()

    @Test fun downloadtLijstEnVerwijdertPakketten() {
        val data = pakket(2, 1, 3, "tegel".toByteArray())
        bied("/utrecht.mbtiles", 200, data)
        assertEquals("window.offlineVoortgang && window.offlineVoortgang('utrecht', 100, \"klaar\")", download("utrecht", adres("/utrecht.mbtiles")))
        val lijst = JSONArray(activity.brug("AndroidOffline").roep("pakketten") as String)
        assertEquals("utrecht", lijst.getJSONObject(0).getString("id"))
        assertEquals(data.size.toLong(), lijst.getJSONObject(0).getLong("bytes"))
        // The tile was stored at z2, x1, TMS row 3, and is asked for as XYZ row 2^2 - 1 - 3 = 0.
        assertEquals(200, vraag("/tegels/2/1/0.pbf").statusCode)
        activity.brug("AndroidOffline").roep("verwijder", "utrecht")
        assertEquals("[]", activity.brug("AndroidOffline").roep("pakketten"))
        // Once the package is deleted, the same tile is answered with 204 No Content.
        assertEquals(204, vraag("/tegels/2/1/0.pbf").statusCode)
    }

    @Test fun tegelsUitHetPakketMetOmgedraaideRijEnUitgepakt() {
        // XYZ-rij 5384 op z14 is TMS-rij 2^14 - 1 - 5384 = 10999.
        bied("/utrecht.mbtiles", 200, pakket(14, 8412, 10999, gzip("vector".toByteArray())))
        download("utrecht", adres("/utrecht.mbtiles"))
        val tegel = vraag("/tegels/14/8412/5384.pbf")
        assertEquals(200, tegel.statusCode)
        // The stored tile was gzip-compressed, and the response carries the unpacked bytes.
        assertArrayEquals("vector".toByteArray(), tegel.data.readBytes())
        // Asking for 10999 as an XYZ row maps to TMS row 5384, which the package lacks, so the
        // answer is 204.
        assertEquals(204, vraag("/tegels/14/8412/10999.pbf").statusCode)
        // Font glyph requests also get 204 while there is no network.
        assertEquals(204, vraag("/assets/kaartstijl/fonts/Noto/0-255.pbf").statusCode)
    }

    @Test fun andereAdressenGaanNaarEenAndereApp() {
        val client = shadowOf(activity.web()).webViewClient
        // Addresses on the page's own origin stay in the WebView, so the answer is false.
        assertFalse(client.shouldOverrideUrlLoading(activity.web(), verzoek("https://appassets.androidplatform.net/assets/index.html")))
        // Any other address returns true and is handed to an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(activity.web(), verzoek("https://example.org/uitleg")))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/uitleg", intent.action to intent.dataString)
    }

    @Test fun mislukteDownloadsLatenGeenPakketAchter() {
        // /kapot announces 1000 bytes but sends only 100, so the body ends short. /weg answers 404
        // with no body.
        bied("/kapot", 200, ByteArray(100), lengte = 1000)
        bied("/weg", 404, ByteArray(0), lengte = -1)
        assertTrue(download("utrecht", adres("/kapot")).endsWith("'utrecht', 0, \"fout\")"))
        assertTrue(download("utrecht", adres("/weg")).endsWith("'utrecht', 0, \"fout\")"))
        // Neither failure leaves a file behind in the offline directory.
        assertEquals(0, File(app.filesDir, "offline").list()!!.size)
        assertTrue(File(app.filesDir, "ritlog.txt").readText().contains("APP   offline gebied utrecht downloaden mislukt"))
        // Een ongeldig id wordt genegeerd: geen verzoek aan de server.
        activity.brug("AndroidOffline").roep("download", "../Utrecht", adres("/kapot"))
        // Gives any request the bridge might make 200 ms to reach the server before verzoeken is
        // checked.
        Thread.sleep(200)
        assertEquals(listOf("/kapot", "/weg"), verzoeken)
    }
}
