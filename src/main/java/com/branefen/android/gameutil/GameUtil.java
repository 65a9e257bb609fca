/*
 * Static helpers for a Unity Android game: vibrating the device, composing a support email with a
 * device-info block, listing launchable apps and opening an app's store page. Each overload
 * without a Context gets the current Unity activity by reflection through
 * getUnityPlayerCurrentActivity and delegates to the Context version. The email path runs
 * sendEmailWithInfo, then getEmailCommonInfo, then sendEmail. openMarket uses queryInstalledApps
 * to choose the first installed store from a JSON list, and otherwise falls back to a web URL.
 */
package com.branefen.android.gameutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

public class GameUtil {
    public static final String TAG = "GameUtil";

    /**
     * Any exception, such as a null context or a missing vibrator service, is caught and printed,
     * so the call never throws; the int duration widens to the long milliseconds that
     * Vibrator.vibrate takes.
     */
    public static void vibrator(Context context, int duration){
        try{
            Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(duration);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The activity may be null if reflection fails, in which case the overload below catches the
     * resulting exception.
     */
    public static void vibrator(int duration){
        vibrator(getUnityPlayerCurrentActivity(), duration);
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI narrows the chooser to email apps, while the recipient
     * goes in EXTRA_EMAIL as a one-element array.
     */
    public static void sendEmail(Context context, String email, String subject, String info){
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        String[] to = { email};
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, info);
        // Needed when the context is not an Activity, or startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If no app can handle the intent, the method returns without sending anything and without
        // any error.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public static void sendEmailWithInfo(String email, String subject, String mail, String emailHeader, String faq, boolean isCN){
        sendEmailWithInfo(getUnityPlayerCurrentActivity(), email, subject, mail, emailHeader, faq, isCN);
    }

    /**
     * The device-info block comes first and the caller's text follows directly; because the block
     * ends with a newline, the text begins on its own line.
     */
    public static void sendEmailWithInfo(Context context, String email, String subject, String mail, String emailHeader, String faq, boolean isCN){
        String info = getEmailCommonInfo(context, emailHeader, faq, isCN);
        sendEmail(context, email, subject, info + mail);
    }

    /*
     * 拼接邮件正文前附带的设备信息
     */
    private static String getEmailCommonInfo(Context context, String emailHeader, String faq, boolean isCN) {
        // Each field defaults to an empty string, and all lookups share one try, so a failure
        // partway through leaves that field and every later one empty. For example, if
        // getPackageInfo throws, even the model and language lines come out blank.
        String tempinfo = "";

        String versionName = "";
        String versionCode = "";
        String model = "";
        String uid = "";
        String resolution = "";
        String osVersion = "";
        String timeZoneId = "";
        String language = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = String.valueOf(pi.versionCode);
            // The device ID is read from Settings.System under the literal key android_id.
            uid = android.provider.Settings.System.getString(context.getContentResolver(), "android_id");
            model = Build.MODEL;
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager winManager = (WindowManager) context.getApplicationContext().getSystemService(
                    Context.WINDOW_SERVICE);
            winManager.getDefaultDisplay().getMetrics(dm);
            resolution = dm.widthPixels + "x" + dm.heightPixels;
            osVersion = String.valueOf(Build.VERSION.SDK_INT);
            // False selects the standard-time name, so the label stays the same during daylight
            // saving.
            timeZoneId = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
            language = Locale.getDefault().getLanguage(); // 获取系统语言
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both branches emit the same fields in the same order and differ only in their labels;
        // the header is followed by two blank lines before the FAQ text.
        if (isCN) {
            tempinfo += emailHeader + "\n\n\n";
            tempinfo += faq + "\n";
            tempinfo += "版本号="+ versionCode + "\n";
            tempinfo += "版本名="+ versionName + "\n";
            tempinfo += "UDID="+ uid + "\n";
            tempinfo += "手机型号="+ model + "\n";
            tempinfo += "分辨率="+ resolution + "\n";
            tempinfo += "OSVer="+ osVersion + "\n";
            tempinfo += "时区="+ timeZoneId + "\n";
            tempinfo += "系统语言="+ language + "\n";
        }
        else {
            tempinfo += emailHeader + "\n\n\n";
            tempinfo += faq + "\n";
            tempinfo += "Version Code="+ versionCode + "\n";
            tempinfo += "Version="+ versionName + "\n";
            tempinfo += "UDID="+ uid + "\n";
            tempinfo += "Model="+ model + "\n";
            tempinfo += "Resolution="+ resolution + "\n";
            tempinfo += "OSVer="+ osVersion + "\n";
            tempinfo += "TimeZone="+ timeZoneId + "\n";
            tempinfo += "Language="+ language + "\n";
        }

        return tempinfo;
    }

    /**
     * Only apps with a launcher activity are found, and an app with several launcher activities is
     * added once for each of them.
     */
    public static List<ApplicationInfo> queryInstalledApps(Context context, boolean includeSysApps){
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> ris = pm.queryIntentActivities(i, PackageManager.MATCH_ALL);
        List<ApplicationInfo> list = new ArrayList<ApplicationInfo>();
        for (ResolveInfo info : ris) {
            ApplicationInfo appInfo = info.activityInfo.applicationInfo;
            if(!includeSysApps) {
                // An app is skipped when its FLAG_SYSTEM bit is set, which happens only when
                // includeSysApps is false.
                if ((ApplicationInfo.FLAG_SYSTEM & appInfo.flags) != 0) {
                    continue;
                }
            }
            list.add(appInfo);
        }
        return list;
    }

    public static void openMarket(String packageName, String installStoresJson){
        openMarket(getUnityPlayerCurrentActivity(), packageName, installStoresJson);
    }

    public static void openMarket(Context context, String packageName, String installStoresJson){
        if(TextUtils.isEmpty(packageName)){
            packageName = context.getPackageName();
        }
        if(TextUtils.isEmpty(installStoresJson)){
            installStoresJson = "[\"com.android.vending\"]";
        }
        List<ApplicationInfo> appList = queryInstalledApps(context, true);
        try{
            JSONArray stores = new JSONArray(installStoresJson);
            for(int i = 0; i < stores.length(); i++){
                String targetMarket = stores.getString(i);
                for(int j = 0; j < appList.size(); j++){
                    if(appList.get(j).packageName.equals(targetMarket)){
                        Uri uri = Uri.parse("market://details?id="+packageName);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        if(!TextUtils.isEmpty(targetMarket)){
                            intent.setPackage(targetMarket);
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This start is outside the try, so an exception here reaches the caller.
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="+packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Reads the static currentActivity field by reflection. A missing class or field, or any other
     * failure, is logged and yields null.
     */
    public static Activity getUnityPlayerCurrentActivity() {
        try {
            Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Field currentActivity = unityPlayer.getDeclaredField("currentActivity");
            return (Activity) currentActivity.get(null);
        } catch (Exception ex) {
            Log.e(TAG, "getUnityPlayerCurrentActivity Fail.");
            return null;
        }
    }
}
