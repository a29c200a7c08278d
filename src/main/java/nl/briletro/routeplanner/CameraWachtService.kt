/*
 * Runs as a foreground service that follows the GPS and warns when a stored point or zone comes
 * within the set distance. onStartCommand reloads the points, zones and distance from shared
 * preferences, starts the foreground status notification and registers for GPS fixes. Each fix
 * goes to onLocationChanged, which picks the nearest item in range and updates one alarm
 * notification. It speaks only the first time an item is reported. The gemeld set, inBeeld and the
 * logging time are kept between fixes, and onDestroy unregisters the listener and shuts down
 * speech.
 */
package nl.briletro.routeplanner

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray

/**
 * Camera-wacht als voorgronddienst: volgt de gps en meldt (met een melding en
 * spraak) punten en milieuzones die binnen de ingestelde afstand komen.
 */
class CameraWachtService : Service(), LocationListener {

    // Een meldpunt; zonder opgegeven soort heet het "Camera".
    private class Camera(val id: Int, val naam: String, val soort: String, val lat: Double, val lon: Double)

    // Een gebied waar je gemeld wilt worden als je het binnenrijdt (bv. milieuzone).
    private class Zone(val id: Int, val naam: String, val ringen: List<DoubleArray>) {
        // Randen als snelle grensbox: [west, zuid, oost, noord].
        val west: Double; val oost: Double; val zuid: Double; val noord: Double
        /**
         * Each ring is a flat array of alternating lon,lat values. An empty ring list or an empty
         * ring makes minOf/min throw, which leesInstellingen catches by dropping every zone.
         */
        init {
            // Even posities zijn lengtegraden, oneven breedtegraden.
            west = ringen.minOf { r -> r.filterIndexed { i, _ -> i % 2 == 0 }.min() }
            oost = ringen.maxOf { r -> r.filterIndexed { i, _ -> i % 2 == 0 }.max() }
            zuid = ringen.minOf { r -> r.filterIndexed { i, _ -> i % 2 == 1 }.min() }
            noord = ringen.maxOf { r -> r.filterIndexed { i, _ -> i % 2 == 1 }.max() }
        }
        /** Afstand tot de zone, of 0 als je erbinnen rijdt. */
        fun afstand(lat: Double, lon: Double): Float {
            // The bounding box is padded by 0.05° in longitude and 0.03° in latitude, which at
            // latitude 52 is roughly 3.4 km and 3.3 km. Outside that box the exact calculation is
            // skipped, and Float.MAX_VALUE always exceeds afstand.
            if (lon < west - 0.05 || lon > oost + 0.05 || lat < zuid - 0.03 || lat > noord + 0.03) return Float.MAX_VALUE
            // Uses a flat local projection: metres per degree of longitude shrink with cos(lat),
            // while latitude uses a fixed factor.
            val mPerLengte = 111_320.0 * cos(Math.toRadians(lat)); val mPerBreedte = 110_540.0
            var binnen = false; var best = Double.MAX_VALUE
            for (ring in ringen) {
                // j starts at the last vertex pair, so the first edge checked is the closing edge
                // from the last point back to the first.
                var j = ring.size - 2
                for (i in ring.indices step 2) {
                    val yi = ring[i + 1]; val yj = ring[j + 1]
                    // This is an even-odd ray cast. Each edge crossed to the right of the position
                    // flips binnen, so a point inside a second ring (a hole) ends up outside
                    // again.
                    if ((yi > lat) != (yj > lat) && lon < (ring[j] - ring[i]) * (lat - yi) / (yj - yi) + ring[i]) binnen = !binnen
                    val ax = (ring[i] - lon) * mPerLengte; val ay = (yi - lat) * mPerBreedte
                    val bx = (ring[j] - lon) * mPerLengte; val by = (yj - lat) * mPerBreedte
                    val dx = bx - ax; val dy = by - ay
                    val lg = dx * dx + dy * dy
                    // t is the position's projection onto the edge, clamped to the segment. For a
                    // zero-length edge t is 0, which measures to the vertex itself.
                    val t = if (lg > 0) (-(ax * dx + ay * dy) / lg).coerceIn(0.0, 1.0) else 0.0
                    best = min(best, Math.hypot(ax + t * dx, ay + t * dy))
                    j = i
                }
            }
            // Inside the zone the distance is 0, otherwise it is the shortest distance in metres
            // to any edge of any ring.
            return if (binnen) 0f else best.toFloat()
        }
    }

    private val meldingen: NotificationManager by lazy { getSystemService(NotificationManager::class.java) }
    private val locaties: LocationManager by lazy { getSystemService(LocationManager::class.java) }
    private var spraak: TextToSpeech? = null
    /**
     * This only becomes true in the TextToSpeech init callback after SUCCESS. Until then fixes
     * still notify but stay silent.
     */
    private var spraakKlaar = false

