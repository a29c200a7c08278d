package nl.briletro.routeplanner

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun startLaadtDePaginaUitDeAssets() {
        val activity = start()
        val web = activity.web()
        val adres = shadowOf(web).lastLoadedUrl
        assertEquals("https://appassets.androidplatform.net/assets/index.html", adres)
        val antwoord = shadowOf(web).webViewClient.shouldInterceptRequest(web, verzoek(adres))!!
        assertTrue(antwoord.data.readBytes().decodeToString().contains("<h1>Routeplanner</h1>"))
        val log = File(activity.filesDir, "ritlog.txt").readText()
        assertTrue(log, log.contains("APP   gestart, versie 2.3-server"))
    }
}
