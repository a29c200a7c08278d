package nl.briletro.routeplanner

import android.net.Uri
import android.webkit.WebResourceRequest

/** Een verzoek van de pagina, zoals de WebView het aan zijn client geeft. */
fun verzoek(adres: String): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(adres)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}
