/*
 * Stand-in for Tencent Bugly's crash-report service under Robolectric. The real SDK starts
 * threads, takes over the JVM's uncaught-exception handler and uploads to Bugly's server, which
 * no run here may reach; this shadow keeps the real jar on the class path and turns the init into
 * a recorded call.
 */
package com.calviren.printservice.shadows;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CrashReport.class, isInAndroidSdk = false)
public class ShadowCrashReport {
    public static String appId;
    public static boolean debug;

    @Implementation
    protected static void initCrashReport(Context context, String appId, boolean isDebug) {
        ShadowCrashReport.appId = appId;
        ShadowCrashReport.debug = isDebug;
    }
}
