package nl.briletro.routeplanner

import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun startLaadtDePaginaUitDeAssets() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val adres = shadowOf(web).lastLoadedUrl
        assertEquals("https://appassets.androidplatform.net/assets/index.html", adres)
        val antwoord = shadowOf(web).webViewClient.shouldInterceptRequest(web, verzoek(adres))!!
        assertTrue(antwoord.data.readBytes().decodeToString().contains("<h1>Routeplanner</h1>"))
        val log = File(activity.filesDir, "ritlog.txt").readText()
        assertTrue(log, log.contains("APP   gestart, versie 2.3-server"))
    }
}
