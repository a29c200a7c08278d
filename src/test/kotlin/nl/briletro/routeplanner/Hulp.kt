package nl.briletro.routeplanner

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.PermissionsRequest

/** Start MainActivity zoals het systeem dat doet. */
fun start(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

/** De WebView die MainActivity als inhoud toont. */
fun MainActivity.web() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

/** Het brugobject dat MainActivity onder [naam] aan de pagina geeft. */
fun MainActivity.brug(naam: String): Any = shadowOf(web()).getJavascriptInterface(naam)

/** Roept een methode aan zoals de pagina (of het systeem) dat doet; brugklassen en -methoden zijn privé. */
fun Any.roep(naam: String, vararg args: Any?): Any? =
    javaClass.declaredMethods.first { it.name == naam }.apply { isAccessible = true }.invoke(this, *args)

/** Beantwoordt een toestemmingsverzoek zoals het systeem dat doet: [gegeven] wel, de rest niet. */
fun MainActivity.beantwoord(verzoek: PermissionsRequest, vararg gegeven: String) {
    shadowOf(application).grantPermissions(*gegeven)
    val uitkomst = verzoek.requestedPermissions.map { if (it in gegeven) PERMISSION_GRANTED else PERMISSION_DENIED }
    shadowOf(this).internalCallDispatchActivityResult("@android:requestPermissions:", verzoek.requestCode, Activity.RESULT_OK,
        Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, verzoek.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, uitkomst.toIntArray()))
}

/** Een verzoek van de pagina, zoals de WebView het aan zijn client geeft. */
fun verzoek(adres: String): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(adres)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}
