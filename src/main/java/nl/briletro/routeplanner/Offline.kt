/*
 * Supplies vector map tiles as WebView responses: tegel first asks online, which fetches a
 * TileJSON document, caches its tile URL template for six hours and fills in z, x and y, and falls
 * back to lokaal, which searches the downloaded .mbtiles files in the offline folder. Shared state
 * is the template with its fetch time, a one-minute pause after an online exception, and a cache
 * of open read-only databases keyed by file name. download writes a region to a .deel file on a
 * background thread and renames it into place only after sluit has closed any cached handle;
 * verwijder likewise closes before deleting.
 */
package nl.briletro.routeplanner

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline kaartbeelden: levert vectortegels aan de kaart.
 *  - online: tegels via OpenFreeMap, met de tegellocatie uit het
 *    TileJSON-document
 *  - offline: lokaal opgeslagen gedeelten uit MBTiles-bestanden
 */
object Offline {

    private const val TEGELINFO =
        "https://tiles.openfreemap.org/planet"

    // TileJSON-document (met tegellocaties) wordt per 6 uur vernieuwd
    private var sjabloon: String? = null
    private var sjabloonTijd = 0L
    // na een netwerkfout niet meteen weer proberen
    private var onlineStukTot = 0L
    private val open = HashMap<String, SQLiteDatabase>()

    fun map(context: Context): File =
        File(context.filesDir, "offline").also { it.mkdirs() }

    private fun bestanden(context: Context): List<File> =
        map(context).listFiles { f -> f.name.endsWith(".mbtiles") }?.toList()
            ?: emptyList()

    /**
     * Each entry has the id without suffix, the size in bytes and the last-modified time in
     * milliseconds; an empty folder yields an empty array.
     */
    fun pakketten(context: Context): String = JSONArray(
        bestanden(context).map { f ->
            JSONObject().put("id", f.name.removeSuffix(".mbtiles"))
                .put("bytes", f.length()).put("datum", f.lastModified())
        }
    ).toString()

    @Synchronized
    fun sluit(id: String) { open.remove("$id.mbtiles")?.close() }

    fun verwijder(context: Context, id: String) {
        sluit(id)
        File(map(context), "$id.mbtiles").delete()
    }

    // MBTiles gebruikt TMS-rijen; de kaart werkt met gewone (XYZ) rijen
    @Synchronized
    private fun lokaal(context: Context, z: Int, x: Int, y: Int): ByteArray? {
        // TMS counts rows from the bottom: at z=3 there are 8 rows, so XYZ y=2 becomes row
        // 8-1-2=5.
        val rij = (1 shl z) - 1 - y
        // The first file holding the tile wins; listFiles guarantees no particular order.
        for (f in bestanden(context)) {
            try {
                val db = open.getOrPut(f.name) {
                    SQLiteDatabase.openDatabase(
                        f.path, null, SQLiteDatabase.OPEN_READONLY
                    )
                }
                db.rawQuery(
                    "SELECT tile_data FROM tiles WHERE zoom_level=? AND " +
                        "tile_column=? AND tile_row=?",
                    arrayOf(z.toString(), x.toString(), rij.toString())
                ).use { c ->
                    if (c.moveToFirst()) return uitpakken(c.getBlob(0))
                }
            } catch (_: Exception) {
                // A failing file is closed and dropped from the cache so the next request reopens
                // it; the next file is still tried.
                open.remove(f.name)?.close()
            }
        }
        return null
    }

    // gezipte tegels (gzip-kop 1F 8B) uitpakken, andere ongewijzigd teruggeven
    private fun uitpakken(data: ByteArray): ByteArray {
        // Only data longer than two bytes starting with the gzip magic bytes is unpacked.
        if (data.size > 2 && data[0] == 0x1F.toByte() &&
            data[1] == 0x8B.toByte()
        ) {
            return GZIPInputStream(ByteArrayInputStream(data))
                .use { it.readBytes() }
        }
        return data
    }

    private fun haal(adres: String): ByteArray? {
        val c = URL(adres).openConnection() as HttpURLConnection
        c.connectTimeout = 4000
        c.readTimeout = 8000
        return try {
            // A non-200 status such as 204 or 304 returns null without throwing, so it does not
            // start the pause in online; connection errors and timeouts do throw.
            if (c.responseCode != 200) null else c.inputStream.use { it.readBytes() }
        } finally {
            c.disconnect()
        }
    }