    private var cameras: List<Camera> = emptyList()
    private var zones: List<Zone> = emptyList()
    private var afstand = 500f
    // Wat we al hebben ingesproken, zodat we dat ene paaltje/die ene zone niet
    // twee keer noemen. Negatief id = zone, positief = paaltje.
    private val gemeld = HashSet<Int>()
    // Tijd van de laatst gelogde gps-positie.
    private var laatstGelogd = 0L
    /**
     * Holds the id of the item currently shown in the alarm, using the same sign convention as
     * gemeld. It is null when nothing is in range.
     */
    private var inBeeld: Int? = null

    override fun onCreate() {
        super.onCreate()
        meldingen.createNotificationChannel(
            NotificationChannel(KANAAL_STATUS, "Camera-wacht actief", NotificationManager.IMPORTANCE_LOW))
        meldingen.createNotificationChannel(
            NotificationChannel(KANAAL_ALARM, "Camera dichtbij", NotificationManager.IMPORTANCE_HIGH).apply {
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 300, 150, 300)
            })
        // The callback runs asynchronously, so spraak is already assigned when it sets the Dutch
        // language.
        spraak = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) { spraak?.language = Locale("nl", "NL"); spraakKlaar = true }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Every start command rereads the settings, so a new start after the settings change applies
     * new points and a new distance.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        leesInstellingen()
        val status = bouwMelding(KANAAL_STATUS, "Camera-wacht actief",
            "${cameras.size} punten en ${zones.size} milieuzones, waarschuwt vanaf ${afstand.roundToInt()} m")
            .setOngoing(true).build()
        try {
            // Vanaf Android 10 met locatie als dienst-type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                // startForeground runs before the permission check. A missing permission then
                // throws into the catch, which stops the service.
                startForeground(ID_STATUS, status, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            else startForeground(ID_STATUS, status)
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) throw SecurityException("geen locatie-toestemming")
            // Eerst een eventuele eerdere aanvraag van deze dienst weghalen.
            locaties.removeUpdates(this)
            // Asks for GPS fixes at most every 1500 ms and 5 m, delivered on the main looper. That
            // means onLocationChanged runs on the same thread as the other callbacks.
            locaties.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 1500L, 5f, this, Looper.getMainLooper())
            log("gestart: ${cameras.size} punten, ${zones.size} milieuzones, afstand ${afstand.roundToInt()} m")
        } catch (e: Exception) {
            log("starten mislukt: $e")
            // After a failed start START_NOT_STICKY keeps the system from restarting the service;
            // a successful start returns START_STICKY.
            stopSelf(); return START_NOT_STICKY
        }
        return START_STICKY
    }

    private fun log(regel: String) {
        Ritlog.schrijf(this, "WACHT $regel")
    }

    /** Korte positieregel voor de log. */
    private fun plek(l: Location) =
        String.format(Locale.US, "%.5f,%.5f %.0f km/u koers %.0f nauwk %.0f m",
            l.latitude, l.longitude, l.speed * 3.6f, l.bearing, l.accuracy)

    override fun onDestroy() {
        log("gestopt")
        // Onze locatie-aanvraag opruimen.
        locaties.removeUpdates(this)
        meldingen.cancel(ID_ALARM)
        spraak?.shutdown()
        super.onDestroy()
    }

    /**
     * A missing or malformed entry anywhere in a JSON list makes that whole list empty, while the
     * other list is still read.
     */
    private fun leesInstellingen() {
        val p: SharedPreferences = getSharedPreferences(PREFS, MODE_PRIVATE)
        afstand = p.getInt(PREF_AFSTAND, 500).toFloat()
        cameras = try {
            val a = JSONArray(p.getString(PREF_CAMERAS, "[]"))
            (0 until a.length()).map { val o = a.getJSONObject(it)
                Camera(o.getInt("id"), o.getString("naam"), o.optString("soort", "Camera"),
                       o.getDouble("lat"), o.getDouble("lon")) }
        } catch (e: Exception) { emptyList() }
        zones = try {
            val a = JSONArray(p.getString(PREF_ZONES, "[]"))
            (0 until a.length()).map { val o = a.getJSONObject(it)
                val ra = o.getJSONArray("ringen")
                val ringen = (0 until ra.length()).map { r ->
                    val pa = ra.getJSONArray(r); DoubleArray(pa.length()) { pa.getDouble(it) } }
                Zone(o.getInt("id"), o.getString("naam"), ringen) }
        } catch (e: Exception) { emptyList() }
    }

    override fun onLocationChanged(hier: Location) {
        // Rijdend (sneller dan 3 m/s, met koers) tellen punten verder dan 80 m
        // die meer dan 60 graden naast de koers liggen niet mee.
        val rijdt = hier.hasSpeed() && hier.speed > 3f && hier.hasBearing()
        val veld = FloatArray(2)
        var beste: Int? = null; var naam = ""; var soort = "Camera"; var dichtst = Float.MAX_VALUE
        for (c in cameras) {
            Location.distanceBetween(hier.latitude, hier.longitude, c.lat, c.lon, veld)
            // Wie te ver weg is om te melden, mag de volgende keer wel weer.
            if (veld[0] > afstand * 1.5f) gemeld.remove(c.id)
            if (veld[0] > afstand) continue
            // veld[1] is the initial bearing to the point. The formula folds the difference with
            // the heading into -180..180. For example, bearing 350 with heading 10 gives
            // (350-10+540)%360-180 = -20, which is within 60 and kept.
            if (rijdt && veld[0] > 80f && abs((veld[1] - hier.bearing + 540f) % 360f - 180f) > 60f) continue
            if (veld[0] < dichtst) { dichtst = veld[0]; beste = c.id; soort = c.soort; naam = c.naam }
        }
        // Milieuzones tellen meteen als je erbinnen rijdt (afstand = 0).
        for (z in zones) {
            val dz = z.afstand(hier.latitude, hier.longitude)
            // A zone's key is -(id+1), so zone 0 becomes -1 and never shares a key with a
            // non-negative point id.
            if (dz > afstand * 1.5f) gemeld.remove(-(z.id + 1))
            if (dz > afstand) continue
            // Zones compete with points on the same dichtst. Because the comparison is strict, a
            // zone at exactly the same distance as an earlier point does not replace it.
            if (dz < dichtst) { dichtst = dz; beste = -(z.id + 1); soort = "Milieuzone"; naam = z.naam }
        }
        // Positie hooguit eens per 30 seconden in de log.
        if (hier.time - laatstGelogd >= 30_000) {
            laatstGelogd = hier.time
            log("gps ${plek(hier)}")
        }
        if (beste == null) {
            if (inBeeld != null) log("camera uit beeld @ ${plek(hier)}")
            // With nothing in range the alarm notification is removed, but gemeld keeps items
            // until they pass the 1.5× distance.
            inBeeld = null; meldingen.cancel(ID_ALARM); return
        }
        // Rounds to 10 m: 347 m gives 34.7, then 35, then 350.
        val rondDichtst = (dichtst / 10).roundToInt() * 10
        // add returns true only the first time an id enters the set, which marks a new report.
        val nieuw = gemeld.add(beste)
        // This holds only for a zone: inside it (distance 0) or within 15 m of its edge.
        val inZone = soort == "Milieuzone" && dichtst < 15f
        if (nieuw) log("MELDING $soort '$naam' op $rondDichtst m @ ${plek(hier)} (spraak ${if (spraakKlaar) "aan" else "niet beschikbaar"})")
        else if (inBeeld != beste) log("in beeld (al gemeld) '$naam' op $rondDichtst m")
        inBeeld = beste
        // Eerste melding van deze camera klinkt hard, daarna gewoon bijwerken.
        if (nieuw) meldingen.cancel(ID_ALARM)
        meldingen.notify(ID_ALARM, bouwMelding(KANAAL_ALARM,
            if (inZone) "Je bent in een milieuzone" else "$soort over $rondDichtst m", naam)
            .setOnlyAlertOnce(!nieuw).setCategory(Notification.CATEGORY_ALARM).build())
        // Gesproken afstand afgerond op 50 m, vanaf 950 m als "1 kilometer".
        if (nieuw && spraakKlaar) {
            val tekst = when {
                // Spoken distances round to 50 m with a minimum of 50: 350 gives 350 meter, 20
                // gives 0 and then 50 meter. "1 kilometer" only occurs when afstand is at least
                // 950.
                rondDichtst >= 950 -> "1 kilometer"
                else -> "${max(50, (rondDichtst / 50f).roundToInt() * 50)} meter"
            }
            // QUEUE_ADD puts this speech after anything already being spoken instead of
            // interrupting it.
            spraak?.speak(
                if (inZone) "Let op, je rijdt een milieuzone in"
                else "Let op, ${soort.lowercase()} over $tekst",
                TextToSpeech.QUEUE_ADD, null, "camera")
        }
    }

    // Aan- en uitzetten van de gps komt in de log.
    override fun onProviderEnabled(provider: String) = log("gps aangezet")
    override fun onProviderDisabled(provider: String) = log("gps UITGEZET")
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    /**
     * Both notifications open MainActivity through an immutable PendingIntent with request code 0.
     */
    private fun bouwMelding(kanaal: String, titel: String, tekst: String): Notification.Builder {
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, kanaal).setSmallIcon(R.drawable.ic_wacht)
            .setContentTitle(titel).setContentText(tekst).setContentIntent(open)
    }

    /**
     * PREFS and the three PREF keys name the preference file and entries that leesInstellingen
     * reads. The separate ids 1 and 2 let cancel(ID_ALARM) remove the alarm while the status
     * notification stays.
     */
    companion object {
        const val PREFS = "wacht"
        const val PREF_CAMERAS = "cameras"
        const val PREF_ZONES = "zones"
        const val PREF_AFSTAND = "afstand"
        private const val KANAAL_STATUS = "wacht_status"
        private const val KANAAL_ALARM = "camera_alarm"
        private const val ID_STATUS = 1
        private const val ID_ALARM = 2
    }
}
