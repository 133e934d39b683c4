package com.torrono.moon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qualelio.syc.libsyc.GameActivity;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays Unity's part in the tests: a resumed current activity, and the messages sent to Unity. */
public final class Unity {
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static PrintStream original;

    private Unity() {
    }

    /** Resumes a fresh GameActivity as Unity's and starts recording what is printed. */
    public static ActivityController<GameActivity> start() {
        if (original == null) {
            original = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    synchronized (printed) {
                        printed.write(b);
                    }
                    original.write(b);
                }
            }, true));
        }
        synchronized (printed) {
            printed.reset();
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(UnityHost.INSTALL_GRANTED);
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        UnityPlayer.currentActivity = controller.get();
        return controller;
    }

    public static String printed() {
        synchronized (printed) {
            return printed.toString();
        }
    }

    /** Runs the main looper until the printed text holds the given text. */
    public static void await(String text) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!printed().contains(text)) {
            if (System.currentTimeMillis() > deadline) fail("never printed: " + text + "\n" + printed());
            run(10);
        }
    }

    /** Runs the main looper until a whole printed line holds the given text, and returns the last such line. */
    public static String line(String text) {
        await(text);
        String printed = printed();
        int at = printed.lastIndexOf(text);
        while (printed.indexOf('\n', at) < 0) {
            run(10);
            printed = printed();
        }
        return printed.substring(printed.lastIndexOf('\n', at) + 1, printed.indexOf('\n', at));
    }

    /** Runs the main looper for the given real milliseconds, its clock kept with them. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** How often the printed text holds the given text. */
    public static int count(String text) {
        return printed().split(Pattern.quote(text), -1).length - 1;
    }

    public static String message(String gameObject, String method, String message) {
        return "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")";
    }

    /** Sets a static field, such as a singleton that the next test is to start anew. */
    public static void set(Class<?> cls, String field, Object value) {
        try {
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