    private fun online(context: Context, z: Int, x: Int, y: Int): ByteArray? {
        val nu = System.currentTimeMillis()
        // During the pause every call returns null at once, so tegel serves straight from local
        // files.
        if (nu < onlineStukTot) return null  // recent nog netwerkfout gehad
        val cm = context.getSystemService(ConnectivityManager::class.java)
        if (cm?.activeNetwork == null) return null
        return try {
            // The template is refetched when absent or older than 6 × 3,600,000 ms = 21,600,000
            // ms.
            if (sjabloon == null || nu - sjabloonTijd > 6 * 3600_000L) {
                val json = haal(TEGELINFO) ?: return null
                // The first entry of the tiles array is taken as a template with {z}, {x} and {y}
                // placeholders.
                sjabloon = JSONObject(json.toString(Charsets.UTF_8))
                    .getJSONArray("tiles").getString(0)
                sjabloonTijd = nu
            }
            haal(
                sjabloon!!.replace("{z}", z.toString())
                    .replace("{x}", x.toString()).replace("{y}", y.toString())
            )
        } catch (_: Exception) {
            // Any exception here, including a malformed TileJSON document, blocks online attempts
            // for 60 seconds.
            onlineStukTot = nu + 60_000  // volgende minuut weer offline bedienen
            null
        }
    }

    /**
     * Tegelverzoek afhandelen: online proberen, anders uit een lokaal
     * gedeelte; lukt geen van beide, dan een lege tegel.
     */
    fun tegel(context: Context, z: Int, x: Int, y: Int): WebResourceResponse {
        // An online tile takes precedence even when a local copy exists; only local data goes
        // through uitpakken.
        val data = online(context, z, x, y) ?: lokaal(context, z, x, y)
        return if (data != null) antwoord(200, "OK", data) else leeg()
    }

    fun leeg(): WebResourceResponse = antwoord(204, "No Content", ByteArray(0))

    private fun antwoord(code: Int, tekst: String, data: ByteArray) =
        WebResourceResponse(
            "application/x-protobuf", null, code, tekst,
            mapOf("Access-Control-Allow-Origin" to "*"),
            ByteArrayInputStream(data)
        )

    /**
     * Opening and closing the asset is the whole test; any exception, such as a missing path,
     * gives false.
     */
    fun assetBestaat(context: Context, pad: String): Boolean = try {
        context.assets.open(pad).close(); true
    } catch (_: Exception) {
        false
    }

    /**
     * Gedeelte downloaden naar een MBTiles-bestand. Voortgang als percentage
     * via [meld], op de achtergrondthread (UI bijwerken is aan de aanroeper).
     */
    fun download(
        context: Context, id: String, adres: String,
        meld: (procent: Int, status: String) -> Unit
    ): Thread = thread {
        val deel = File(map(context), "$id.deel")
        try {
            val c = URL(adres).openConnection() as HttpURLConnection
            c.connectTimeout = 8000
            c.readTimeout = 20000
            // contentLengthLong is -1 when the server sends no length; then every progress report
            // says 0 until the final 100.
            val totaal = c.contentLengthLong
            var gehad = 0L
            var vorige = -1
            c.inputStream.use { bron ->
                deel.outputStream().use { doel ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val n = bron.read(buffer)
                        if (n < 0) break
                        doel.write(buffer, 0, n)
                        gehad += n
                        // Example: 30,000,000 of 120,000,000 bytes gives 25; meld fires only when
                        // this integer changes.
                        val pct = if (totaal > 0) (gehad * 100 / totaal).toInt()
                        else 0
                        if (pct != vorige) {
                            vorige = pct
                            meld(pct, "bezig")
                        }
                    }
                }
            }
            // A short transfer can only be detected when the length is known.
            if (totaal > 0 && gehad != totaal) error("onvolledig")
            // Closing the cached handle first lets lokaal reopen the renamed file instead of using
            // the old database.
            sluit(id)
            if (!deel.renameTo(File(map(context), "$id.mbtiles"))) {
                error("opslaan mislukt")
            }
            meld(100, "klaar")
        } catch (e: Exception) {
            // Only the partial file is removed; an existing .mbtiles with the same id stays in
            // place.
            deel.delete()
            Ritlog.schrijf(context, "APP   offline gebied $id downloaden mislukt: $e")
            meld(0, "fout")
        }
    }
}
