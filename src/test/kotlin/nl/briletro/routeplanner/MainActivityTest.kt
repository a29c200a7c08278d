/*
 * Checks MainActivity through its WebView and the bridge objects it hands to the page, reached by
 * reflection through the Hulp helpers. The tests cover loading the bundled page from the appassets
 * origin, speech, the rotating ritlog.txt, the floating window, the page's location and file
 * prompts, and keeping history across a recreate. Permission requests are answered with
 * beantwoord, which sends a result through the activity's result path so that the callbacks
 * waiting on it run.
 */
package nl.briletro.routeplanner

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.util.Rational
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebChromeClient
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Staat in voor het deel van de WebView-provider van de telefoon dat Robolectric mist: zet het
 * resultaat van de bestandskiezer om in de lijst die de pagina krijgt.
 */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowKiesParams {
    companion object {
        /**
         * Gives a one-element array only for RESULT_OK with a data URI. Any other result code, or
         * an intent without a URI, gives null.
         */
        @JvmStatic @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The origin the page is served from. Location prompts are expected to carry exactly this
     * origin.
     */
    private val pagina = "https://appassets.androidplatform.net"

    @Test fun startLaadtDePaginaUitDeAssets() {
        val activity = start()
        val web = activity.web()
        val adres = shadowOf(web).lastLoadedUrl
        // The page is loaded over https from the asset origin, not from a file URL.
        assertEquals("$pagina/assets/index.html", adres)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        // Fetches the page through the client's request interception, which serves the asset
        // bytes. The !! fails the test if no response comes back.
        val antwoord = shadowOf(web).webViewClient.shouldInterceptRequest(web, verzoek(adres))!!
        assertTrue(antwoord.data.readBytes().decodeToString().contains("<h1>Routeplanner</h1>"))
        val log = File(activity.filesDir, "ritlog.txt").readText()
        assertTrue(log, log.contains("APP   gestart, versie 2.3-server"))
        // AndroidConfig.server hands the page the build-time server address unchanged.
        assertEquals(BuildConfig.SERVER_URL, activity.brug("AndroidConfig").roep("server"))
    }

    @Test fun spraakSpreektNederlandsZodraDeMachineKlaarIs() {
        val spraak = start().brug("AndroidSpraak")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Text sent before the engine reports success is dropped, not held back, so "te vroeg"
        // never appears in the spoken list.
        spraak.roep("spreek", "te vroeg")
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        spraak.roep("spreek", "Sla rechtsaf")
        spraak.roep("spreek", "Daarna links")
        assertEquals(listOf("Sla rechtsaf", "Daarna links"), tts.spokenTextList)
        // Phrases are queued one after another instead of cutting each other off.
        assertEquals(TextToSpeech.QUEUE_ADD, tts.queueMode)
        assertEquals(Locale("nl", "NL"), tts.currentLanguage)
    }

    @Test fun paginaRegelsInDeLogDieOpzijGaatBoven3MB() {
        val activity = start()
        val log = File(activity.filesDir, "ritlog.txt")
        activity.brug("AndroidLog").roep("log", "route berekend")
        // Each page line becomes its own log line: a date and time, then the APP tag, then the
        // text.
        assertTrue(log.readText(), log.readText().contains(Regex("\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d APP   route berekend\n")))
        // Writes 3,000,001 bytes, just over the 3 MB limit, so the next log call has to rotate the
        // file.
        log.writeText("x".repeat(3_000_001))
        activity.brug("AndroidLog").roep("log", "nieuw")
        // The whole oversized file moves to ritlog-oud.txt without being cut.
        assertEquals(3_000_001L, File(activity.filesDir, "ritlog-oud.txt").length())
        // The new ritlog.txt holds only the new line; its 19-character timestamp is matched by the
        // character class.
        assertTrue(log.readText(), log.readText().matches(Regex("[-0-9 :]{19} APP   nieuw\n")))
    }

    @Test fun navigatieStuurtHetZwevendeVenster() {
        val activity = start()
        // While navigation is active, pipParams describes a 4:5 window with auto-enter on. Once
        // navigation stops, auto-enter is turned off.
        activity.brug("AndroidNav").roep("actief", true)
        val params = activity.roep("pipParams") as PictureInPictureParams
        assertEquals(Rational(4, 5), params.aspectRatio)
        assertTrue(params.isAutoEnterEnabled)
        activity.brug("AndroidNav").roep("actief", false)
        assertFalse((activity.roep("pipParams") as PictureInPictureParams).isAutoEnterEnabled)
        // Each change of the floating window is passed to the page by toggling the pip class on
        // body, and each change is logged.
        activity.onPictureInPictureModeChanged(true, Configuration())
        assertEquals("document.body.classList.toggle('pip', true)", shadowOf(activity.web()).lastEvaluatedJavascript)
        activity.onPictureInPictureModeChanged(false, Configuration())
        assertEquals("document.body.classList.toggle('pip', false)", shadowOf(activity.web()).lastEvaluatedJavascript)
        val log = File(activity.filesDir, "ritlog.txt").readText()
        assertTrue(log, log.contains("APP   zwevend venster aan") && log.contains("APP   zwevend venster uit"))
    }

    @Test fun locatievraagVanDePagina() {
        // Notifications are granted up front, so the watch start later in this test waits only on
        // the location answer.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val activity = start()
        val chrome = shadowOf(activity.web()).webChromeClient
        val antwoorden = mutableListOf<Boolean>()
        val callback = GeolocationPermissions.Callback { origin, toegestaan, onthouden ->
            assertEquals(pagina, origin); assertFalse(onthouden); antwoorden.add(toegestaan) }
        // Geweigerd: de pagina hoort nee.
        chrome.onGeolocationPermissionsShowPrompt(pagina, callback)
        val verzoek = shadowOf(activity).lastRequestedPermission
        // Without location permission, the page's prompt asks for both fine and coarse location.
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), verzoek.requestedPermissions.toList())
        activity.beantwoord(verzoek)
        // Denying both gives the page false. The callback asserts that the answer is never
        // remembered.
        assertEquals(listOf(false), antwoorden)
        // Een camera-wacht die intussen start, wacht op het antwoord; gegeven: de pagina hoort ja en de wacht start alsnog.
        chrome.onGeolocationPermissionsShowPrompt(pagina, callback)
        activity.brug("AndroidWacht").roep("start", "[]", "[]", 500)
        // A watch start made while the location request is still open does not start the service
        // yet.
        assertNull(shadowOf(app).nextStartedService)
        // The same open request is answered again, now with both permissions granted. The page
        // hears true and the held-back watch start goes ahead.
        activity.beantwoord(verzoek, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        assertEquals(listOf(false, true), antwoorden)
        assertNotNull(shadowOf(app).nextStartedService)
        // Met toestemming: meteen toegestaan, zonder verzoek.
        chrome.onGeolocationPermissionsShowPrompt(pagina, callback)
        // With permission already present, the callback fires at once and no new request is made.
        assertEquals(listOf(false, true, true), antwoorden)
    }

    /**
     * The shadow supplies parseResult, which turns the chooser's result intent into the list the
     * page receives.
     */
    @Config(shadows = [ShadowKiesParams::class])
    @Test fun bestandKiezenVoorDePagina() {
        val activity = start()
        val web = activity.web()
        val chrome = shadowOf(web).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val antwoorden = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>?> { antwoorden.add(it?.toList()) }
        // Returns true when a picker is actually launched.
        assertTrue(chrome.onShowFileChooser(web, callback, params))
        // Een tweede verzoek beantwoordt het openstaande eerst met null.
        assertTrue(chrome.onShowFileChooser(web, callback, params))
        assertEquals(listOf(null), antwoorden)
        val kies = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "*/*", kies.action to kies.type)
        val route = Uri.parse("content://downloads/route.gpx")
        // The same result is delivered twice, but only the first reaches the page, so the answers
        // end with a single list.
        shadowOf(activity).receiveResult(kies, Activity.RESULT_OK, Intent().setData(route))
        shadowOf(activity).receiveResult(kies, Activity.RESULT_OK, Intent().setData(route))
        assertEquals(listOf(null, listOf(route)), antwoorden)
        // Zonder kiezer-app: geen kiezer getoond.
        shadowOf(app).checkActivities(true)
        // With no picker app available, onShowFileChooser returns false and never calls the
        // callback, so there are still only two answers.
        assertFalse(chrome.onShowFileChooser(web, callback, params))
        assertEquals(2, antwoorden.size)
    }

    @Test fun geschiedenisBlijftBijHerstarten() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(controller.get().web()).pushEntryToHistory("$pagina/assets/index.html#route")
        // recreate tears down and rebuilds the activity through saved state. The new WebView
        // brings back the pushed entry, fragment included.
        controller.recreate()
        val web = controller.get().web()
        assertEquals("$pagina/assets/index.html#route", web.copyBackForwardList().currentItem?.url)
    }
}
