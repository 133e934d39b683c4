package com.qualelio.syc.libsyc;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import com.kakao.ad.bootstrap.SdkInitializer;
import com.kakao.ad.tracker.KakaoAdTracker;

import java.util.List;

/**
 * The app: at launch it starts the ad tracker, which sends AppInstall on the first run and
 * AppLaunch on the later ones.
 */
public class GameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SdkInitializer.INSTANCE.initialize(this);
        KakaoAdTracker.getInstance();
    }

    /** The name of this app's process, or the package name when it cannot be found. */
    public static String getAppProcessName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) return process.processName;
            }
        }
        return context.getPackageName();
    }
}
