/*
 * Launches this app's own start activity once the device has finished booting; any other broadcast
 * is ignored, and a failure while starting is only logged.
 */
package nl.talrolor.screenmate

import android.util.Log

class BootReceiver : android.content.BroadcastReceiver() {
    override fun onReceive(context: android.content.Context, intent: android.content.Intent) {
        if (intent.action != android.content.Intent.ACTION_BOOT_COMPLETED) return
        Log.d("BootReceiver", "Apparaat opgestart, app starten")
        // Alleen actief als "App starten bij opstarten apparaat" aan staat (zie applyAutoStartSetting)
        try {
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
            // A receiver's context is not an Activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            launchIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(launchIntent)
        } catch (e: Exception) {
            Log.e("BootReceiver", "Fout bij starten: ${e.message}", e)
        }
    }
}
