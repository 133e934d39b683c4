/*
 * Keeps a crash report on disk between runs as an XML properties file in the app's files folder,
 * under a name the caller picks. save writes the report's fields, load reads them back into a
 * CrashReport, and delete removes the file. All three lock the store, so calls on the same store
 * do not interleave.
 */
package com.kakao.ad.crash;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/** The one crash report kept in the app's files, as an XML properties file. */
public class CrashFileStore {
    private final Context context;

    public CrashFileStore(Context context) {
        this.context = context;
    }

    public synchronized void save(CrashReport report, String fileName) {
        Properties properties = new Properties();
        for (Map.Entry<ReportField, String> each : report.entrySet()) {
            // Properties takes no null values, so unset fields are left out and come back absent.
            if (each.getValue() != null) properties.setProperty(each.getKey().name(), each.getValue());
        }
        try (OutputStream out = new FileOutputStream(file(fileName))) {
            properties.storeToXML(out, null, "UTF-8");
        } catch (Exception ignored) {
        }
    }

    /** The saved report, or null when there is none or it cannot be read. */
    public synchronized CrashReport load(String fileName) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file(fileName))) {
            properties.loadFromXML(in);
        } catch (Exception e) {
            // A missing file, or one that loadFromXML cannot parse, gives null.
            return null;
        }
        CrashReport report = new CrashReport();
        for (String name : properties.stringPropertyNames()) {
            try {
                // Names that are not ReportField constants make valueOf throw and are skipped, and
                // the other fields stay.
                report.put(ReportField.valueOf(name), properties.getProperty(name));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return report;
    }

    public synchronized void delete(String fileName) {
        file(fileName).delete();
    }

    private File file(String fileName) {
        return new File(context.getFilesDir(), fileName);
    }
}
