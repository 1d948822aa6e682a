/*
 * Reads the main app process's pid from the launching intent and kills that process unless the pid
 * is this process's own. It then deletes the app's cache directories, the media cache, the stored
 * last assignment and the WebView data, and logs the media cache state before and after. Each wipe
 * step runs in its own try block, so a failure in one step does not stop the others. Finally it
 * starts MainActivity in a cleared task and exits this process.
 */
package com.evrodex.disploy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import java.io.File;

import com.evrodex.disploy.data.network.MediaCache;
import com.evrodex.disploy.utils.AppLogger;
import com.evrodex.disploy.utils.CrashLogBuffer;
import com.evrodex.disploy.utils.DeviceUtils;
import com.evrodex.disploy.utils.RemoteLog;

import kotlin.io.FilesKt;

/**
 * Kills the main app process, wipes the app's caches while nothing holds
 * those files open, and then launches a fresh app process.
 */
public final class RestartActivity extends Activity {

    private static final String TAG = "RestartScreen";


    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The default of -1 applies when the extra is absent, and the kill below then does nothing
        // because it needs a positive pid. For example, mainPid=-1, or a mainPid equal to this
        // process's own pid, leaves every process running.
        int mainPid = getIntent().getIntExtra("extra_main_pid", -1);

        AppLogger.INSTANCE.i(TAG, "Restart process up (pid=" + Process.myPid() + ")"
                +  " — killing app process " + mainPid);

        // Kill the main app process (never this one) so it releases its files.
        if (mainPid > 0 && mainPid != Process.myPid()) Process.killProcess(mainPid);

        Context ctx = this.getApplicationContext().getApplicationContext();

        MediaCache.INSTANCE.logCacheState(ctx, "BEFORE wipe (app process dead)");

        // Every wipe step catches Throwable and logs the exception's class and message, so a
        // failing step still lets the later steps and the relaunch run.
        try {
            FilesKt.deleteRecursively(ctx.getCacheDir());
            AppLogger.INSTANCE.d("AppCache", "cleared cacheDir");
        } catch (Throwable t) { AppLogger.INSTANCE.e("AppCache", "could not clear cacheDir: " + t.getClass().getSimpleName() + " — " + t.getMessage(), null); }


        try {
            FilesKt.deleteRecursively(ctx.getCodeCacheDir());
            AppLogger.INSTANCE.d("AppCache", "cleared code cache");
        } catch (Throwable t) { AppLogger.INSTANCE.e("AppCache", "could not clear code cache: " + t.getClass().getSimpleName() + " — " + t.getMessage(), null); }


        // The external cache dir may be unavailable.
        try {
            File externalCache = ctx.getExternalCacheDir();
            if (externalCache != null) FilesKt.deleteRecursively(externalCache);
            AppLogger.INSTANCE.d("AppCache", "cleared externalCacheDir");
        } catch (Throwable t) { AppLogger.INSTANCE.e("AppCache", "could not clear externalCacheDir: " + t.getClass().getSimpleName() + " — " + t.getMessage(), null); }


        try {
            MediaCache.INSTANCE.clear(ctx);
            AppLogger.INSTANCE.d("AppCache", "cleared media cache");
        } catch (Throwable t) { AppLogger.INSTANCE.e("AppCache", "could not clear media cache: " + t.getClass().getSimpleName() + " — " + t.getMessage(), null); }


        try {
            DeviceUtils.INSTANCE.clearLastAssignment(ctx);
            AppLogger.INSTANCE.d("AppCache", "cleared app payload cache");
        } catch (Throwable t) { AppLogger.INSTANCE.e("AppCache", "could not clear app payload cache: " + t.getClass().getSimpleName() + " — " + t.getMessage(), null); }


        try {
            FilesKt.deleteRecursively(new File(ctx.getCacheDir(), "image_manager_disk_cache"));
            AppLogger.INSTANCE.d("AppCache", "cleared Glide disk");
        } catch (Throwable t) { AppLogger.INSTANCE.e("AppCache", "could not clear Glide disk: " + t.getClass().getSimpleName() + " — " + t.getMessage(), null); }


        try {
            // WebView data sits under the data directory rather than the cache directory, so the
            // cacheDir wipe above does not reach it.
            FilesKt.deleteRecursively(new File(ctx.getDataDir(), "app_webview"));
            AppLogger.INSTANCE.d("AppCache", "cleared WebView data");
        } catch (Throwable t) { AppLogger.INSTANCE.e("AppCache", "could not clear WebView data: " + t.getClass().getSimpleName() + " — " + t.getMessage(), null); }


        // This runs after every wipe step, whether it succeeded or failed, so it can be compared
        // with the BEFORE entry.
        MediaCache.INSTANCE.logCacheState(ctx, "AFTER wipe (app process dead)");
        AppLogger.INSTANCE.i("AppCache", "Cache wipe complete — nothing was holding these files open");

        // The launch notice goes to three sinks: logcat directly, the crash log buffer and the
        // remote log.
        Log.i("Disploy", "[" + TAG + "] Launching a fresh app process");
        CrashLogBuffer.INSTANCE.add("I", TAG, "Launching a fresh app process", null);
        RemoteLog.INSTANCE.log("I", TAG, "Launching a fresh app process");

        // Start a fresh main app process.
        Intent launch = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The new app process starts before this one exits. NEW_TASK and CLEAR_TASK make
        // MainActivity the root of a fresh task with no earlier activities above it.
        this.startActivity(launch);

        finish();

        // Exiting with status 0 ends this process right after finish(), so none of its state
        // carries over into the app process started above.
        Runtime.getRuntime().exit(0);
    }
}
