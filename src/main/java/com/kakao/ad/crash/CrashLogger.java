/*
 * Holds the SDK's last 100 log lines and builds crash reports from them. Each report adds the
 * service key, the package and its version name, the OS release, the device model, the logger's
 * start time, the crash time and the stack trace. log and createReport lock the same logger, so a
 * report never sees a half-done log update.
 */
package com.kakao.ad.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayDeque;

/** Keeps the SDK's recent log lines and makes crash reports of this app run. */
public class CrashLogger {
    private static final int MAX_LINES = 100;

    private final Context context;
    private final Time startTime;
    private final ArrayDeque<String> lines = new ArrayDeque<String>();

    public CrashLogger(Context context, Time startTime) {
        this.context = context;
        this.startTime = startTime;
    }

    public synchronized void log(String message) {
        // When the list is full the oldest line goes first, so the 101st line pushes out the
        // first.
        if (lines.size() == MAX_LINES) lines.removeFirst();
        lines.addLast(message);
    }

    public synchronized CrashReport createReport(Throwable e, String service) {
        Time now = new Time();
        now.setToNow();
        CrashReport report = new CrashReport();
        report.put(ReportField.SERVICE, service);
        report.put(ReportField.PACKAGE_NAME, context.getPackageName());
        try {
            // If the package lookup throws, APP_VERSION is left unset and the report is still
            // built.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            report.put(ReportField.APP_VERSION, info.versionName);
        } catch (Exception ignored) {
        }
        report.put(ReportField.ANDROID_VERSION, Build.VERSION.RELEASE);
        report.put(ReportField.PHONE_MODEL, Build.MODEL);
        report.put(ReportField.START_DATE, startTime.format3339(false));
        report.put(ReportField.CRASH_DATE, now.format3339(false));
        report.put(ReportField.STACK_TRACE, Log.getStackTraceString(e));
        report.put(ReportField.LOG, String.join("\n", lines));
        return report;
    }
}
