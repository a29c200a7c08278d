package nl.briletro.routeplanner

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Start MainActivity zoals het systeem dat doet. */
fun start(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

/** De WebView die MainActivity als inhoud toont. */
fun MainActivity.web() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

/** Het brugobject dat MainActivity onder [naam] aan de pagina geeft. */
fun MainActivity.brug(naam: String): Any = shadowOf(web()).getJavascriptInterface(naam)

/** Roept een methode van een brug aan zoals de pagina dat doet (de brugklassen zijn privé). */
fun Any.roep(naam: String, vararg args: Any?): Any? =
    javaClass.methods.first { it.name == naam }.apply { isAccessible = true }.invoke(this, *args)

/** Een verzoek van de pagina, zoals de WebView het aan zijn client geeft. */
fun verzoek(adres: String): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(adres)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}
