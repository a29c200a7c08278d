package nl.briletro.routeplanner

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Logboek op het toestel, in de privé-bestandenmap van de app.
 */
object Ritlog {
    private val tijd = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private const val MAX_BYTES = 3_000_000L

    /**
     * Synchronized so lines from different threads are not interleaved and rotation happens once.
     */
    @Synchronized
    fun schrijf(context: Context, regel: String) {
        try {
            val bestand = File(context.filesDir, "ritlog.txt")
            // te groot: huidige log opzij zetten als ritlog-oud.txt
            if (bestand.length() > MAX_BYTES) {
                bestand.renameTo(File(context.filesDir, "ritlog-oud.txt"))
            }
            // After a successful rename this append creates a new ritlog.txt.
            bestand.appendText("${tijd.format(Date())} $regel\n")
        } catch (_: Exception) {
            // logregel nooit de app onderuit laten halen
        }
    }
}
