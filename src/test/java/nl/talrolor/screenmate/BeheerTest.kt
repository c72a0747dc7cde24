/*
 * Tests the Beheerdersmenu of MainActivity under Robolectric. Key presses open the menu, and its
 * checkboxes and items are found by their label, then ticked or clicked. The effects are read from
 * ScreenMatePrefs, the BootReceiver component state, the shadow AlarmManager and WebView, toasts
 * and the activity instance. Delays are stepped with the paused main looper, while the daily
 * restart receiver and the crash handler are called directly.
 */
package nl.talrolor.screenmate

import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

// Jobs 4-10: beheerdersmenu, instellingen, acties, herstarts
@RunWith(RobolectricTestRunner::class)
class BeheerTest {

    /**
     * RobolectricTestRunner gives each test a fresh application, so preferences and alarms start
     * empty in every test.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("ScreenMatePrefs", Context.MODE_PRIVATE)
    private val alarmen = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * idle runs what is due now; idleFor moves the looper clock forward and runs whatever falls
     * due on the way.
     */
    private val klok = shadowOf(Looper.getMainLooper())
    private val boot = ComponentName(app, BootReceiver::class.java)

    // Zonder koppelcode: de app toont de koppeldialoog en haalt niets op
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * One key event, ACTION_DOWN by default, so a key can be held down while the clock moves.
     */
    private fun toets(activity: MainActivity, code: Int, actie: Int = KeyEvent.ACTION_DOWN) =
        activity.dispatchKeyEvent(KeyEvent(actie, code))

    private fun druk(activity: MainActivity, code: Int) {
        toets(activity, code)
        toets(activity, code, KeyEvent.ACTION_UP)
    }

    /**
     * The latest dialog stays the latest after dismiss; start() has already shown the koppel
     * dialog, so it is not null here.
     */
    private fun dialoog() = ShadowDialog.getLatestDialog()

    /**
     * The koppel dialog, or a menu that was dismissed, gives false.
     */
    private fun menuOpen() = dialoog().isShowing &&
        dialoog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == "Beheerdersmenu"

    @Suppress("UNCHECKED_CAST")
    private fun <T : View> metTekst(view: View, tekst: String): T? = when {
        view is TextView && view.text.toString() == tekst -> view as T
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { metTekst<T>(view.getChildAt(it), tekst) }
        else -> null
    }

    private fun klik(tekst: String) {
        // Fails at once when no view carries the label; idle then runs what the click posted to
        // the main looper.
        metTekst<View>(dialoog().window!!.decorView, tekst)!!.performClick()
        klok.idle()
    }

    private fun vink(tekst: String, aan: Boolean) {
        // Sets the state instead of clicking, since a click would toggle whatever state the box
        // already has.
        metTekst<CheckBox>(dialoog().window!!.decorView, tekst)!!.isChecked = aan
    }

