/*
 * Runs the koppel flow end to end against a local HTTP server started once per class from
 * stubs/SignageApiStub.java. Each test sets the network capabilities and stores the server's
 * address as api_base_url, with an optional saved code. It then starts MainActivity and alternates
 * main-looper idling with short real sleeps until a WebView URL or a toast shows up. The server
 * prints one line per request, and a daemon thread collects these lines so tests can count
 * requests and their status.
 */
package nl.talrolor.screenmate

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue

// Jobs 1-3 tegen de stand-in van de signage-API (stubs/) op 127.0.0.1
@RunWith(RobolectricTestRunner::class)
class KoppelenTest {

    companion object {
        private lateinit var stub: Process
        private lateinit var api: String
        /**
         * Shared by all tests and never cleared, so the counts stay right only while each code is
         * used in a single test.
         */
        private val verzoeken = ConcurrentLinkedQueue<String>()

        @BeforeClass @JvmStatic
        fun startStub() {
            // Port 0 lets the system pick a free port, and the java launcher runs the single
            // source file directly.
            stub = ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/SignageApiStub.java", "stubs/codes.properties", "0").redirectErrorStream(true).start()
            val uit = stub.inputStream.bufferedReader()
            // readLine blocks until the server announces itself; the text after the marker is its
            // base address.
            api = uit.readLine().substringAfter("luistert op ")
            // A daemon thread, so the reader does not keep the test JVM alive; it ends when the
            // stream closes.
            Thread { uit.forEachLine { verzoeken.add(it) } }.apply { isDaemon = true }.start()
        }

        @AfterClass @JvmStatic
        fun stopStub() = stub.destroy()
    }

    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ScreenMatePrefs", Context.MODE_PRIVATE)

    /**
     * INTERNET is always set; VALIDATED only when asked for, which the no-network test leaves off.
     */
    private fun netwerk(gevalideerd: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (gevalideerd) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun start(code: String?, gevalideerd: Boolean = true): MainActivity {
        netwerk(gevalideerd)
        // A null code removes the key, as putString with a null value does in SharedPreferences.
        prefs.edit().putString("api_base_url", api).putString("saved_koppelcode", code).apply()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun geladenUrl(activity: MainActivity) = shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl

    // De HTTP-aanroep loopt op een echte thread; de klok van de hoofdthread loopt mee tot het resultaat er is
    private fun wachtTot(voorwaarde: () -> Boolean) {
        // At most 400 rounds of 500 ms looper time and 25 ms real time each, so about 200 s and 10
        // s in all before the test fails.
        repeat(400) {
            if (voorwaarde()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(25)
        }
        fail("niet bereikt")
    }

    @Test
    fun koppelenMetKnopLaadtPaginaVanDeCode() {
        val activity = start(null)
        val dialog = ShadowDialog.getLatestDialog()
        // The surrounding spaces are expected to be trimmed before the code is stored.
        dialog.findViewById<EditText>(R.id.koppelcodeEditText).setText(" HAL-01 ")
        dialog.findViewById<Button>(R.id.confirmButton).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("HAL-01", prefs.getString("saved_koppelcode", null))
        wachtTot { geladenUrl(activity) == "https://example.org/scherm/hal" }
    }

    @Test
    fun koppelenMetDoneCodeertCodeEnHoudtHttp() {
        val activity = start(null)
        val dialog = ShadowDialog.getLatestDialog()
        val veld = dialog.findViewById<EditText>(R.id.koppelcodeEditText)
        veld.setText("KANTINE 2")
        // The Done action confirms like the button does; the space reaches the server encoded,
        // where it is logged decoded, and the http address is loaded unchanged.
        veld.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertFalse(dialog.isShowing)
        wachtTot { geladenUrl(activity) == "http://example.org/scherm/kantine" }
        assertTrue(verzoeken.contains("GET code=KANTINE 2 -> 200"))
    }

    @Test
    fun legeCodeHoudtDialoogOpen() {
        start(null)
        val dialog = ShadowDialog.getLatestDialog()
        val veld = dialog.findViewById<EditText>(R.id.koppelcodeEditText)
        veld.setText("   ")
        // Both the button and the Done action reject a blank code with the same toast.
        dialog.findViewById<Button>(R.id.confirmButton).performClick()
        assertEquals("Code mag niet leeg zijn", ShadowToast.getTextOfLatestToast())
        // Cleared so that the next check proves the Done path shows the toast as well.
        ShadowToast.reset()
        veld.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("Code mag niet leeg zijn", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        assertNull(prefs.getString("saved_koppelcode", null))
    }

    @Test
    fun opgeslagenCodeLaadtNa8sUrlMetHttps() {
        val activity = start("ZONDERSCHEMA")
        assertNull(ShadowDialog.getLatestDialog())
        // Nothing is loaded during the first 7 s of looper time after a start with a saved code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertNull(geladenUrl(activity))
        wachtTot { geladenUrl(activity) == "https://example.org/scherm/zonder-schema" }
        // The loaded address is also stored as saved_url.
        assertEquals("https://example.org/scherm/zonder-schema", prefs.getString("saved_url", null))
    }

    @Test
    fun onbekendeCodeNaDriePogingenFoutmelding() {
        val activity = start("ONBEKEND")
        wachtTot { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Fout bij ophalen URL: API-fout: 404", ShadowToast.getTextOfLatestToast())
        // Exactly three requests end in 404 before the error toast appears.
        assertEquals(3, verzoeken.count { it == "GET code=ONBEKEND -> 404" })
        assertNull(geladenUrl(activity))
    }

    @Test
    fun geenGevalideerdNetwerkGeenVerzoek() {
        start("GEEN-NET", gevalideerd = false)
        wachtTot { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Geen netwerkverbinding beschikbaar", ShadowToast.getTextOfLatestToast())
        // No request for this code reaches the server without a validated network.
        assertTrue(verzoeken.none { "GEEN-NET" in it })
    }

    @Test
    fun paginafoutAlleenVoorHoofdframeGemeld() {
        val activity = start("HAL-01")
        val webView = activity.findViewById<WebView>(R.id.webView)
        val fout = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        fun verzoek(hoofdframe: Boolean) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://example.org/scherm/hal")
            override fun isForMainFrame() = hoofdframe
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The client's onReceivedError is called directly: a subframe error shows no toast, and a
        // main-frame error shows one with the description.
        shadowOf(webView).webViewClient.onReceivedError(webView, verzoek(false), fout)
        assertNull(ShadowToast.getTextOfLatestToast())
        shadowOf(webView).webViewClient.onReceivedError(webView, verzoek(true), fout)
        assertEquals("Fout bij laden pagina: net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast())
    }
}
