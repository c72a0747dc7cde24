/*
 * Restarts the app when its broadcast arrives. It reads the daily-restart settings from shared
 * preferences and, if the feature is on, re-arms the next alarm through
 * MainActivity.scheduleDailyRestartAlarm before relaunching the app's launch activity in a fresh
 * task.
 */
package nl.talrolor.screenmate

import android.util.Log

class DailyRestartReceiver : android.content.BroadcastReceiver() {
    override fun onReceive(context: android.content.Context, intent: android.content.Intent) {
        Log.d("DailyRestartReceiver", "Dagelijks herstarten gestart")
        val prefs = context.getSharedPreferences("ScreenMatePrefs", android.content.Context.MODE_PRIVATE)

        // With nothing saved, the restart time defaults to 01:00.
        val restartHour = prefs.getInt("setting_daily_restart_hour", 1)
        val restartMinute = prefs.getInt("setting_daily_restart_minute", 0)
        val isEnabled = prefs.getBoolean("setting_daily_restart", false)
        // Plan volgende alarm voor dezelfde tijd op een andere dag
        if (isEnabled) {
            MainActivity.scheduleDailyRestartAlarm(context, restartHour, restartMinute)
            Log.d("DailyRestartReceiver", "Volgende herstart ingepland om ${String.format("%02d:%02d", restartHour, restartMinute)}")
        }

        // Herstart de app
        try {
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            // A receiver context has no activity task, so NEW_TASK is needed, and CLEAR_TASK
            // clears the app's existing activity stack.
            launchIntent?.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(launchIntent)
        } catch (e: Exception) {
            Log.e("DailyRestartReceiver", "Fout bij herstarten: ${e.message}", e)
        }
    }
}
