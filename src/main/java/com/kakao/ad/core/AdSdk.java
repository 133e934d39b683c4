package com.kakao.ad.core;

import android.content.Context;

import com.kakao.ad.crash.CrashHandler;
import com.kakao.ad.crash.CrashLogger;
import com.kakao.ad.crash.CrashReport;
import com.kakao.ad.crash.CrashReporter;

/**
 * The SDK's own error reporting: crash reports for the service key given at init, the recent log
 * lines that go with them, and reports of errors the SDK caught.
 */
public final class AdSdk {
    public interface ErrorReporter {
        void report(Throwable e);
    }

    private static final AdSdk INSTANCE = new AdSdk();

    private String service;

    public static AdSdk getInstance() {
        return INSTANCE;
    }

    public static ErrorReporter getErrorReporter() {
        return INSTANCE::onCaught;
    }

    /** Readies the crash reporter; key is each report's SERVICE. */
    public void init(Context context, String key) {
        service = key;
        CrashReporter.getInstance().init(context);
    }

    /** Installs the crash handler and sends the report a crash left from an earlier run. */
    public void start() {
        CrashHandler.getInstance().install(service);
        CrashReporter.getInstance().reportCrash(null);
    }

    /** Keeps a log line for the next report; it does not go through Logger again. */
    public void log(String message) {
        CrashLogger crashLogger = CrashReporter.getInstance().getCrashLogger();
        if (crashLogger != null) crashLogger.log(message);
    }

    /** Sends a report of an error the SDK caught. */
    public void onCaught(Throwable e) {
        CrashLogger crashLogger = CrashReporter.getInstance().getCrashLogger();
        if (crashLogger == null) return;
        CrashReport report = crashLogger.createReport(e, service);
        CrashReporter.getInstance().reportCrash(report);
    }
}
