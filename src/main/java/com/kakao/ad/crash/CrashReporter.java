/*
 * Sends crash reports to a remote endpoint when the device is online and stores them under one
 * file name otherwise. A process-wide instance is initialized once with a Context, which creates
 * the CrashLogger and CrashFileStore that reportCrash and saveReport depend on, so init must run
 * first. reportCrash sends the given report, replays the stored one when called with null, or
 * saves the report while offline. postReport runs on a background task, form-encodes the report
 * fields, sends REFERER as a header, and saves the report back on any failure.
 */
package com.kakao.ad.crash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.Time;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import com.kakao.ad.log.Logger;
import com.kakao.ad.tracking.SslConfig;

public final class CrashReporter {

    /**
     * Eagerly created shared instance; reportCrash saves offline reports through this instance
     * even when called on another one.
     */
    private static final CrashReporter INSTANCE = new CrashReporter();

    private static final String reportFileName = "crash_info.xml";

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    /**
     * Guards init so the context, logger and store are assigned once; reportCrash and saveReport
     * do not check it.
     */
    private boolean initialized;

    private Context context;

    private CrashLogger crashLogger;

    private CrashFileStore crashFileStore;

    public CrashReporter() {
        initialized = false;
        crashLogger = null;
        crashFileStore = null;
    }

    private static String buildUserAgent() {
        // Produces MobileReportLibrary (Linux; U; Android <release>; <language>-<country>), ending
        // in en-US) for a US English default locale.
        StringBuilder sb = new StringBuilder();
        sb.append("MobileReportLibrary (");
        sb.append("Linux");
        sb.append("; U; Android ");
        sb.append(Build.VERSION.RELEASE);
        sb.append("; ");
        sb.append(Locale.getDefault().getLanguage());
        sb.append("-");
        sb.append(Locale.getDefault().getCountry());
        sb.append(")");
        return sb.toString();
    }

    @SuppressLint("MissingPermission")
    public void reportCrash(CrashReport report) {
        // Requires a prior init, since context is only set there.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {

            // A null report means replay the stored one: it is loaded and deleted before sending,
            // so a failed send relies on postReport saving it again.
            if (report == null) {
                report = crashFileStore.load(reportFileName);
                if (report == null) return;
                crashFileStore.delete(reportFileName);
            }

            // Reports without a SERVICE field are dropped without being sent or saved.
            if (report.getField(ReportField.SERVICE) == null) return;

            final CrashReport finalReport = report;

            // postReport does blocking network I/O, so it runs on AsyncTask's default serial
            // executor and reports go out one after another.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    postReport(finalReport);
                }
            });
        } else {
            // Offline with no report there is nothing to do; a given report is saved through the
            // shared instance.
            if (report != null) {
                getInstance().saveReport(report);
            }
        }
    }

    private static HashMap<String, String> toParamMap(EnumMap<ReportField, String> report) {
        HashMap<String, String> params = new HashMap<String, String>();
        for (Map.Entry<ReportField, String> each : report.entrySet()) {
            // REFERER is skipped because postReport sends it as a request header instead.
            if (each.getKey() == ReportField.REFERER) {
                continue;
            }
            // Locale.US keeps lowercasing independent of the device language, so SERVICE always
            // becomes service.
            String key = each.getKey().toString().toLowerCase(Locale.US);
            String value = each.getValue();
            // Null values are sent as empty strings, giving a pair such as service=.
            if (value == null) {
                value = "";
            }
            params.put(key, value);
        }
        return params;
    }

    private void postReport(CrashReport report) {
        try {
            // The system property kakao.ad.crashReportUrl points the report elsewhere.
            URL reportUrl = new URL(System.getProperty("kakao.ad.crashReportUrl", "https://put.diana.kakao.com/api/put/YOUR_REPORT_KEY"));

            HttpURLConnection urlConnection = (HttpURLConnection) reportUrl.openConnection();
            if (urlConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(SslConfig.INSTANCE);
            }
            urlConnection.setRequestMethod("POST");

            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);
            // No response body is read; only the status code is checked, which the JDK's
            // connection also reads through its input side.
            urlConnection.setDoInput(true);

            urlConnection.setReadTimeout(10 * 1000);
            urlConnection.setConnectTimeout(10 * 1000);

            urlConnection.setRequestProperty("User-Agent", buildUserAgent());
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (report.getField(ReportField.REFERER) != null) {
                urlConnection.setRequestProperty("REFERER", report.getField(ReportField.REFERER));
            }

            HashMap<String, String> params = toParamMap(report);
            // Body bytes are built before writing so their exact length can be declared below.
            byte[] data = encodeParams(params).getBytes(StandardCharsets.UTF_8);

            // Fixed-length streaming sends the body without buffering it and requires exactly
            // data.length bytes to be written.
            urlConnection.setFixedLengthStreamingMode(data.length);
            try {
                DataOutputStream output = new DataOutputStream(urlConnection.getOutputStream());
                try {
                    output.write(data);
                } finally {
                    // A failing close is ignored so the status check below still runs.
                    try {
                        output.close();
                    } catch (Throwable ignored) {
                    }
                }

                int statusCode = urlConnection.getResponseCode();
                // Accepts any 2xx: 204 passes, while 301 or 500 throws and, through the outer
                // catch, saves the report for a later replay.
                if (statusCode != HttpURLConnection.HTTP_OK && !(200 <= statusCode && statusCode <= 299)) {
                    throw new IOException("Invalid HTTP response [" + statusCode + ", " + urlConnection.getResponseMessage() + "]");
                }

            } finally {
                // Runs whether the write or the status check failed, before the outer catch saves
                // the report.
                urlConnection.disconnect();
            }
        } catch (Throwable e) {
            // Catches Throwable, so every failure, including a malformed URL, ends with the report
            // saved rather than lost.
            Logger.INSTANCE.verbose("Failed to send a crash report", e);
            saveReport(report);
        }
    }

    public void init(Context context) {
        // Repeated calls and a null context are ignored, so the first non-null context wins.
        if (initialized) return;
        if (context == null) return;

        this.context = context;

        // The current time is captured once here and handed to the CrashLogger.
        Time time = new Time();
        time.setToNow();

        crashLogger = new CrashLogger(this.context, time);
        crashFileStore = new CrashFileStore(this.context);

        initialized = true;
    }

    public void release() {
        if (!initialized) return;
        // Delegates to CrashHandler with the stored context; does nothing if init never completed.
        CrashHandler.getInstance().release(context);
    }

    public CrashLogger getCrashLogger() {
        return crashLogger;
    }

    /**
     * Joins URL-encoded key=value pairs with &, so {service=app, msg=a b} gives
     * service=app&msg=a+b in HashMap order; toParamMap has already turned null values into empty
     * strings.
     */
    private String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder postDataBuilder = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                postDataBuilder.append("&");
            }
            postDataBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            postDataBuilder.append("=");
            postDataBuilder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return postDataBuilder.toString();
    }

    public void saveReport(CrashReport report) {
        // Only reports with a SERVICE value are written, all to the same file name.
        if (report.get(ReportField.SERVICE) != null) {
            crashFileStore.save(report, reportFileName);
        }
    }

}
