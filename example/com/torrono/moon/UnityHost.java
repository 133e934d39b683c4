// The Unity host example: it stands in for Unity, the engine that loads this plug-in code. It runs
// the app under Robolectric, makes a resumed GameActivity Unity's current activity, then reads a
// file of calls, one a line ("Class.method arg ..."), calls each public static method by name as
// Unity does, prints what it returns, and lets the main looper and the background tasks run until
// they are quiet before the next line. Answers come back through UnityPlayer.UnitySendMessage.
package com.torrono.moon;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.qualelio.syc.libsyc.GameActivity;
import com.torrono.moon.standin.LocalServices;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private static final String[] PACKAGES = {
            "com.drasano.swsdkapi.", "com.qualelio.syc.libsyc.", "com.kakao.ad.tracker.", "com.torrono.moon.standin."};

    /** Runs before Robolectric starts the app, so that the app reaches the stand-ins too. */
    @BeforeClass
    public static void startServices() throws Exception {
        LocalServices.start();
    }

    /** The manifest's permissions that Android grants at install. */
    static final String[] INSTALL_GRANTED = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(INSTALL_GRANTED);
        UnityPlayer.currentActivity = Robolectric.buildActivity(GameActivity.class).setup().get();
        settle();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] head = line.split("\\s+", 2);
            int dot = head[0].lastIndexOf('.');
            Object result = call(findClass(head[0].substring(0, dot)), head[0].substring(dot + 1),
                    head.length > 1 ? head[1] : "");
            if (result != Void.TYPE) System.out.println("< " + result);
            settle();
        }
    }

    private static Class<?> findClass(String name) throws ClassNotFoundException {
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return Class.forName(name);
    }

    /**
     * Picks the public static overload whose parameters the line's words convert to; the last
     * parameter takes the rest of the line, and the word currentActivity stands for Unity's activity.
     */
    private static Object call(Class<?> cls, String name, String rest) throws Exception {
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || !Modifier.isStatic(m.getModifiers())) continue;
            Class<?>[] types = m.getParameterTypes();
            String[] words = types.length == 0 ? new String[0] : rest.split("\\s+", types.length);
            if (types.length == 0 ? !rest.isEmpty() : words.length != types.length) continue;
            Object[] args = new Object[types.length];
            try {
                for (int i = 0; i < types.length; i++) args[i] = convert(types[i], words[i]);
            } catch (IllegalArgumentException e) {
                continue;
            }
            Object result = m.invoke(null, args);
            return m.getReturnType() == void.class ? Void.TYPE : result;
        }
        throw new NoSuchMethodException(cls.getName() + "." + name + " for: " + rest);
    }

    private static Object convert(Class<?> type, String word) {
        if (type == String.class) return word;
        if (type == Activity.class && word.equals("currentActivity")) return UnityPlayer.currentActivity;
        if (type == int.class) return Integer.parseInt(word);
        if (type == long.class) return Long.parseLong(word);
        if (type == double.class) return Double.parseDouble(word);
        if (type == boolean.class && word.matches("true|false")) return Boolean.parseBoolean(word);
        throw new IllegalArgumentException(type + " from " + word);
    }

    /** Runs the main looper, its clock kept with real time, until it has been quiet for 1.5 s. */
    private static void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long last = System.currentTimeMillis();
        long quietSince = last;
        long deadline = last + 30000;
        while (last - quietSince < 1500 && last < deadline) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            if (!main.isIdle()) quietSince = now;
            main.idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }
}
