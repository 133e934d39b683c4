// Stand-in for the Adjust SDK's logger (see Adjust).
package com.adjust.sdk;

public class Logger {
    LogLevel level = LogLevel.INFO;

    public void setLogLevel(LogLevel logLevel, boolean isProductionEnvironment) {
        level = logLevel;
    }
}
