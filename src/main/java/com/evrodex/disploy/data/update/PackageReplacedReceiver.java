package com.evrodex.disploy.data.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evrodex.disploy.DisployApp;
import com.evrodex.disploy.MainActivity;
import com.evrodex.disploy.PreviewActivity;
import com.evrodex.disploy.utils.AppLogger;
import com.evrodex.disploy.utils.CrashLogBuffer;
import com.evrodex.disploy.utils.RemoteLog;

/**
 * Brings the player back up after this package has been replaced.
 */
public final class PackageReplacedReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {

        // Any other action is ignored.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;

        Context ctx = context.getApplicationContext();

        // Runs first because the receiver may start in a fresh process after the update, before
        // anything has been set up.
        DisployApp.initialize(ctx);

        AppLogger.INSTANCE.i("UpdateRelaunch", "This package was replaced — bringing the player back up");

        // Nothing to do if the player is already running.
        if (PreviewActivity.Companion.isShowing()) {
            AppLogger.INSTANCE.d("UpdateRelaunch", "Player already running — nothing to relaunch");
            return;
        }

        try {

            // Must be FLAG_ACTIVITY_NEW_TASK: this runs outside of any activity.
            Intent relaunch = new Intent(ctx, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            ctx.startActivity(relaunch);

        } catch (Throwable t) {
            // The platform may block the start; log instead of crashing.
            final String message = "Relaunch after update blocked by the platform: " + t.getMessage();

            Log.w("Disploy", "[UpdateRelaunch] " + message);
            CrashLogBuffer.INSTANCE.add("W", "UpdateRelaunch", message, null);
            RemoteLog.INSTANCE.log("W", "UpdateRelaunch", message);
        }
    }
}
