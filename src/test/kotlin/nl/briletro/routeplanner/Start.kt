package nl.briletro.routeplanner

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Startvoorbeeld (geen test): Robolectric speelt de telefoon en start MainActivity zoals de
 * launcher dat doet, met de optionele "q" van de opdrachtregel (mvn -q test -Pstart -Dq=...).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        System.getProperty("q")?.takeIf { it.isNotEmpty() }?.let { intent.putExtra("q", it) }
        val activity = start(intent)
        val web = activity.web()
        val adres = shadowOf(web).lastLoadedUrl
        println("WebView laadt: $adres")
        val antwoord = shadowOf(web).webViewClient.shouldInterceptRequest(web, verzoek(adres))
        println("Antwoord (${antwoord?.mimeType}):")
        println(antwoord?.data?.readBytes()?.decodeToString())
        println("ritlog.txt:")
        print(File(activity.filesDir, "ritlog.txt").readText())
    }
}
