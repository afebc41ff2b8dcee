/*
 * Checks run in a fixed order, one warning per failed check: SW01 for root signs, SW02 for a
 * hooking framework, SW03 for an emulator, SW04 for a debugger or a debuggable app, and SW05 for a
 * version below Lollipop. The list therefore keeps that order and has no duplicates within one
 * run.
 */
package ru.lorvimex.tds.sdk.warning;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Security checks of the device, run once at initialize; each failed check adds its warning.
 */
public final class WarningsHolder {

    public static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/app/Superuser.apk"};

    public final List<com.evbeno.sdk.spec.Warning> warnings = new ArrayList<>();

    public void initialize(Context context) {
        // Clearing first makes a repeated initialize replace the earlier results instead of adding
        // duplicates.
        warnings.clear();
        if (isRooted()) {
            warnings.add(new Warning("SW01"));
        }
        if (isTampered()) {
            warnings.add(new Warning("SW02"));
        }
        if (isEmulator()) {
            warnings.add(new Warning("SW03"));
        }
        // Either a debugger attached right now or the debuggable flag in the app info is enough.
        if (Debug.isDebuggerConnected() || (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            warnings.add(new Warning("SW04"));
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            warnings.add(new Warning("SW05"));
        }
    }

    public boolean isRooted() {
        // Build.TAGS can be null, so it is checked before contains is called.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        // If any one of the listed su paths exists, the device counts as rooted, and the loop
        // stops at the first hit.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A hooking framework loaded into the app can change the SDK's code as it runs.
     */
    public boolean isTampered() {
        try {
            // Finding the class is enough; ClassNotFoundException is the only outcome treated as
            // not tampered.
            Class.forName("de.robv.android.xposed.XposedBridge");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public boolean isEmulator() {
        // A match on any one of the fingerprint, hardware or model checks marks an emulator.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)
                || Build.MODEL.contains("Android SDK built for");
    }
}