    // Het alarm staat op de eerstvolgende [tijd] in Amsterdam, binnen een dag
    private fun assertVolgende(tijd: LocalTime, alarm: ShadowAlarmManager.ScheduledAlarm) {
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(DailyRestartReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
        // The trigger instant is read as Amsterdam wall-clock time, so only an alarm computed for
        // that zone passes.
        assertEquals(tijd, Instant.ofEpochMilli(alarm.triggerAtTime).atZone(ZoneId.of("Europe/Amsterdam")).toLocalTime())
        // Between 1 ms and 25 hours ahead: in the future and at most one day out, plus an hour for
        // a day with a clock change; at 23:00 a 01:00 target lies 2 hours ahead.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 1..Duration.ofHours(25).toMillis())
    }

    @Test
    fun menuOpentMetToetsen() {
        val activity = start()
        druk(activity, KeyEvent.KEYCODE_MENU)
        assertTrue(menuOpen())
        dialoog().dismiss()

        // Held for 2 s and released, no menu; held for 3 s, the menu opens, so the hold threshold
        // lies between 2 and 3 s of looper time.
        toets(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        klok.idleFor(Duration.ofSeconds(2))
        toets(activity, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)
        // These 2 s carry the clock past the 3 s mark, so a hold timer that the release did not
        // cancel would open the menu here.
        klok.idleFor(Duration.ofSeconds(2))
        assertFalse(menuOpen())
        toets(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        klok.idleFor(Duration.ofSeconds(3))
        assertTrue(menuOpen())
        dialoog().dismiss()

        // Right, right, left, left opens the menu; the 2.1 s pause between the pairs breaks the
        // sequence.
        druk(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        druk(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        Thread.sleep(2100) // de reeks rekent met System.currentTimeMillis, de echte klok
        druk(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        druk(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        assertFalse(menuOpen())
        for (code in listOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT)) {
            druk(activity, code)
        }
        assertTrue(menuOpen())
        dialoog().dismiss()

        // Volume down followed by volume up opens the menu; volume down alone does not.
        druk(activity, KeyEvent.KEYCODE_VOLUME_DOWN)
        assertFalse(menuOpen())
        druk(activity, KeyEvent.KEYCODE_VOLUME_UP)
        assertTrue(menuOpen())
    }

    @Test
    fun instellingenOpslaanZettenBootReceiverEnAlarm() {
        val activity = start()
        druk(activity, KeyEvent.KEYCODE_MENU)
        vink("App starten bij opstarten apparaat", true)
        vink("Dagelijks herstarten om 01:00", true)
        vink("App automatisch herstarten bij fout", false)
        klik("Opslaan")
        // Each default is the opposite of the expected value, so the assertion passes only for a
        // key that was actually written.
        assertTrue(prefs.getBoolean("setting_auto_start", false))
        assertTrue(prefs.getBoolean("setting_daily_restart", false))
        assertFalse(prefs.getBoolean("setting_restart_on_crash", true))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(boot))
        // With no time chosen, the alarm is expected at 01:00.
        assertVolgende(LocalTime.of(1, 0), alarmen.scheduledAlarms.single())

        druk(activity, KeyEvent.KEYCODE_MENU)
        vink("App starten bij opstarten apparaat", false)
        vink("Dagelijks herstarten om 01:00", false)
        klik("Opslaan")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(boot))
        assertTrue(alarmen.scheduledAlarms.isEmpty())
    }

    @Test
    fun herstarttijdKiezenVerplaatstAlarm() {
        val activity = start()
        druk(activity, KeyEvent.KEYCODE_MENU)
        // Kept because the time picker becomes the latest dialog as soon as it opens.
        val menu = dialoog()
        vink("Dagelijks herstarten om 01:00", true)
        klik("Herstarttijd instellen")
        val kiezer = dialoog() as TimePickerDialog
        // Confirming 6:30 is expected to store it, relabel the still-open menu and reschedule the
        // alarm without Opslaan; hour 6 and minute 30 read 06:30.
        kiezer.updateTime(6, 30)
        kiezer.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
        assertEquals(6, prefs.getInt("setting_daily_restart_hour", 1))
        assertEquals(30, prefs.getInt("setting_daily_restart_minute", 0))
        assertNotNull(metTekst<CheckBox>(menu.window!!.decorView, "Dagelijks herstarten om 06:30"))
        assertVolgende(LocalTime.of(6, 30), alarmen.scheduledAlarms.single())
    }

    @Test
    fun actiesUitHetMenu() {
        val activity = start()
        val webView = activity.findViewById<WebView>(R.id.webView)
        druk(activity, KeyEvent.KEYCODE_MENU)
        klik("Pagina vernieuwen")
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertFalse(menuOpen())

        druk(activity, KeyEvent.KEYCODE_MENU)
        // This action keeps the menu open and reads saved_url at each click, so the second click
        // sees the value written in between.
        klik("Toon huidige URL")
        assertEquals("Niet beschikbaar", ShadowToast.getTextOfLatestToast())
        prefs.edit().putString("saved_url", "https://example.org/scherm/hal").apply()
        klik("Toon huidige URL")
        assertEquals("https://example.org/scherm/hal", ShadowToast.getTextOfLatestToast())

        prefs.edit().putString("saved_koppelcode", "HAL-01").apply()
        // Removes the stored code and brings the koppel dialog back.
        klik("Reset koppelcode")
        assertFalse(prefs.contains("saved_koppelcode"))
        assertTrue(dialoog().isShowing)
        assertNotNull(dialoog().findViewById<EditText>(R.id.koppelcodeEditText))

        druk(activity, KeyEvent.KEYCODE_MENU)
        klik("App afsluiten")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun nuHerstartenEnSchermAanMakenActivityOpnieuw() {
        // Kept because, after a restart, the test expects the controller to hold a new activity
        // instance.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        druk(activity, KeyEvent.KEYCODE_MENU)
        klik("Nu herstarten")
        // The old instance is still there at 200 ms of looper time and has been replaced by 300 ms
        // after the click.
        klok.idleFor(Duration.ofMillis(200))
        assertSame(activity, controller.get())
        klok.idleFor(Duration.ofMillis(100))
        assertNotSame(activity, controller.get())

        val tweede = controller.get()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // After SCREEN_ON, the activity is recreated between 900 and 1000 ms later.
        klok.idleFor(Duration.ofMillis(900))
        assertSame(tweede, controller.get())
        klok.idleFor(Duration.ofMillis(100))
        assertNotSame(tweede, controller.get())
    }

    @Test
    fun terugDoorGeschiedenisDanAfsluiten() {
        val activity = start()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
        assertTrue(webView.wasOnResumeCalled())
        // BACK steps back in the WebView history while there is one; otherwise it finishes the
        // activity.
        webView.setCanGoBack(true)
        druk(activity, KeyEvent.KEYCODE_BACK)
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)
        webView.setCanGoBack(false)
        druk(activity, KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dagelijkseHerstartPlantVolgendeEnStartApp() {
        prefs.edit().putBoolean("setting_daily_restart", true)
            .putInt("setting_daily_restart_hour", 6).putInt("setting_daily_restart_minute", 30).apply()
        // No activity here: the alarm is set directly through the companion function, with the
        // same time as stored.
        MainActivity.scheduleDailyRestartAlarm(app, 6, 30)
        alarmen.fireAlarm(alarmen.scheduledAlarms.single())
        // idle delivers the fired broadcast to DailyRestartReceiver.
        klok.idle()
        assertVolgende(LocalTime.of(6, 30), alarmen.scheduledAlarms.single())
        val gestart = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, gestart.component?.className)
        // Only these two flag bits are compared, so other flags on the intent may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            gestart.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))

        prefs.edit().putBoolean("setting_daily_restart", false).apply()
        // With the setting off, firing the alarm still starts the app but sets no next alarm.
        alarmen.fireAlarm(alarmen.scheduledAlarms.single())
        klok.idle()
        assertTrue(alarmen.scheduledAlarms.isEmpty())
        // nextStartedActivity takes from a queue, so this reads the start caused by the second
        // firing.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun crashPlantHerstartTenzijUitgezet() {
        start()
        // start() is expected to install this handler; the double-bang fails the test if none is
        // set.
        val crash = Thread.getDefaultUncaughtExceptionHandler()!!
        prefs.edit().putBoolean("setting_restart_on_crash", false).apply()
        crash.uncaughtException(Thread.currentThread(), RuntimeException("test"))
        assertTrue(alarmen.scheduledAlarms.isEmpty())
        // Robolectric only records the kill, so the test keeps running.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))

        prefs.edit().putBoolean("setting_restart_on_crash", true).apply()
        crash.uncaughtException(Thread.currentThread(), RuntimeException("test"))
        val alarm = alarmen.scheduledAlarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        // Exact equality holds because the paused looper's clock does not move between the call
        // and the check.
        assertEquals(SystemClock.elapsedRealtime() + 3000, alarm.triggerAtTime)
        assertEquals(99, shadowOf(alarm.operation).requestCode)
        assertEquals(MainActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
    }
}
