/*
 * Launches MainActivity in a new task after the boot-completed broadcast, but only when the
 * autoStart value in the Maxnet_ott preferences is exactly "1"; any other action, a missing value
 * or any other value does nothing.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the app when the box boots, if the TV menu's autostart setting ("autoStart" in the
 * Maxnet_ott settings, which MainActivity reads) is on.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        String autoStart = context.getSharedPreferences("Maxnet_ott", Context.MODE_PRIVATE).getString("autoStart", null);
        if (!"1".equals(autoStart)) return;
        Intent start = new Intent(context, MainActivity.class);
        // A receiver's context has no activity task of its own, so starting an activity from it
        // needs NEW_TASK.
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(start);
    }
}
