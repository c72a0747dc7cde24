/*
 * Runs a full-screen kiosk activity that turns a stored pairing code into a web address and shows
 * that address in a WebView. On start it hides the system bars and reads the saved code. With no
 * code it asks for one in a dialog; with a code it waits, checks the network, asks an HTTP API for
 * the address with retries, stores it and loads it. The same SharedPreferences hold the code, the
 * last address and the admin settings, which a hidden admin menu edits. The menu opens from key
 * presses, and the companion object arms or cancels a daily restart alarm.
 */
package nl.talrolor.screenmate

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class MainActivity : AppCompatActivity() {


    /**
     * Set in onCreate from the layout before setupWebView runs, so any method that uses it may
     * only run after that point.
     */
    private lateinit var webView: WebView
    /**
     * Assigned in onCreate before the crash handler is installed and before the saved code is
     * read, because both of those read it.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Shared log tag for every message in this activity; the companion object logs with the same
     * literal because it has no instance to read this from.
     */
    val TAG = "ScreenMate"

    /**
     * Recent key codes, appended by both the arrow-key check and the volume check in
     * dispatchKeyEvent, so entries from one gesture can stay in the list while the other gesture
     * is being checked.
     */
    private val keySequence = mutableListOf<Int>()
    /**
     * The arrow pattern that opens the admin menu: right, right, left, left, compared against the
     * last four entries of keySequence.
     */
    private val konamiSequence = listOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT)
    /**
     * Keys that open the admin menu on their first down event; the list holds only the Menu key.
     */
    private val menuKeyCombination = listOf(KeyEvent.KEYCODE_MENU)
    /**
     * Wall-clock time in milliseconds of the last arrow press, used to expire keySequence after a
     * pause.
     */
    private var lastKeyTime = 0L
    /**
     * Longest gap in milliseconds allowed between arrow presses; for example, a press 2500 ms
     * after the previous one clears the list before the new key is added.
     */
    private val SEQUENCE_TIMEOUT = 2000
    private var isWebViewLoaded = false

    // Voor het detecteren van lange drukken
    private var longPressHandler: Handler? = null
    /**
     * Delay before longPressRunnable opens the admin menu, so a tracked key has to stay down for
     * 3000 ms.
     */
    private val LONG_PRESS_DURATION = 3000L // 3 seconden voor lange druk
    /**
     * Key whose long-press timer is pending; -1 means no timer, and both dispatchKeyEvent and
     * longPressRunnable reset it to -1.
     */
    private var currentLongPressKey = -1

    // Activity opnieuw aanmaken bij scherm aan
    private val screenReceiver = object : android.content.BroadcastReceiver() {
        // Only ACTION_SCREEN_ON does anything, because onCreate registers the receiver only for
        // that action.
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_SCREEN_ON) {
                Log.d(TAG, "📺 Scherm aan – Activity recreate na 1s")
                // The recreate runs one second later on the main looper, and it is checked again
                // at that moment so an activity that finished during the wait is not recreated.
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    if (!this@MainActivity.isFinishing && !this@MainActivity.isDestroyed) {
                        recreate()
                    }
                }, 1000)
            }
        }
    }


    /**
     * Returns true only when an active network exists and reports both internet access and
     * validated connectivity, so a connection that the system has not validated counts as
     * unavailable.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * The order matters: window flags are set first, then the layout is inflated, then the WebView
     * is looked up and configured, then preferences are opened. After that the crash handler and
     * screen receiver are installed, and the saved code decides between the dialog and loading the
     * page.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets a fixed dark background on the window behind the content.
        window.decorView.setBackgroundColor(Color.parseColor("#230344"))
        WebView.setWebContentsDebuggingEnabled(true)

        // Verberg alle vaste elementen: statusbalk, navigatiebalk, notificatiebalk
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )

        // Voorkom dat het toetsenbord wordt getoond bij activiteiten
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // Schakel automatische rotatie in
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        // Initialiseer de handler voor lange drukken
        longPressHandler = Handler(Looper.getMainLooper())

        // Must come before findViewById, which can only find the WebView once the layout is
        // inflated.
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        setupWebView()
        // Private preferences file holding the pairing code, the last address, the API base
        // address and the admin settings.
        sharedPreferences = getSharedPreferences("ScreenMatePrefs", Context.MODE_PRIVATE)

        // Stel een handler in voor alle niet-afgevangen uitzonderingen
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e(TAG, "❌ Onbehandelde uitzondering: ${throwable.message}", throwable)
            // Als de app crasht, kunnen we deze zelf herstarten
            if (sharedPreferences.getBoolean("setting_restart_on_crash", true)) {
                // When the restart-on-crash setting is on, which it is by default, an alarm is
                // armed 3 seconds ahead before the process is killed, so the launcher intent
                // starts the app again.
                scheduleAppRestart(3000)
            }
            // Beëindig het proces, anders blijft de app hangen met een dode hoofdthread
            android.os.Process.killProcess(android.os.Process.myPid())
        }

        // Registered here and unregistered in onDestroy, so each activity instance, including each
        // one made by recreate, has its own registration.
        registerReceiver(screenReceiver, IntentFilter(Intent.ACTION_SCREEN_ON))

        // An empty stored code counts the same as a missing one and shows the entry dialog.
        val savedKoppelcode = sharedPreferences.getString("saved_koppelcode", null)
        if (savedKoppelcode.isNullOrEmpty()) {
            showCustomCodeDialog()
        } else {
            fetchUrlAndLoad(savedKoppelcode)
        }

        Log.d(TAG, "MainActivity geïnitialiseerd, toetsondersteuning actief voor meerdere platforms")
    }

    /**
     * Removing the stored code means the next onCreate also shows the dialog, not only this call.
     */
    fun resetKoppelcodeAndReload() {
        sharedPreferences.edit().remove("saved_koppelcode").apply()
        isWebViewLoaded = false
        showCustomCodeDialog()
    }

    /**
     * Builds a dialog that cannot be cancelled, so it closes only when a non-empty code is
     * submitted by the keyboard Done action or the button. Any exception while building it is
     * shown as a toast instead of crashing the activity.
     */
    private fun showCustomCodeDialog() {
        try {
            val dialogView = LayoutInflater.from(this).inflate(R.layout.custom_code_dialog, null)
            val koppelcodeEditText = dialogView.findViewById<EditText>(R.id.koppelcodeEditText)
            val confirmButton = dialogView.findViewById<Button>(R.id.confirmButton)
            
            // Maak de dialoogvenster correct
            val dialog = AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create()
            
            // Stel de invoervalidatie in
            koppelcodeEditText.imeOptions = EditorInfo.IME_ACTION_DONE
            // Handles only the Done action; returning false for other actions leaves them to the
            // default handling.
            koppelcodeEditText.setOnEditorActionListener { textView, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Verberg het toetsenbord als de gebruiker klaar is
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(textView.windowToken, 0)
                    
                    // Als de gebruiker op enter klikt, gebruik direct de huidige waarde
                    val code = koppelcodeEditText.text.toString().trim()
                    // The empty check is done here, so processKoppelcode is never called with an
                    // empty code from this path.
                    if (code.isNotEmpty()) {
                        processKoppelcode(code)
                        dialog.dismiss()
                    } else {
                        Toast.makeText(this, "Code mag niet leeg zijn", Toast.LENGTH_SHORT).show()
                    }
                    true
                } else {
                    false
                }
            }
            
            // Stel de bevestigingsknop in
            confirmButton.setOnClickListener {
                try {
                    val code = koppelcodeEditText.text.toString().trim()
                    // An empty code is passed on as well; processKoppelcode then only shows a
                    // toast, and the check below keeps the dialog open.
                    processKoppelcode(code)
                    // Laat de dialoog open zodat een lege code opnieuw ingevoerd kan worden
                    if (code.isNotEmpty()) {
                        // The dialog closes only for a non-empty trimmed code, which
                        // processKoppelcode has already stored.
                        dialog.dismiss()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Fout in confirmButton klik: ${e.message}", e)
                    Toast.makeText(this, "Fout: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
            
            // Toon de dialoogvenster correct
            dialog.show()
            
            // Focus op het invoerveld en geef de focus correct door
            koppelcodeEditText.requestFocus()
            
            // Toon het schermtoetsenbord
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Asks for the soft keyboard after show and requestFocus, because the field has to be
            // attached and focused for the request to act on it.
            imm.showSoftInput(koppelcodeEditText, InputMethodManager.SHOW_IMPLICIT)
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Fout bij tonen dialoog: ${e.message}", e)
            Toast.makeText(this, "Kon dialoogvenster niet tonen: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
    
    /**
     * Stores the code before the fetch starts, so onCreate retries the same code on the next
     * launch even if this fetch fails. Failures inside the fetch coroutine are reported there; the
     * catch here covers only exceptions thrown while starting it.
     */
    private fun processKoppelcode(code: String) {
        if (code.isNotEmpty()) {
            sharedPreferences.edit().putString("saved_koppelcode", code).apply()
            try {
                fetchUrlAndLoad(code)
            } catch (e: Exception) {
                Log.e(TAG, "❌ Fout bij fetchUrlAndLoad: ${e.message}", e)
                Toast.makeText(this, "Fout bij laden: ${e.message}", Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(this, "Code mag niet leeg zijn", Toast.LENGTH_SHORT).show()
        }
    }

    // Toon een vriendelijk gestylde admin-menu.
    // Bevat app-instellingen zoals auto-start, dagelijks herstarten en
    // herstart-bij-fout — opgeslagen in SharedPreferences.
    // Roep aan via lange druk (3 sec), de menu-toets, een pijltjescombinatie of een volumecombinatie.
    private fun showAdminMenu() {
        // Runs on the UI thread so the menu can be opened from any caller; dispatchKeyEvent and
        // the long-press runnable both already run on the main looper.
        runOnUiThread {
            Log.d(TAG, "Toon admin menu")

            // ── Lees huidige instellingen ──────────────────────────────
            val sp = sharedPreferences
            val autoStart           = sp.getBoolean("setting_auto_start", false)
            val dailyRestart        = sp.getBoolean("setting_daily_restart", false)
            // Defaults give 01:00 when no restart time has been stored yet.
            val restartHour         = sp.getInt("setting_daily_restart_hour", 1)
            val restartMinute       = sp.getInt("setting_daily_restart_minute", 0)
            val restartOnCrash      = sp.getBoolean("setting_restart_on_crash", true)

            // ── Bouw dialoogvenster opbouw ─────────────────────────────
            val scrollView = android.widget.ScrollView(this)
            val layout = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                setPadding(48, 16, 48, 24)
            }
            scrollView.addView(layout)

            // Hulp-functie: klein sectie-label
            fun addSectionHeader(text: String) {
                layout.addView(android.widget.TextView(this).apply {
                    setText(text)
                    setTextColor(Color.parseColor("#9E9E9E"))
                    textSize = 11f
                    setPadding(0, 28, 0, 6)
                    typeface = android.graphics.Typeface.DEFAULT_BOLD
                    isAllCaps = true
                })
            }

            // Hulp-functie: checkbox met label
            fun addCheckBox(label: String, checked: Boolean): android.widget.CheckBox {
                val cb = android.widget.CheckBox(this).apply {
                    text = label
                    isChecked = checked
                    textSize = 15f
                    setPadding(0, 6, 0, 6)
                }
                layout.addView(cb)
                return cb
            }

            // Hulp-functie: knop voor actie-item (direct uitvoeren)
            fun addActionButton(label: String, action: () -> Unit): android.widget.Button {
                val button = android.widget.Button(this).apply {
                    text = label
                    textSize = 14f
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { setMargins(0, 6, 0, 0) }
                    setOnClickListener { action() }
                }
                layout.addView(button)
                return button
            }

            // ── Instellingen sectie ────────────────────────────────────
            addSectionHeader("Instellingen")

            val cbAutoStart = addCheckBox(
                "App starten bij opstarten apparaat",
                autoStart
            )
            // The label shows the stored time with two digits each, for example hour 1 and minute
            // 5 give 01:05.
            val cbDailyRestart = addCheckBox(
                "Dagelijks herstarten om ${String.format("%02d:%02d", restartHour, restartMinute)}",
                dailyRestart
            )

            // Knop voor herstart tijd
            val btnSetTime = android.widget.Button(this).apply {
                text = "Herstarttijd instellen"
                textSize = 12f
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(48, 0, 0, 6) }
            }
            layout.addView(btnSetTime)

            val cbRestartOnCrash = addCheckBox(
                "App automatisch herstarten bij fout",
                restartOnCrash
            )

            // ── Actie sectie ──────────────────────────────────────────
            addSectionHeader("Acties")
            // Declared before the action buttons so their lambdas capture this variable and see
            // the dialog that is assigned after them.
            var adminDialog: androidx.appcompat.app.AlertDialog? = null

            // Each action that changes the screen first dismisses the menu through the captured
            // variable.
            addActionButton("Pagina vernieuwen") {
                adminDialog?.dismiss()
                webView.reload()
            }
            addActionButton("Nu herstarten") {
                adminDialog?.dismiss()
                Handler(Looper.getMainLooper()).postDelayed({ recreate() }, 300)
            }
            addActionButton("Reset koppelcode") {
                adminDialog?.dismiss()
                resetKoppelcodeAndReload()
            }
            // This action leaves the menu open and shows the last address stored by
            // fetchUrlAndLoad, or a placeholder text if none has been stored.
            addActionButton("Toon huidige URL") {
                val url = sharedPreferences.getString("saved_url", "Niet beschikbaar")
                Toast.makeText(this@MainActivity, url, Toast.LENGTH_LONG).show()
            }
            addActionButton("App afsluiten") {
                adminDialog?.dismiss()
                finish()
            }

            // ── Dialoog opbouw ────────────────────────────────────────
            adminDialog = AlertDialog.Builder(this)
                .setTitle("Beheerdersmenu")
                .setView(scrollView)
                .setPositiveButton("Opslaan") { _, _ ->
                    // Sla alle instellingen op
                    val newAutoStart      = cbAutoStart.isChecked
                    // Checkbox states are only written when Save is pressed; Close discards them,
                    // although a time picked earlier is already stored.
                    val newDailyRestart   = cbDailyRestart.isChecked
                    val newRestartOnCrash = cbRestartOnCrash.isChecked

                    // The hour and minute are not written here because the time picker stores them
                    // as soon as a time is chosen; Save reads them back from preferences below.
                    sharedPreferences.edit()
                        .putBoolean("setting_auto_start",      newAutoStart)
                        .putBoolean("setting_daily_restart",   newDailyRestart)
                        .putBoolean("setting_restart_on_crash", newRestartOnCrash)
                        .apply()

                    // Activeer of deactiveer BootReceiver indien nodig
                    applyAutoStartSetting(newAutoStart)

                    // Plan of annuleer dagelijkse herstart
                    applyDailyRestartSetting(
                        newDailyRestart,
                        sharedPreferences.getInt("setting_daily_restart_hour", 1),
                        sharedPreferences.getInt("setting_daily_restart_minute", 0)
                    )

                    // The toast uses the activity as context because the handler runs inside
                    // runOnUiThread on the activity.
                    Toast.makeText(this, "Instellingen opgeslagen", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("Sluiten", null)
                .create()

            // Knop voor tijdpicker
            btnSetTime.setOnClickListener {
                // Opens the picker at the stored time, or 01:00 by default, in 24-hour mode as set
                // by the last argument.
                val h = sharedPreferences.getInt("setting_daily_restart_hour", 1)
                val m = sharedPreferences.getInt("setting_daily_restart_minute", 0)
                android.app.TimePickerDialog(this, { _, hour, minute ->
                    sharedPreferences.edit()
                        .putInt("setting_daily_restart_hour",   hour)
                        .putInt("setting_daily_restart_minute", minute)
                        .apply()
                    cbDailyRestart.text = "Dagelijks herstarten om ${String.format("%02d:%02d", hour, minute)}"
                    // If the daily restart box is ticked, the alarm is moved to the new time at
                    // once, before Save; if it is not ticked, only the stored time and the label
                    // change.
                    if (cbDailyRestart.isChecked) applyDailyRestartSetting(true, hour, minute)
                }, h, m, true).show()
            }

            // The variable is always assigned a few lines above, so the non-null assertion holds
            // here.
            adminDialog!!.show()
        }
    }

    // Activeer of deactiveer de BootReceiver zodat de app automatisch start na herstart
    private fun applyAutoStartSetting(enabled: Boolean) {
        // Turning the boot receiver component on or off decides whether it receives broadcasts at
        // all; errors are only logged, so the setting is still stored even if this fails.
        try {
            val receiver = android.content.ComponentName(this, BootReceiver::class.java)
            val state = if (enabled) {
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            } else {
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            }
            // DONT_KILL_APP keeps the running process alive while the component state changes.
            packageManager.setComponentEnabledSetting(
                receiver, state,
                android.content.pm.PackageManager.DONT_KILL_APP
            )
            Log.d(TAG, "Auto-start instelling: $enabled")
        } catch (e: Exception) {
            Log.e(TAG, "Fout bij instellen auto-start: ${e.message}", e)
        }
    }

    // Plan of annuleer dagelijkse herstart alarm via MainActivity-companion functies
    private fun applyDailyRestartSetting(enabled: Boolean, hour: Int, minute: Int) {
        // Switches between the two companion functions, which identify the same alarm by request
        // code 42, so turning the setting off cancels the alarm armed earlier.
        if (enabled) {
            // Gebruik de bestaande companion functie uit MainActivity
            scheduleDailyRestartAlarm(this, hour, minute)
        } else {
            cancelDailyRestartAlarm(this)
            Log.d(TAG, "Dagelijks herstarten uitgeschakeld")
        }
    }

    /**
     * Plan een herstart na [delayMs] milliseconden via AlarmManager
     * en een PendingIntent naar de startactiviteit.
     */
    private fun scheduleAppRestart(delayMs: Long = 3000) {
        // Called from the uncaught-exception handler, so every failure here is caught and logged
        // to let the handler go on and kill the process.
        try {
            // Without a launcher intent for this package there is nothing to start, so no alarm is
            // armed.
            val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            // FLAG_ONE_SHOT lets the pending intent fire only once, and request code 99 keeps it
            // apart from the daily alarm that uses 42.
            val pendingFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT
            val pendingIntent = PendingIntent.getActivity(this.applicationContext, 99, intent, pendingFlags)
            val alarmManager = this.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Uses elapsed time since boot, so the 3000 ms default fires about three seconds later
            // even if the wall clock changes, and the WAKEUP type also fires while the device
            // sleeps.
            alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMs,
                pendingIntent
            )
            Log.d(TAG, "Herstart gepland over ${delayMs}ms")
        } catch (e: Exception) {
            Log.e(TAG, "Kon herstart niet plannen: ${e.message}", e)
        }
    }

    /**
     * Enables JavaScript, DOM storage, autoplaying media, wide viewport and pinch zoom without
     * on-screen zoom buttons, then attaches clients that log page progress, errors and console
     * output.
     */
    private fun setupWebView() {
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadsImagesAutomatically = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.setSupportMultipleWindows(true)
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.d(TAG, "⏳ Begonnen met laden: $url")
            }

            // Sets isWebViewLoaded and then measures the page body as a rough check for a blank
            // page.
            override fun onPageFinished(view: WebView?, url: String?) {
                Log.d(TAG, "✅ Laden voltooid: $url")
                isWebViewLoaded = true

                // The callback gets the result as a JSON value in text form, so a length such as
                // 1234 arrives as "1234", while a missing body gives "null" and becomes 0.
                webView.evaluateJavascript("document.body.innerHTML.length") { result ->
                    val contentLength = result.toIntOrNull() ?: 0
                    Log.d(TAG, "📏 Inhoudslengte: $contentLength")

                    // A length under 10 is only logged and does not reload or otherwise act.
                    if (contentLength < 10) {
                        Log.d(TAG, "⚠️ Waarschuwing: Pagina lijkt erg weinig inhoud te hebben")
                    }
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                val errorUrl = request?.url.toString()
                val errorDesc = error?.description

                Log.e(TAG, "❌ Fout bij laden pagina: $errorDesc voor URL: $errorUrl")

                if (request?.isForMainFrame == true) {
                    // Toon foutmelding alleen voor hoofdpagina
                    Toast.makeText(this@MainActivity, "Fout bij laden pagina: $errorDesc", Toast.LENGTH_LONG).show()
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Returning true marks each console message as handled after logging it.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                Log.d(TAG, "🌐 Console: ${consoleMessage?.message()}")
                return true
            }
        }
    }

    /**
     * Checks the key triggers in a fixed order: long-press timer tracking, the Menu key, the arrow
     * pattern, and the volume pair. A trigger that opens the menu returns true and consumes the
     * event; everything else goes to the normal dispatch at the end.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        val action = event.action
        val currentTime = System.currentTimeMillis()

        Log.d(TAG, "KeyEvent: keyCode=$keyCode, action=${if (action == KeyEvent.ACTION_DOWN) "DOWN" else "UP"}")

        // Handle key down events voor verschillende toetscodes
        if (action == KeyEvent.ACTION_DOWN) {
            // Start timer voor lange druk
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || // OK (Android)
                keyCode == KeyEvent.KEYCODE_HOME || // Home
                keyCode == KeyEvent.KEYCODE_ENTER || // Enter
                keyCode == KeyEvent.KEYCODE_MENU || // Menu (Android)
                keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) { // Select-knop

                // Reset eventuele vorige timer
                if (currentLongPressKey == keyCode) {
                    // A repeated down event for the key already being timed (auto-repeat while
                    // held) leaves the running timer alone and skips the checks below.
                    return super.dispatchKeyEvent(event)
                }

                // Pressing another tracked key while a timer is pending cancels the old timer, so
                // only the newest key can reach the 3 second mark.
                if (currentLongPressKey != -1) {
                    longPressHandler?.removeCallbacks(longPressRunnable)
                }

                // Record the key first, because longPressRunnable reads currentLongPressKey when
                // it fires.
                currentLongPressKey = keyCode
                longPressHandler?.postDelayed(longPressRunnable, LONG_PRESS_DURATION)

                Log.d(TAG, "Lange druk timer gestart voor key: $keyCode")
            }
        } else if (action == KeyEvent.ACTION_UP) {
            // Annuleer de lange druk timer als de toets niet lang genoeg is ingedrukt
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || // OK (Android)
                keyCode == KeyEvent.KEYCODE_HOME || // Home
                keyCode == KeyEvent.KEYCODE_ENTER || // Enter
                keyCode == KeyEvent.KEYCODE_MENU || // Menu (Android)
                keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) { // Select-knop

                // Releasing the timed key before 3000 ms cancels the timer; releasing a different
                // tracked key leaves it running.
                if (currentLongPressKey == keyCode) {
                    longPressHandler?.removeCallbacks(longPressRunnable)
                    currentLongPressKey = -1
                    Log.d(TAG, "Lange druk timer geannuleerd voor key: $keyCode")
                }
            }
        }

        // Methode 1: Menu-toets
        if (action == KeyEvent.ACTION_DOWN && menuKeyCombination.contains(keyCode)) {
            // Because of the long-press block above, the Menu key has also started a 3 second
            // timer at this point, and the matching up event cancels it.
            Log.d(TAG, "Menu-toets gedetecteerd, direct activeren")
            showAdminMenu()
            return true
        }

        // Methode 2: Konami-code (alleen pijltjes naar rechts/links)
        if (action == KeyEvent.ACTION_DOWN &&
            (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {

            // Reset sequentie als te lang gewacht tussen toetsdrukken
            if (currentTime - lastKeyTime > SEQUENCE_TIMEOUT) {
                // Example: presses at 0 ms and 1500 ms are kept together, but a press at 4000 ms
                // starts a new list because the 2500 ms gap is more than SEQUENCE_TIMEOUT.
                keySequence.clear()
            }

            // The timestamp is updated on every arrow press, so the 2000 ms limit applies to each
            // gap between presses and not to the whole pattern.
            lastKeyTime = currentTime
            keySequence.add(keyCode)

            // Houd de sequentie kort en beheersbaar
            if (keySequence.size > 10) {
                // Keeps at most 10 entries by dropping the oldest one.
                keySequence.removeAt(0)
            }

            // Controleer op Konami-code
            if (keySequence.size >= 4) {
                // Only the last four entries count, so extra presses before the pattern do not
                // stop it matching; for example left, right, right, left, left matches on the
                // final left.
                val lastFourKeys = keySequence.takeLast(4)
                if (lastFourKeys == konamiSequence) {
                    Log.d(TAG, "Konami code gedetecteerd: $lastFourKeys")
                    keySequence.clear()
                    showAdminMenu()
                    return true
                }
            }
        }

        // Volume-toetscombinatie
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Volume presses are checked without a time limit; each down event is added to the
            // same list the arrow check uses.
            if (action == KeyEvent.ACTION_DOWN) {
                keySequence.add(keyCode)

                // Trimming to 5 entries means both volume keys must appear within the last five
                // recorded presses.
                while (keySequence.size > 5) {
                    keySequence.removeAt(0)
                }

                // Controleer op beide volume-toetsen ingedrukt
                if (keySequence.contains(KeyEvent.KEYCODE_VOLUME_UP) &&
                    keySequence.contains(KeyEvent.KEYCODE_VOLUME_DOWN)) {

                    Log.d(TAG, "Volume combinatie gedetecteerd")
                    keySequence.clear()
                    showAdminMenu()
                    // Only the second key of the pair is consumed; the first volume press has
                    // already gone to the normal dispatch, and the list is cleared so the next
                    // pair starts fresh.
                    return true
                }
            }
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * Returns at once after launching a coroutine tied to the activity lifecycle. The coroutine
     * waits for startup and the network, asks the API for the address with retries, stores it as
     * saved_url and loads it in the WebView. Every failure after the launch ends in a single
     * toast.
     */
    private fun fetchUrlAndLoad(code: String) {
        Log.d(TAG, "🔍 URL ophalen voor code: $code")

        // Controleer of de code geldig is
        if (code.isBlank()) {
            Log.e(TAG, "❌ Lege koppelcode gegeven")
            Toast.makeText(this, "Koppelcode mag niet leeg zijn", Toast.LENGTH_LONG).show()
            return
        }

        // lifecycleScope runs on the main thread, and delay suspends instead of blocking, so the
        // waits below do not freeze the UI.
        lifecycleScope.launch {
            try {
                android.util.Log.d(TAG, "⏳ Startup delay 8s – wachten op hardware initialisatie...")
                // Fixed 8 second wait before the first network check on every call, including a
                // code entered by hand.
                delay(8000)

                // Up to 5 checks with doubling waits of 1, 2, 4, 8 and 16 seconds, so at most 31
                // seconds are spent here after the startup delay.
                var networkAttempts = 0
                val maxNetworkAttempts = 5
                var networkWaitTime = 1000L
                // The loop ends as soon as the network is up, and the check after it decides
                // whether the last wait was enough.
                while (!isNetworkAvailable() && networkAttempts < maxNetworkAttempts) {
                    android.util.Log.d(TAG, "⏳ Netwerk nog niet beschikbaar, wacht ${networkWaitTime / 1000} seconden... (poging ${networkAttempts + 1}/$maxNetworkAttempts)")
                    kotlinx.coroutines.delay(networkWaitTime)
                    networkWaitTime *= 2
                    networkAttempts++
                }
                if (!isNetworkAvailable()) {
                    android.util.Log.e(TAG, "❌ Kan geen netwerkverbinding maken na $maxNetworkAttempts pogingen")
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@MainActivity, "Geen netwerkverbinding beschikbaar", Toast.LENGTH_LONG).show()
                    }
                    return@launch
                }

                // Up to three API calls; after a failure it waits 2 seconds, then 4 seconds, and
                // no wait follows the third failure.
                var apiAttempts = 0
                val maxApiAttempts = 3
                var lastException: Exception? = null
                var finalUrl = ""
                var success = false

                while (!success && apiAttempts < maxApiAttempts) {
                    try {
                        // The base address comes from the api_base_url preference, falling back to
                        // a built-in default, and the code is URL-encoded so spaces or symbols
                        // cannot break the query.
                        val apiUrl = "${sharedPreferences.getString("api_base_url", "https://api.signage.example")}/api/get-url?code=${Uri.encode(code)}"
                        val client = getOkHttpClient()
                        Log.d(TAG, "🌐 API URL: $apiUrl (poging ${apiAttempts + 1}/$maxApiAttempts)")

                        val request = Request.Builder().url(apiUrl).build()

                        // The blocking execute runs on the IO dispatcher; the coroutine then
                        // continues on the main thread.
                        val response = withContext(Dispatchers.IO) {
                            client.newCall(request).execute()
                        }

                        android.util.Log.d(TAG, "📥 API-antwoord code: ${response.code}")
                        // A non-2xx status closes the response and counts as a failed attempt
                        // through the catch below.
                        if (!response.isSuccessful) {
                            response.close()
                            throw Exception("API-fout: ${response.code}")
                        }

                        // string() reads the whole body; an absent or empty body counts as a
                        // failed attempt.
                        val bodyString = response.body?.string()
                        android.util.Log.d(TAG, "📥 API-antwoord inhoud: $bodyString")
                        if (bodyString.isNullOrEmpty()) {
                            throw Exception("Leeg API-antwoord")
                        }

                        // Invalid JSON throws here, and a JSON object without a url key is turned
                        // into an exception, so both lead to a retry.
                        val json = JSONObject(bodyString)
                        if (!json.has("url")) {
                            throw Exception("URL niet gevonden in API-antwoord")
                        }

                        finalUrl = json.getString("url")
                        android.util.Log.d(TAG, "🔗 Ruwe URL van API: $finalUrl")
                        if (!finalUrl.startsWith("http://") && !finalUrl.startsWith("https://")) {
                            finalUrl = "https://$finalUrl"
                            android.util.Log.d(TAG, "🔗 URL met https: $finalUrl")
                        }
                        success = true

                    } catch (e: Exception) {
                        lastException = e
                        apiAttempts++
                        android.util.Log.e(TAG, "❌ API-aanroep mislukt (poging $apiAttempts/$maxApiAttempts): ${e.message}")
                        // Waits only when another attempt remains, so the third failure goes
                        // straight to the check below.
                        if (apiAttempts < maxApiAttempts) {
                            // Grows with the number of failures: 2000 ms after the first and 4000
                            // ms after the second.
                            val waitMs = 2000L * apiAttempts
                            android.util.Log.d(TAG, "⏳ Wacht ${waitMs / 1000} seconden voor nieuwe poging...")
                            kotlinx.coroutines.delay(waitMs)
                        }
                    }
                }

                // Rethrows the last attempt's error so the outer catch shows its message in the
                // toast.
                if (!success) {
                    throw lastException ?: Exception("API-aanroep mislukt na $maxApiAttempts pogingen")
                }

                // Stored before loading, so the admin menu can show the address even if the page
                // later fails to load.
                sharedPreferences.edit().putString("saved_url", finalUrl).apply()

                // The address is not loaded if the activity is finishing or already destroyed.
                if (!this@MainActivity.isFinishing && !this@MainActivity.isDestroyed) {
                    withContext(Dispatchers.Main) {
                        webView.loadUrl(finalUrl)
                    }
                } else {
                    android.util.Log.d(TAG, "⚠️ Activity is al gesloten, URL wordt niet geladen")
                }

            } catch (e: Exception) {
                android.util.Log.e(TAG, "❌ Fout: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "Fout bij ophalen URL: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
    /**
     * Builds a new client with default settings on each call, so each API attempt gets its own
     * client.
     */
    private fun getOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder().build()
    }

    /**
     * Resumes the WebView and its JavaScript timers when the activity comes back to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        // The guard skips the WebView calls if the lateinit field has not been set.
        if (::webView.isInitialized) {
            try {
                webView.onResume()
                webView.resumeTimers()
            } catch (e: Exception) {
                Log.e(TAG, "❌ Fout bij WebView onResume: ${e.message}", e)
            }
        }
    }

    /**
     * Back first moves through the WebView history and only leaves the activity when there is no
     * earlier page.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Holds the daily restart alarm functions so they can be called with only a Context, without
     * an instance of this activity.
     */
    companion object {
        /**
         * Shared by the schedule and cancel functions; the same request code and receiver class
         * make both refer to one pending intent.
         */
        private const val ALARM_REQUEST_CODE = 42

        // Plan de dagelijkse herstart via AlarmManager
        fun scheduleDailyRestartAlarm(context: Context, hour: Int, minute: Int) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The hour and minute travel as extras so the receiver of the broadcast can read the
            // chosen time.
            val intent = Intent(context, DailyRestartReceiver::class.java).apply {
                putExtra("hour", hour)
                putExtra("minute", minute)
            }
            // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent, so
            // rescheduling with a new time updates the one alarm instead of adding a second.
            val pending = PendingIntent.getBroadcast(
                context, ALARM_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Zet alarm voor vandaag of morgen
            val tz = java.util.TimeZone.getTimeZone("Europe/Amsterdam")
            // The time is always taken in the Europe/Amsterdam zone, whatever zone the device
            // uses, so hour 1 means 01:00 Amsterdam time.
            val calendar = java.util.Calendar.getInstance(tz).apply {
                set(java.util.Calendar.HOUR_OF_DAY, hour)
                set(java.util.Calendar.MINUTE, minute)
                set(java.util.Calendar.SECOND, 0)
                set(java.util.Calendar.MILLISECOND, 0)
                // Als de tijd al geweest is vandaag → volgende dag
                if (timeInMillis <= System.currentTimeMillis()) {
                    // Example: at 14:00 a 01:00 restart is already past today, so it is set for
                    // 01:00 tomorrow; a time equal to now is also moved to tomorrow.
                    add(java.util.Calendar.DAY_OF_MONTH, 1)
                }
            }

            // Arms a single exact alarm that may fire while the device is idle; this function arms
            // only the next occurrence.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                pending
            )
            val timeStr = String.format("%02d:%02d", hour, minute)
            android.util.Log.d("ScreenMate", "Dagelijks herstarten ingesteld om $timeStr (Europe/Amsterdam), volgende: ${calendar.time}")
        }

        /**
         * Looks up the existing pending intent and cancels it, and does nothing when no alarm was
         * armed.
         */
        fun cancelDailyRestartAlarm(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, DailyRestartReceiver::class.java)
            // Intent matching ignores extras, so this intent without hour and minute still finds
            // the one armed by scheduleDailyRestartAlarm, and FLAG_NO_CREATE returns null when
            // none exists.
            val pending = PendingIntent.getBroadcast(
                context, ALARM_REQUEST_CODE, intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            if (pending != null) alarmManager.cancel(pending)
        }
    }

    /**
     * Undoes what onCreate set up that would otherwise outlive this instance: the screen receiver
     * and a pending long-press callback.
     */
    override fun onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered, so the exception is
            // caught and ignored.
            unregisterReceiver(screenReceiver)
        } catch (e: Exception) {
            // Receiver was niet geregistreerd, negeer
        }
        // Removes a pending long-press so it cannot open the admin menu after the activity is
        // gone.
        longPressHandler?.removeCallbacks(longPressRunnable)
        super.onDestroy()
    }

    /**
     * Fires 3 seconds after a tracked key goes down unless the matching up event removed it, and
     * resets the key to -1 so the next press starts a new timer.
     */
    private val longPressRunnable = Runnable {
        if (currentLongPressKey != -1) {
            Log.d(TAG, "Lange druk gedetecteerd op keyCode: $currentLongPressKey")
            showAdminMenu()
            currentLongPressKey = -1
        }
    }
}
