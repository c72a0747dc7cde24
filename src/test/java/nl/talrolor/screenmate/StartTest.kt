/*
 * Checks two start paths. A fresh MainActivity with no saved koppelcode shows the koppel dialog
 * with its code field and confirm button. Once BootReceiver is enabled, a BOOT_COMPLETED broadcast
 * starts MainActivity.
 */
package nl.talrolor.screenmate

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startZonderKoppelcodeToontKoppeldialoog() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertNotNull(dialog.findViewById<EditText>(R.id.koppelcodeEditText))
        assertNotNull(dialog.findViewById<Button>(R.id.confirmButton))
    }

    @Test
    fun bootReceiverStartAppNaOpstarten() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val boot = ComponentName(context, BootReceiver::class.java)
        // BootReceiver is expected to be disabled out of the box; MATCH_DISABLED_COMPONENTS lets
        // getReceiverInfo still find it while it is disabled.
        assertFalse(context.packageManager.getReceiverInfo(boot, PackageManager.MATCH_DISABLED_COMPONENTS).enabled)
        context.packageManager.setComponentEnabledSetting(boot, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0)
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Broadcasts are delivered through the main looper, so it must be idled before the started
        // activity can be read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val started = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
    }
}
