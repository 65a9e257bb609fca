/*
 * Tests GameUtil's static helpers on a Robolectric device: vibration, mail intents, email text
 * with device info, installed-app queries, opening a store listing and reading Unity's current
 * activity. Before each test, setUp builds an activity and puts it in UnityPlayer.currentActivity,
 * and the tests expect the Unity forms without a Context to act on it. Apps are put on the device
 * with UnityExample's installApp and addActivity. Results are read back from the activity's
 * started intents and from the vibrator's shadow.
 */
package com.branefen.android.gameutil;

import static com.branefen.android.gameutil.UnityExample.addActivity;
import static com.branefen.android.gameutil.UnityExample.installApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameUtilTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Locale and time zone are fixed so the "en" and "UTC" values in deviceLines match the
        // text GameUtil builds.
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        // currentActivity is a static field, so clearing it keeps one test's activity from
        // reaching the next.
        UnityPlayer.currentActivity = null;
    }

    /**
     * Each call removes the next started intent, so a second call sees the next one; null when
     * none is left.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Masks out every other flag, so only the NEW_TASK bit is compared.
     */
    private static void assertNewTask(Intent intent) {
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * The vibrator shadow's recorded duration, which stays 0 when no vibration was asked for.
     */
    private long vibratedMillis() {
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void vibratorFromUnityVibratesForTheGivenMilliseconds() {
        GameUtil.vibrator(250);
        assertEquals(250, vibratedMillis());
    }

    @Test
    public void vibratorWithoutCurrentActivityReturnsQuietly() {
        // With no current activity, the Unity form is expected to return without an exception and
        // without vibrating.
        UnityPlayer.currentActivity = null;
        GameUtil.vibrator(250);
        assertEquals(0, vibratedMillis());
    }

    @Test
    public void sendEmailStartsTheMailAppWithAddressSubjectAndText() {
        // mail set to true gives the app an activity that answers SENDTO with a mailto: scheme.
        installApp("com.example.mail", 0, true);
        GameUtil.sendEmail(activity, "help@example.com", "Bug", "It crashed");
        Intent intent = started();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:", intent.getDataString());
        assertArrayEquals(new String[] {"help@example.com"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bug", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It crashed", intent.getStringExtra(Intent.EXTRA_TEXT));
        // From a context that is not an Activity, the mail app opens in a new task.
        GameUtil.sendEmail(activity.getApplicationContext(), "help@example.com", "Bug", "It crashed");
        assertNewTask(started());
    }

    @Test
    public void sendEmailWithoutMailAppStartsNothing() {
        // This app's only activity answers MAIN/LAUNCHER, so nothing answers mailto: and no intent
        // is started.
        installApp("com.example.game", 0, false);
        GameUtil.sendEmail(activity, "help@example.com", "Bug", "It crashed");
        assertNull(started());
    }

    /**
     * Labels are paired with the values by position, so the first label gets "0" and the second
     * "null": deviceLines("Version Code", "Version") gives "Version Code=0\nVersion=null\n". More
     * than eight labels would run past the values array.
     */
    private static String deviceLines(String... labels) {
        // Robolectric's device: its default package, no android_id, a 320x470 screen.
        String[] values = {"0", "null", "null", Build.MODEL, "320x470", String.valueOf(Build.VERSION.SDK_INT), "UTC", "en"};
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            lines.append(labels[i]).append('=').append(values[i]).append('\n');
        }
        return lines.toString();
    }

    @Test
    public void sendEmailWithInfoFromUnityPutsHeaderFaqAndDeviceBeforeTheText() {
        installApp("com.example.mail", 0, true);
        // The expected text is the header, three newlines, the FAQ and a newline, then one line
        // per device field, with the body text last.
        GameUtil.sendEmailWithInfo("help@example.com", "Bug", "It crashed", "Hello", "FAQ: see site", false);
        assertEquals("Hello\n\n\nFAQ: see site\n"
                + deviceLines("Version Code", "Version", "UDID", "Model", "Resolution", "OSVer", "TimeZone", "Language")
                + "It crashed", started().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sendEmailWithInfoUsesChineseLabelsWhenIsCN() {
        installApp("com.example.mail", 0, true);
        // With isCN true, the Chinese labels are expected; UDID and OSVer stay the same.
        GameUtil.sendEmailWithInfo(activity, "help@example.com", "Bug", "It crashed", "你好", "FAQ", true);
        assertEquals("你好\n\n\nFAQ\n"
                + deviceLines("版本号", "版本名", "UDID", "手机型号", "分辨率", "OSVer", "时区", "系统语言")
                + "It crashed", started().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Maps the returned ApplicationInfo list to package names in the order they were returned.
     */
    private List<String> installedApps(boolean includeSysApps) {
        return UnityExample.packageNames(GameUtil.queryInstalledApps(activity, includeSysApps));
    }

    @Test
    public void queryInstalledAppsListsLauncherAppsAndSystemAppsOnlyWhenAsked() {
        installApp("com.example.game", 0, false);
        // An app whose activity answers MAIN but is not in the launcher.
        addActivity("com.example.widget", new IntentFilter(Intent.ACTION_MAIN));
        // The system-flagged app is expected only when includeSysApps is true.
        installApp("com.example.settings", ApplicationInfo.FLAG_SYSTEM, false);
        assertEquals(Arrays.asList("com.example.game"), installedApps(false));
        assertEquals(Arrays.asList("com.example.game", "com.example.settings"), installedApps(true));
    }

    private void assertOpened(String data, String store) {
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(data, intent.getDataString());
        assertEquals(store, intent.getPackage());
    }

    @Test
    public void openMarketFromUnityOpensOwnListingInTheFirstListedInstalledStore() {
        installApp("com.android.vending", ApplicationInfo.FLAG_SYSTEM, false);
        installApp("com.example.store", 0, false);
        // com.example.missing is not installed, so it is skipped; com.example.store comes before
        // com.android.vending in the list and is expected to win, even though the Play Store is
        // also installed.
        GameUtil.openMarket("", "[\"com.example.missing\", \"com.example.store\", \"com.android.vending\"]");
        // peek leaves the intent in place, so assertOpened still reads the same one.
        assertNewTask(shadowOf(activity).peekNextStartedActivity());
        assertOpened("market://details?id=" + activity.getPackageName(), "com.example.store");
    }

    @Test
    public void openMarketWithEmptyListUsesPlayStore() {
        installApp("com.example.store", 0, false);
        installApp("com.android.vending", 0, false);
        // An empty list is expected to pick com.android.vending, even though com.example.store is
        // installed.
        GameUtil.openMarket(activity, "com.example.game", "");
        assertOpened("market://details?id=com.example.game", "com.android.vending");
    }

    @Test
    public void openMarketFallsBackToTheWebPage() {
        installApp("com.android.vending", 0, false);
        // The only listed store is not installed, so the web page opens with no package set; at
        // 307 an unparseable list falls back the same way.
        GameUtil.openMarket(activity, "com.example.game", "[\"com.example.store\"]");
        assertOpened("https://play.google.com/store/apps/details?id=com.example.game", null);
        GameUtil.openMarket(activity, "com.example.game", "not json");
        assertOpened("https://play.google.com/store/apps/details?id=com.example.game", null);
        // From a context that is not an Activity, the browser opens in a new task.
        GameUtil.openMarket(activity.getApplicationContext(), "com.example.game", "[\"com.example.store\"]");
        assertNewTask(started());
    }

    @Test
    public void getUnityPlayerCurrentActivityGivesWhatUnitySetOrNull() {
        assertSame(activity, GameUtil.getUnityPlayerCurrentActivity());
        UnityPlayer.currentActivity = null;
        assertNull(GameUtil.getUnityPlayerCurrentActivity());
    }
}
