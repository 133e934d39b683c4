package com.kakao.ad.crash;

import java.util.EnumMap;

/** One crash report: its fields and their values. */
public class CrashReport extends EnumMap<ReportField, String> {
    public CrashReport() {
        super(ReportField.class);
    }

    public String getField(ReportField field) {
        return get(field);
    }
}
