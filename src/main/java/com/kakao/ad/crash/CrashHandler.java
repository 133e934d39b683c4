package com.kakao.ad.crash;

import android.content.Context;

/**
 * The uncaught-exception handler: it saves the crash as a report, to be sent on the next start,
 * then hands the crash on to the handler that was there before.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler previous;
    private String service;
    private boolean installed;

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public synchronized void install(String service) {
        this.service = service;
        if (installed) return;
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        installed = true;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        try {
            CrashLogger crashLogger = CrashReporter.getInstance().getCrashLogger();
            if (crashLogger != null) CrashReporter.getInstance().saveReport(crashLogger.createReport(e, service));
        } catch (Throwable ignored) {
        }
        if (previous != null) previous.uncaughtException(thread, e);
    }

    /** Puts the previous handler back. */
    public synchronized void release(Context context) {
        if (!installed) return;
        if (Thread.getDefaultUncaughtExceptionHandler() == this) Thread.setDefaultUncaughtExceptionHandler(previous);
        previous = null;
        installed = false;
    }
}
