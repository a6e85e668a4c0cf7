/*
 * Reads the app key from manifest meta-data, and keeps the sid and a try counter in the private
 * talmedex preferences file. getDataForEvent builds the encoded app_key and sid pair.
 * getApplicationData extends that pair with the package name and try count. Both give null when
 * the key is absent. The other helpers check the INTERNET permission and whether this app's
 * process is in the foreground.
 */
package com.talmedex;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

/**
 * The application data that goes into tracking requests, and the state kept between them.
 */
public class TalmeDexHelper {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("talmedex", Context.MODE_PRIVATE);
    }

    public static String getApiKey(Context context) {
        try {
            // A missing meta-data bundle, a missing key or an unknown package all give null, which
            // makes both query builders return null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("talmedex_app_key");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void saveSid(Context context, String sid) {
        preferences(context).edit().putString("sid", sid).apply();
    }

    public static String getSID(Context context) {
        // Before any saveSid the sid is empty, so a query then carries sid= with no value.
        return preferences(context).getString("sid", "");
    }

    public static void incrementTry(Context context) {
        SharedPreferences preferences = preferences(context);
        // The counter starts from 0, so the first call stores 1; apply writes to disk in the
        // background, but later reads in this process see the new value at once.
        preferences.edit().putInt("try", preferences.getInt("try", 0) + 1).apply();
    }

    public static boolean isTaskExternalPermission(Context context) {
        return context.getPackageManager().checkPermission(Manifest.permission.INTERNET, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only a process whose name equals the package name counts, so a process named with a
            // suffix such as :remote never does.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && context.getPackageName().equals(process.processName))
                return true;
        }
        return false;
    }

    /**
     * "app_key=KEY&sid=SID", or null when there is no key.
     */
    public static StringBuilder getDataForEvent(Context context) {
        String key = getApiKey(context);
        if (key == null)
            return null;
        return new StringBuilder("app_key=").append(Uri.encode(key)).append("&sid=").append(Uri.encode(getSID(context)));
    }

    /**
     * The query that follows notify.pl?os=0, or null when there is no key.
     */
    public static String getApplicationData(Context context) {
        StringBuilder builder = getDataForEvent(context);
        if (builder == null)
            return null;
        builder.append("&package=").append(Uri.encode(context.getPackageName()));
        builder.append("&try=").append(preferences(context).getInt("try", 0));
        // Example: key k, sid s, package p and two tries give &app_key=k&sid=s&package=p&try=2.
        return "&" + builder;
    }
}
