/*
 * Drives the camera and zone watch end to end under Robolectric. The page bridge starts the watch,
 * the service is built from the intent the activity sent, and simulated GPS fixes go through the
 * system LocationManager. Each check then reads what the service produced from those fixes: the
 * notification with id 2, the list of spoken phrases and ritlog.txt in the app's files directory.
 * The helpers run in a fixed order: dienst first, so the service and its speech engine exist, then
 * rij for each fix, then alarm, gesproken or log to inspect the result.
 */
package nl.briletro.routeplanner

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class CameraWachtTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A single camera at 52.0 N, 5.0 E. Most tests approach it from the south along longitude 5.0,
     * so a latitude difference is the straight-line distance to it.
     */
    private val camera = """[{"id":1,"naam":"A2 Maarssen","lat":52.0,"lon":5.0}]"""
    // Zone 7: een rechthoek van 6,00-6,02 O en 52,00-52,01 N, als platte lon,lat-lijst.
    private val zone = """[{"id":7,"naam":"Centrum","ringen":[[6.0,52.0,6.02,52.0,6.02,52.01,6.0,52.01]]}]"""

    /**
     * Turns metres into a latitude offset: meter(303) is about 0.002723 degrees, so 52.0 -
     * meter(303) lies 303 m south of the camera. The tests use distances a few metres past a round
     * figure, and the announced figures come out as 300, 120 or 200.
     */
    private fun meter(m: Int) = m / 111_257.0  // breedtegraden per meter op 52° N

    /**
     * Reads the whole ritlog.txt on each call. Assertions search it with contains, so the order of
     * the lines is not checked.
     */
    private fun log() = File(app.filesDir, "ritlog.txt").readText()

    /** De pagina start de wacht via AndroidWacht; de dienst wordt gebouwd uit het intent van de activity. */
    private fun dienst(cameras: String, zones: String = "[]", afstand: Int = 500, intrekken: Boolean = false): CameraWachtService {
        // Grants all three permissions before the page call, so the activity starts the service at
        // once instead of asking for them.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS)
        // Stores the watch settings and sends the start intent, which Robolectric records as the
        // next started service.
        start().brug("AndroidWacht").roep("start", cameras, zones, afstand)
        // Revoking fine location after the start intent exists means the service itself meets the
        // missing permission when it starts.
        if (intrekken) shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        // Creates the service from that recorded intent and runs startCommand, so it receives
        // exactly what the activity sent.
        val dienst = Robolectric.buildService(CameraWachtService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        // De spraakmachine meldt zich klaar, zoals op een telefoon.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        return dienst
    }

    /**
     * Feeds one GPS fix. Speed and bearing are set only when given, so fixes from the other tests
     * carry no heading and the heading check does not hold them back.
     */
    private fun rij(lat: Double, lon: Double = 5.0, snelheid: Float = 0f, koers: Float? = null) {
        // Minstens 1,5 s na de vorige fix, anders houdt de LocationManager hem tegen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val l = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis()
            // Both timestamps come from the current clocks so the fix counts as new, and the
            // accuracy is 5 m.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos(); accuracy = 5f
            if (snelheid > 0f) speed = snelheid
            koers?.let { bearing = it }
        }
        // The shadow LocationManager hands the fix to the listeners registered with it, including
        // the service's listener.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(l)
        // Runs the posted callbacks so the service has handled the fix before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the title of notification 2. It is null when no such notification is posted, which
     * the tests read as the alarm being cleared.
     */
    private fun alarm(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(2)?.extras?.getString(Notification.EXTRA_TITLE)

    /**
     * Returns everything the most recently created speech engine has spoken, in order. After
     * dienst that engine is the service's.
     */
    private fun gesproken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /**
     * Only fine location is granted here, not coarse, and the service still starts. The page's
     * values are kept in the "wacht" preferences.
     */
    @Test fun paginaStartEnStoptDeWacht() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS)
        val wacht = start().brug("AndroidWacht")
        wacht.roep("start", camera, zone, 400)
        val p = app.getSharedPreferences("wacht", Context.MODE_PRIVATE)
        assertEquals(listOf(camera, zone, 400), listOf(p.getString("cameras", null), p.getString("zones", null), p.getInt("afstand", 0)))
        assertEquals(CameraWachtService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        wacht.roep("stop")
        assertEquals(CameraWachtService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    /**
     * With nothing granted, start asks for all three permissions in one request and starts no
     * service until that request is answered.
     */
    @Test fun zonderToestemmingVraagtDeActivityErom() {
        val activity = start()
        val wacht = activity.brug("AndroidWacht")
        wacht.roep("start", camera, zone, 400)
        val verzoek = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS), verzoek.requestedPermissions.toList())
        assertNull(shadowOf(app).nextStartedService)
        // Geweigerd: de wens vervalt, ook een later ja op de locatievraag van de pagina start de wacht niet.
        activity.beantwoord(verzoek)
        shadowOf(activity.web()).webChromeClient.onGeolocationPermissionsShowPrompt("https://appassets.androidplatform.net") { _, _, _ -> }
        activity.beantwoord(shadowOf(activity).lastRequestedPermission, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        assertNull(shadowOf(app).nextStartedService)
        // Locatie is er, meldingen worden geweigerd: de wacht start toch.
        wacht.roep("start", camera, zone, 400)
        // Location is already granted, so only the notification permission is asked for.
        assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        activity.beantwoord(shadowOf(activity).lastRequestedPermission)
        assertEquals(CameraWachtService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun waarschuwtVoorCameraInDeBuurt() {
        // Camera 2 lies a whole degree of latitude north, far outside 500 m, yet it still counts
        // in the foreground text.
        val dienst = dienst("""[{"id":1,"naam":"A2 Maarssen","lat":52.0,"lon":5.0},{"id":2,"naam":"Ver","soort":"Trajectcontrole","lat":53.0,"lon":5.0}]""", zone)
        assertEquals("2 punten en 1 milieuzones, waarschuwt vanaf 500 m",
            shadowOf(dienst).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        // 303 m is inside 500 m, so this fix posts the notification and one spoken warning.
        rij(52.0 - meter(303))
        assertEquals("Camera over 300 m", alarm())
        assertEquals(listOf("Let op, camera over 300 meter"), gesproken())
        // Moving closer to the same camera updates the notification text but is not spoken again.
        rij(52.0 - meter(122))
        assertEquals("Camera over 120 m", alarm())
        assertEquals(1, gesproken().size)
        // 51.9 N is more than 10 km away, beyond 1.5 times 500 m, so the notification is removed
        // and "camera uit beeld" is logged.
        rij(51.9)
        assertNull(alarm())
        assertTrue(log(), log().contains("WACHT gestart: 2 punten, 1 milieuzones, afstand 500 m"))
        assertTrue(log(), log().contains("WACHT MELDING Camera 'A2 Maarssen' op 300 m"))
        assertTrue(log(), log().contains("WACHT camera uit beeld"))
    }

    @Test fun rijdendTellenCamerasNaastDeKoersNietMee() {
        dienst(camera)
        // Bearing 180 points south, away from the camera to the north, so 303 m gives no alarm.
        rij(52.0 - meter(303), snelheid = 20f, koers = 180f)  // van de camera af
        assertNull(alarm())
        rij(52.0 - meter(60), snelheid = 20f, koers = 180f)   // binnen 80 m telt hij toch
        assertEquals("Camera over 60 m", alarm())
        // Bearing 350 is 10 degrees off due north, where the camera lies, so the camera counts as
        // ahead.
        rij(52.0 - meter(203), snelheid = 20f, koers = 350f)  // 10 graden naast de koers
        assertEquals("Camera over 200 m", alarm())
    }

    /**
     * A camera is announced again only after the car has been more than 1.5 × 500 = 750 m away
     * from it.
     */
    @Test fun pasVoorbijAnderhalfKeerDeAfstandWordtEenPuntOpnieuwGemeld() {
        dienst(camera)
        rij(52.0 - meter(303))
        // 603 m lies between 500 and 750 m, so the alarm clears but the camera stays marked as
        // announced.
        rij(52.0 - meter(603))  // buiten bereik, maar binnen 750 m
        assertNull(alarm())
        rij(52.0 - meter(303))
        assertEquals("Camera over 300 m", alarm())
        assertEquals(1, gesproken().size)
        // 803 m is past 750 m, so the next approach to 303 m is spoken a second time.
        rij(52.0 - meter(803))
        rij(52.0 - meter(303))
        assertEquals(2, gesproken().size)
    }

    @Test fun milieuzoneBinnenEnAanDeRand() {
        // A warning distance of 1000 m puts the rearm threshold at 1500 m.
        dienst(camera, zone, afstand = 1000)
        // The point 52.005 N, 6.01 E lies inside zone 7.
        rij(52.005, 6.01)
        assertEquals("Je bent in een milieuzone", alarm())
        assertEquals(listOf("Let op, je rijdt een milieuzone in"), gesproken())
        // Just south of the zone's southern edge at 52.0 N, the zone is shown as 200 m away but
        // not spoken, since the car never left by 1500 m.
        rij(52.0 - 200 / 110_540.0, 6.01)
        assertEquals("Milieuzone over 200 m", alarm())
        // Back at longitude 5.0, about a degree west of the zone, 963 m from the camera is within
        // 1000 m and is spoken as 1 kilometre.
        rij(52.0 - meter(963))
        assertEquals("Let op, camera over 1 kilometer", gesproken().last())
        rij(52.005, 6.01)  // terug in de zone, na meer dan 1,5 keer de afstand ervandaan
        assertEquals(3, gesproken().size)
    }

    /**
     * With fine location revoked, the service stops itself and logs that starting failed.
     */
    @Test fun startFoutenLatenDeDienstNietVallen() {
        val zonder = dienst(camera, intrekken = true)
        assertTrue(shadowOf(zonder).isStoppedBySelf)
        assertTrue(log(), log().contains("WACHT starten mislukt"))
        // Unparsable camera text and a zone without a name or rings give 0 points and 0 zones, yet
        // the service still runs with a foreground notification.
        val kapot = dienst("geen json", """[{"id":1}]""")
        assertEquals("0 punten en 0 milieuzones, waarschuwt vanaf 500 m",
            shadowOf(kapot).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
    }
}
