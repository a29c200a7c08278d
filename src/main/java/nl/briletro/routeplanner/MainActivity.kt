/*
 * Hosts a web app in a full-screen WebView that loads from the virtual host
 * appassets.androidplatform.net, and exposes native features to the page as JavaScript interfaces.
 * The page can use text-to-speech, a foreground watcher service, shared logging, offline package
 * downloads and a navigation flag that drives picture-in-picture. Page requests pass through the
 * WebView client: tile paths go to Offline, missing font files get an empty response, and
 * everything else goes to the asset loader. Links to other hosts open in other apps. Permission
 * and file-chooser flows keep their pending state in fields until onRequestPermissionsResult or
 * onActivityResult answers it.
 */
package nl.briletro.routeplanner

import android.Manifest
import android.app.Activity
import android.app.PictureInPictureParams
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Rational
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Thin native shell around the web app. The WebView is served from the virtual
 * https host appassets.androidplatform.net. Browser geolocation, text-to-speech
 * and a few other features are bridged to Android APIs.
 */
class MainActivity : Activity() {

    private lateinit var web: WebView
    private var spraak: TextToSpeech? = null
    /**
     * Set only in the text-to-speech init callback on success, so spreek drops any text that
     * arrives before the engine is ready.
     */
    private var spraakKlaar = false
    /**
     * Holds the page's pending file-chooser callback until onActivityResult answers it, or until a
     * newer chooser replaces it.
     */
    private var bestandCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Saved with locatieOrigin while the runtime location prompt is open, so the result handler
     * can answer the page's geolocation request.
     */
    private var locatieCallback: GeolocationPermissions.Callback? = null
    private var locatieOrigin: String? = null
    /**
     * True while a watcher start is waiting for permissions; it is cleared once the service starts
     * or the request is refused.
     */
    private var wachtGewenst = false
    /**
     * Drives picture-in-picture: auto-enter on API 31 and above through pipParams, and manual
     * entry in onUserLeaveHint below that.
     */
    private var navActief = false

    private companion object {
        private const val START_URL = "https://appassets.androidplatform.net/assets/index.html"
        /**
         * Request codes that let onRequestPermissionsResult and onActivityResult tell the three
         * flows apart.
         */
        private const val VERZOEK_LOCATIE = 1
        private const val VERZOEK_BESTAND = 2
        private const val VERZOEK_WACHT = 3
    }

