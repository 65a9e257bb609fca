// Plays Unity's part for GameUtil on a Robolectric device, as a game would: starts an activity,
// hands it to the UnityPlayer stand-in, puts the apps named by -Dapps, -Dsystem (flagged
// FLAG_SYSTEM) and -Dmail (answering mailto:) on the device, then calls the GameUtil method named
// by -Dcall with the JSON array of -Dargs, finding it by name and arguments as CallStatic does.
// The README gives a command for each call.
package com.branefen.android.gameutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        for (String app : apps("apps")) installApp(app, 0, false);
        for (String app : apps("system")) installApp(app, ApplicationInfo.FLAG_SYSTEM, false);
        for (String app : apps("mail")) installApp(app, 0, true);

        String name = System.getProperty("call", "");
        JSONArray args = new JSONArray(System.getProperty("args", "[]"));
        Method method = null;
        Object[] values = null;
        for (Method candidate : GameUtil.class.getMethods()) {
            Object[] fitting = candidate.getName().equals(name) && Modifier.isStatic(candidate.getModifiers())
                    ? fit(candidate.getParameterTypes(), args) : null;
            // Where both forms fit, the Unity form (no Context) is called.
            if (fitting != null && (values == null || fitting.length < values.length)) {
                method = candidate;
                values = fitting;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("No public static GameUtil method " + name + " takes " + args);
        }

        Object result = method.invoke(null, values);
        if (result instanceof List) {
            result = packageNames((List<?>) result);
        }
        System.out.println(method + " returned " + (method.getReturnType() == void.class ? "nothing" : result));
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: action=" + i.getAction() + " data=" + i.getData()
                    + " package=" + i.getPackage() + " flags=0x" + Integer.toHexString(i.getFlags()));
            if (i.hasExtra(Intent.EXTRA_EMAIL)) {
                System.out.println("  to=" + Arrays.toString(i.getStringArrayExtra(Intent.EXTRA_EMAIL))
                        + " subject=" + i.getStringExtra(Intent.EXTRA_SUBJECT)
                        + "\n  text=" + i.getStringExtra(Intent.EXTRA_TEXT));
            }
        }
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        System.out.println("vibrated: " + shadowOf(vibrator).getMilliseconds() + " ms");
    }

    /** The arguments for the parameter types, a Context getting the current activity; null if they don't fit. */
    private static Object[] fit(Class<?>[] types, JSONArray args) throws Exception {
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Context.class) {
                values[i] = UnityPlayer.currentActivity;
                continue;
            }
            Object arg = next < args.length() ? args.get(next++) : null;
            if (!(types[i] == String.class && arg instanceof String || types[i] == int.class && arg instanceof Integer
                    || types[i] == boolean.class && arg instanceof Boolean)) {
                return null;
            }
            values[i] = arg;
        }
        return next == args.length() ? values : null;
    }

    private static List<String> apps(String property) {
        String names = System.getProperty(property, "").trim();
        return names.isEmpty() ? new ArrayList<String>() : Arrays.asList(names.split("\\s*,\\s*"));
    }

    /** The package names of a list of ApplicationInfo, as queryInstalledApps returns. */
    static List<String> packageNames(List<?> apps) {
        List<String> packages = new ArrayList<String>();
        for (Object app : apps) packages.add(((ApplicationInfo) app).packageName);
        return packages;
    }

    /** Installs an app whose one activity answers MAIN/LAUNCHER, or SENDTO mailto: where mail is set. */
    static void installApp(String packageName, int flags, boolean mail) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        IntentFilter filter = new IntentFilter(mail ? Intent.ACTION_SENDTO : Intent.ACTION_MAIN);
        if (mail) {
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("mailto");
        } else {
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        addActivity(packageName, filter);
    }

    /** Gives the package an activity, packageName.Main, that answers the filter. */
    static void addActivity(String packageName, IntentFilter filter) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(component);
        packageManager.addIntentFilterForActivity(component, filter);
    }
}
