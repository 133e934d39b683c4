package com.kakao.ad.crash;

import java.util.EnumMap;

/** One crash report: its fields and their values. */
public class CrashReport2 extends EnumMap<ReportField, String> {
    public CrashReport2() {
        super(ReportField.class);
    }

    public String getField(ReportField field) {
        return get(field);
    }
}