    /**
     * Uses a fixed 4:5 window. Auto-enter follows navActief, so the params must be rebuilt and set
     * again whenever navActief changes.
     */
    private fun pipParams(): PictureInPictureParams {
        val b = PictureInPictureParams.Builder().setAspectRatio(Rational(4, 5))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) b.setAutoEnterEnabled(navActief)
        return b.build()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Below API 31 there is no auto-enter, so the window is entered by hand when the user
        // leaves during navigation.
        if (navActief && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) enterPictureInPictureMode(pipParams())
    }

    override fun onPictureInPictureModeChanged(inPip: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(inPip, newConfig)
        Ritlog.schrijf(this, "APP   zwevend venster " + (if (inPip) "aan" else "uit"))
        // Lets the page restyle itself for the 4:5 picture-in-picture window
        web.evaluateJavascript("document.body.classList.toggle('pip', $inPip)", null)
    }

    /**
     * Only fine location counts as granted, so a coarse-only grant still triggers a request.
     */
    private fun heeftLocatie() =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Builds the list of missing permissions. Example: on API 33 with location granted but
     * notifications not, nodig holds only POST_NOTIFICATIONS. The request is sent and the method
     * returns with wachtGewenst still true, so the result handler can finish the start.
     */
    private fun startWacht() {
        wachtGewenst = true
        val nodig = mutableListOf<String>()
        if (!heeftLocatie()) {
            nodig.add(Manifest.permission.ACCESS_FINE_LOCATION)
            nodig.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) nodig.add(Manifest.permission.POST_NOTIFICATIONS)
        if (nodig.isNotEmpty()) {
            requestPermissions(nodig.toTypedArray(), VERZOEK_WACHT)
            return
        }
        wachtGewenst = false
        startForegroundService(Intent(this, CameraWachtService::class.java))
    }

    /** JS hands over the camera list and controls the watcher. */
    private inner class Wacht {
        /**
         * Runs on the WebView's JavaScript thread. The cameras, zones and afstand values are
         * stored in the "wacht" preferences first, then startWacht is moved to the UI thread
         * because it touches activity state and requests permissions.
         */
        @JavascriptInterface fun start(camerasJson: String, zonesJson: String, afstand: Int) {
            getSharedPreferences(CameraWachtService.PREFS, MODE_PRIVATE).edit()
                .putString(CameraWachtService.PREF_CAMERAS, camerasJson).putString(CameraWachtService.PREF_ZONES, zonesJson)
                .putInt(CameraWachtService.PREF_AFSTAND, afstand).apply()
            runOnUiThread { startWacht() }
        }
        @JavascriptInterface fun stop() {
            // Clearing wachtGewenst keeps a later VERZOEK_LOCATIE result from calling startWacht
            // again.
            runOnUiThread { wachtGewenst = false; stopService(Intent(this@MainActivity, CameraWachtService::class.java)) }
        }
    }

    private inner class Nav {
        @JavascriptInterface fun actief(aan: Boolean) {
            // Moved to the UI thread because setPictureInPictureParams is an activity call and
            // navActief is also read there.
            runOnUiThread { navActief = aan; setPictureInPictureParams(pipParams()) }
        }
    }

    /** JS log lines land in the same log as native events. */
    private inner class Log {
        @JavascriptInterface fun log(regel: String) {
            Ritlog.schrijf(this@MainActivity, "APP   $regel")
        }
    }

    /** Tells the page which server to use. */
    private inner class Config {
        @JavascriptInterface fun server(): String = BuildConfig.SERVER_URL
    }

    inner class OfflineBrug {
        @Throws(JSONException::class)
        @JavascriptInterface fun pakketten(): String = Offline.pakketten(this@MainActivity)
        @JavascriptInterface fun download(id: String, adres: String) {
            // The id must be 1 to 40 lowercase letters, digits or hyphens, so it can be put inside
            // the single-quoted script literal below as is. Any other id is ignored.
            if (!Regex("[a-z0-9-]{1,40}").matches(id)) return
            // Progress callbacks are posted to the UI thread, so the WebView is only touched from
            // the UI thread, whatever thread Offline reports from.
            Offline.download(this@MainActivity, id, adres) { procent, status ->
                runOnUiThread {
                    // JSONObject.quote makes status a JavaScript string literal. The
                    // window.offlineVoortgang guard skips the call if the page has not defined it.
                    web.evaluateJavascript("window.offlineVoortgang && window.offlineVoortgang('$id', $procent, ${JSONObject.quote(status)})", null)
                }
            }
        }
        @JavascriptInterface fun verwijder(id: String) {
            if (Regex("[a-z0-9-]{1,40}").matches(id)) Offline.verwijder(this@MainActivity, id)
        }
    }

    private inner class Spraak {
        @JavascriptInterface fun spreek(tekst: String) {
            // QUEUE_ADD queues each phrase behind any speech already playing instead of cutting it
            // off.
            if (spraakKlaar) spraak?.speak(tekst, TextToSpeech.QUEUE_ADD, null, "nav")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on while the app is open
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        web = WebView(this)
        setContentView(web)

        // Engine setup is asynchronous. The nl-NL language is set and spraakKlaar flipped only
        // after a SUCCESS status.
        spraak = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) { spraak?.language = Locale("nl", "NL"); spraakKlaar = true }
        }
        // The interfaces are registered before loadUrl, because the WebView injects them only on
        // the next page load. Each name becomes a global object on the page.
        web.addJavascriptInterface(Spraak(), "AndroidSpraak")
        web.addJavascriptInterface(Wacht(), "AndroidWacht")
        web.addJavascriptInterface(Log(), "AndroidLog")
        web.addJavascriptInterface(Nav(), "AndroidNav")
        web.addJavascriptInterface(Config(), "AndroidConfig")
        web.addJavascriptInterface(OfflineBrug(), "AndroidOffline")
        Ritlog.schrijf(this,
            "APP   gestart, versie ${packageManager.getPackageInfo(packageName, 0).versionName}, " +
            "${Build.MODEL} Android ${Build.VERSION.RELEASE}")

        // Maps /assets/ on the default appassets.androidplatform.net host to files packaged in the
        // APK.
        val assets = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this)).build()

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setGeolocationEnabled(true)
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        web.webViewClient = object : WebViewClient() {
            // The checks run in order: tiles, then missing fonts, then the asset loader. Example:
            // /tegels/14/8412/5384.png gives segments tegels, 14, 8412 and 5384.png, so z=14,
            // x=8412 and y=5384 after the extension is cut. A non-numeric part falls through to
            // the asset loader.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url
                if (url.host == "appassets.androidplatform.net") {
                    // Tile requests (/tegels/z/x/y) are answered from the downloaded packages
                    val deel = url.pathSegments
                    if (deel.size == 4 && deel[0] == "tegels") {
                        val z = deel[1].toIntOrNull(); val x = deel[2].toIntOrNull()
                        val y = deel[3].substringBefore('.').toIntOrNull()
                        if (z != null && x != null && y != null) {
                            return Offline.tegel(this@MainActivity, z, x, y)
                        }
                    }
                    // Font files that are not in the assets get an empty response
                    val pad = url.path ?: ""
                    // The existence check uses the path without the /assets/ prefix, since that is
                    // how asset files are named.
                    if (pad.startsWith("/assets/kaartstijl/fonts/") &&
                        !Offline.assetBestaat(this@MainActivity, pad.removePrefix("/assets/"))
                    ) return Offline.leeg()
                }
                // The loader returns null for other hosts and paths, which leaves the WebView to
                // fetch them normally.
                return assets.shouldInterceptRequest(url)
            }
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Pages on the app's own host stay in the WebView. Any other URL goes to an
                // ACTION_VIEW intent, and true is returned even when no app handles it, so the
                // WebView never navigates away.
                if (request.url.host == "appassets.androidplatform.net") return false
                try { startActivity(Intent(Intent.ACTION_VIEW, request.url)) } catch (_: ActivityNotFoundException) {}
                return true
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(
                origin: String, callback: GeolocationPermissions.Callback,
            ) {
                // Permission is already held, so the page is allowed at once. The last argument
                // false means the WebView does not remember the decision.
                if (heeftLocatie()) callback.invoke(origin, true, false)
                else {
                    locatieOrigin = origin; locatieCallback = callback
                    requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                        VERZOEK_LOCATIE,
                    )
                }
            }
            override fun onShowFileChooser(
                view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams,
            ): Boolean {
                // A leftover callback is answered with null before it is replaced, so the earlier
                // chooser request is not left open.
                bestandCallback?.onReceiveValue(null)
                bestandCallback = callback
                val kies = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                // If no picker app exists, the callback is dropped and false tells the WebView
                // that no chooser was shown.
                return try { startActivityForResult(kies, VERZOEK_BESTAND); true }
                catch (_: ActivityNotFoundException) { bestandCallback = null; false }
            }
        }
        if (savedInstanceState == null) {
            // An optional "q" extra is appended to the start URL verbatim, with no separator added.
            web.loadUrl(START_URL + (intent.getStringExtra("q") ?: ""))
        } else web.restoreState(savedInstanceState)
    }

    override fun onDestroy() { spraak?.shutdown(); super.onDestroy() }
    /**
     * Saves the WebView's back/forward state so the restoreState branch in onCreate can rebuild it
     * after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); web.saveState(outState) }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // The page gets whatever location state now holds. A watcher start that was waiting is
            // then retried, and it may still ask for notifications.
            VERZOEK_LOCATIE -> { locatieCallback?.invoke(locatieOrigin, heeftLocatie(), false); locatieCallback = null
                if (wachtGewenst) startWacht() }
            // The service starts as long as fine location is granted, even if notifications were
            // refused. If location is not granted, wachtGewenst stays true only when grantResults
            // is empty, that is, when the request was interrupted.
            VERZOEK_WACHT -> if (heeftLocatie()) { wachtGewenst = false
                startForegroundService(Intent(this, CameraWachtService::class.java)) }
            else if (grantResults.isNotEmpty()) wachtGewenst = false
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != VERZOEK_BESTAND) return
        // parseResult turns the activity result into the Uri array the callback expects. The
        // callback is cleared afterwards so it is answered only once.
        bestandCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
        bestandCallback = null
    }
}
