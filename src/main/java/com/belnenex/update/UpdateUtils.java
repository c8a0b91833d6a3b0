/*
 * Static helpers for an in-app updater: naming and parsing cached APK files, reading package data
 * (app key, version code, label, signature hash), opening a downloaded APK with a VIEW intent and
 * throttling update checks. getApkFile and getTempFile place files in getCacheDir, and
 * parseApkVersion reads the version back from those names. The default SharedPreferences hold both
 * the per-key last-check time and the silent-install path set that getSilentInstallPaths drains
 * and removeSilentInstallPath edits. Model, hardware and serial text goes through
 * replaceSpecialChars, and the log* helpers all route through log, gated by logEnabled.
 */
package com.belnenex.update;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import okhttp3.ResponseBody;

import retrofit2.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UpdateUtils {
    /**
     * Gates every message written by log; while true, messages go to logcat under the tag
     * "AppUpdater".
     */
    private static boolean logEnabled = true;

    // Extracts the version code from "<appKey>_<version>.apk" or "<appKey>_<version>.apk.temp"
    static int parseApkVersion(String fileName, String prefix) {
        // The prefix check runs first, so a name not starting with prefix gives 0 without any
        // regex work; 0 is also the result for every name that does not parse.
        if (!fileName.startsWith(prefix)) {
            return 0;
        }
        String newVersionText;
        // The key part must be exactly 32 letters or digits, the same rule as isValidAppKey, and
        // the version digits are captured; for a 32-character key followed by "_12.apk", group(1)
        // is "12" and 12 is returned.
        Matcher matcher = Pattern.compile("^[A-Za-z0-9]{32}_(\\d+)\\.apk$").matcher(fileName);
        if (matcher.find() && matcher.groupCount() == 1) {
            newVersionText = matcher.group(1);
            if (TextUtils.isDigitsOnly(newVersionText)) {
                // Integer.valueOf throws NumberFormatException when the digits exceed the int
                // range, such as a version above 2147483647; it is not caught here.
                return Integer.valueOf(newVersionText);
            }
            return 0;
        }
        // The second pattern covers a file still carrying the ".temp" suffix that getTempFile
        // adds, so the version of a partial download can be read too.
        matcher = Pattern.compile("^[A-Za-z0-9]{32}_(\\d+)\\.apk.temp$").matcher(fileName);
        if (matcher.find() && matcher.groupCount() == 1) {
            newVersionText = matcher.group(1);
            if (TextUtils.isDigitsOnly(newVersionText)) {
                return Integer.valueOf(newVersionText);
            }
            return 0;
        }
        return 0;
    }

    static File getApkFile(Context context, String appKey, int newVersionCode) {
        // Builds "<appKey>_<version>.apk", the name parseApkVersion reads back. For example,
        // version 12 gives "<appKey>_12.apk", with ASCII digits whatever the device language.
        return new File(getCacheDir(context), String.format(Locale.US, "%s_%d.apk", appKey, newVersionCode));
    }

    static String getAppKey(Context context) throws UpdateException {
        return getAppKey(context, context.getPackageName());
    }

    /**
     * Reads the "belnenex_app_key" string from the application's meta-data. A missing package or a
     * null metaData bundle ends in an exception that is logged and rethrown as UpdateException; a
     * bundle without that key gives null instead.
     */
    static String getAppKey(Context context, String packageName) throws UpdateException {
        try {
            return context.getApplicationContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).applicationInfo.metaData.getString("belnenex_app_key");
        } catch (Throwable e) {
            logWarn("getAppKey", e);
            throw new UpdateException("getAppKey", e);
        }
    }

    /**
     * Returns error body text only for unsuccessful responses; a successful response, a missing
     * error body or a read failure all give null. body.string() consumes the body, so it can be
     * read once.
     */
    static String getResponseBody(Response<?> response) {
        if (!response.isSuccessful()) {
            ResponseBody body = response.errorBody();
            if (body != null) {
                try {
                    return body.string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    static String format(String format, Object... formatArgs) {
        // Uses the device's default locale; within this class it only substitutes %s values, where
        // the locale does not change the result.
        return String.format(Locale.getDefault(), format, formatArgs);
    }

    private static void disableFileUriExposure() {
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                StrictMode.class.getDeclaredMethod("disableDeathOnFileUriExposure").invoke(null);
            } catch (Exception e) {
                logWarn("disableDeathOnFileUriExposure", e);
            }
        }
    }

    private static void log(int type, String msg) {
        if (logEnabled) {
            Log.println(type, "AppUpdater", msg);
        }
    }

    static void showToast(Context context, int resId) {
        Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
    }

    static void showFormattedToast(Context context, int resId, Object... formatArgs) {
        Toast.makeText(context.getApplicationContext(), context.getString(resId, formatArgs), Toast.LENGTH_SHORT
        ).show();
    }

    // Falls back to running chmod when the Java permission setters do not take effect
    @SuppressLint({"SetWorldReadable"})
    static void makeReadableExecutable(File file) {
        Process process = null;
        // With ownerOnly false these setters ask for the bits for all users; their boolean results
        // are only logged, and success is judged by canRead and canExecute below.
        logDebug("setReadable, " + file.setReadable(true, false));
        logDebug("setExecutable, " + file.setExecutable(true, false));
        // canRead and canExecute test this process's own access, so the early return happens as
        // soon as this app can read and execute the file.
        if (file.canRead() && file.canExecute()) {
            logError("canReadExecute, ok");
            return;
        }
        BufferedReader reader = null;
        try {
            // chmod 755 gives the owner full rights and everyone else read and execute. waitFor
            // blocks until the command ends, then only its stderr is collected for the log; stdout
            // is not read.
            process = Runtime.getRuntime().exec(format("chmod 755 %s\n", file.getAbsolutePath()));
            process.waitFor();
            reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            StringBuilder output = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                output.append(line);
                output.append("\n");
            }
            logDebug("checkPermission, " + output.toString());
        } catch (Throwable e) {
            logWarn("checkPermission", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    static void logDebug(String txt) {
        log(Log.DEBUG, txt);
    }

    static void logWarn(String msg, Throwable throwable) {
        log(Log.WARN, msg + ", " + Log.getStackTraceString(throwable));
    }

    static boolean openFile(Context context, File apkFile) {
        disableFileUriExposure();
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.fromFile(apkFile), getMimeType(apkFile));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            logWarn("startActivity", e);
            return false;
        }
    }

    /**
     * Throttles checks per app key by storing the last check time in milliseconds under
     * "last_check_time_<appKey>". The time is written only when a check is allowed, so skipped
     * calls do not push the next check later.
     */
    static boolean shouldCheckUpdate(Context context, String appKey, long period) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String key = format("last_check_time_%s", appKey);
        long lastCheckTime = preferences.getLong(key, 0);
        long now = System.currentTimeMillis();
        // A period of 0 or less always allows a check. With period 3600000 and a last check
        // 1000000 ms ago, 1000000 is not greater than the period, so false is returned; a key
        // never stored reads as 0, so the first call passes.
        boolean check = period <= 0 || now - lastCheckTime > period;
        if (check) {
            preferences.edit().putLong(key, now).apply();
        } else {
            logDebug("shouldCheck, appKey = " + appKey + ", dTime = " + ((now - lastCheckTime)) + ", period = " + period);
        }
        return check;
    }

    // Prefers the MAC of an "eth" interface, otherwise the last non-zero one found
    static String getMacAddress() {
        // Twelve zeros is both the fallback result and the value compared against below, so
        // interfaces reporting an all-zero hardware address are skipped.
        String mac = "000000000000";
        try {
            Enumeration<NetworkInterface> enumNif = NetworkInterface.getNetworkInterfaces();
            while (enumNif.hasMoreElements()) {
                NetworkInterface networkInterface = enumNif.nextElement();
                Enumeration<InetAddress> enumAddr = networkInterface.getInetAddresses();
                while (enumAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumAddr.nextElement();
                    String name = networkInterface.getName();
                    logVerbose("getInetAddresses, " + name + ": " + inetAddress);
                    // Only interfaces holding a non-wildcard, non-loopback address are considered,
                    // which leaves out the loopback interface.
                    if (!inetAddress.isAnyLocalAddress() && !inetAddress.isLoopbackAddress()) {
                        byte[] macBytes = networkInterface.getHardwareAddress();
                        if (macBytes != null && macBytes.length == 6) {
                            StringBuilder builder = new StringBuilder();
                            int length = macBytes.length;
                            int i = 0;
                            while (i < length) {
                                // Each byte is masked to 0..255 and padded to two hex digits: byte
                                // 0x0A gives "a", padded to "0a"; six bytes give a 12-character
                                // string, upper-cased below.
                                String hex = Integer.toHexString(macBytes[i] & 0xff);
                                if (hex.length() != 2) {
                                    builder.append("0");
                                }
                                builder.append(hex);
                                i++;
                            }
                            String currentMac = builder.toString().toUpperCase(Locale.getDefault());
                            logVerbose("getMacAddress, " + currentMac);
                            if (!"000000000000".equals(currentMac)) {
                                if (!TextUtils.isEmpty(name) && name.startsWith("eth")) {
                                    logError("getMacAddress, " + currentMac);
                                    return currentMac;
                                }
                                mac = currentMac;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            logWarn("getMacAddress", e);
        }
        return mac;
    }

    static String getAppName(Context context) {
        return getAppName(context, context.getPackageName());
    }

    /**
     * Loads the user-visible label; any failure returns an empty string instead of throwing.
     */
    static String getAppName(Context context, String packageName) {
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            return pm.getPackageInfo(packageName, 0).applicationInfo.loadLabel(pm).toString();
        } catch (Throwable e) {
            logWarn("getAppName", e);
            return "";
        }
    }

    static void logError(String msg) {
        log(Log.ERROR, msg);
    }

    static boolean deleteFile(File file) {
        // A file that is already absent counts as deleted, so true means the file no longer
        // exists.
        return !file.exists() || file.delete();
    }

    /**
     * The external cache is used only from API 24 on and when it is available; otherwise the
     * internal files directory, so getApkFile and getTempFile resolve to the same directory under
     * the same conditions.
     */
    static File getCacheDir(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (Build.VERSION.SDK_INT < 24 || cacheDir == null) {
            return context.getFilesDir();
        }
        return cacheDir;
    }

    static String getModel() {
        return replaceSpecialChars(Build.MODEL);
    }

    static String getSignatureHash(Context context, String packageName) {
        try {
            // The first signature's hashCode is made non-negative with Math.abs and returned as a
            // decimal string; any failure is logged and gives null.
            return String.valueOf(Math.abs(context.getApplicationContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures[0].hashCode()));
        } catch (Throwable e) {
            logWarn("getSimpleSignature", e);
            return null;
        }
    }

    private static String getFileExtension(File file) {
        // Lower-casing lets "APP.APK" map to the same MIME type as "app.apk".
        return getExtension(file.getName()).toLowerCase(Locale.getDefault());
    }

    static void logVerbose(String txt) {
        log(Log.VERBOSE, txt);
    }

    static File getTempFile(Context context, String fileName) {
        return new File(getCacheDir(context), format("%s.temp", fileName));
    }

    static String getHardware() {
        return replaceSpecialChars(Build.HARDWARE);
    }

    private static String getMimeType(File apkFile) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(apkFile));
        if (TextUtils.isEmpty(type)) {
            return "*/*";
        }
        return type;
    }

    // Returns the stored paths and clears them from preferences
    static Set<String> getSilentInstallPaths(Context context) {
        // Reading and clearing happen in one call, so a second call returns null until paths are
        // stored again; the returned set is the one read before the clear.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Set<String> paths = preferences.getStringSet("silent_install_paths", null);
        logError("getInstallPaths, paths = " + paths);
        preferences.edit().putStringSet("silent_install_paths", null).apply();
        return paths;
    }

    static void logWarn(String msg) {
        log(Log.WARN, msg);
    }

    static int getVersionCode(Context context, String packageName) throws UpdateException {
        try {
            // Any failure, such as a package that is not installed, becomes an UpdateException, so
            // callers cannot mistake an error for a version number.
            return context.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Throwable e) {
            logWarn("getVersionCode", e);
            throw new UpdateException("getVersionCode", e);
        }
    }

    static String getDeviceSerial() {
        File file = new File("/system/ecloud/ecloud.user.sn");
        // The whole file is read with lines joined without separators, and the text before the
        // first colon is kept: "ABC:123" gives "ABC". Content made only of colons splits into an
        // empty array and gives null, as do a missing file, an unreadable file or a read error.
        if (file.exists() && file.canRead()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                StringBuilder builder = new StringBuilder();
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    builder.append(line);
                }
                String[] arr = builder.toString().split(":");
                if (arr.length <= 0) {
                    return null;
                }
                return replaceSpecialChars(arr[0]);
            } catch (Throwable e) {
                logWarn("getSerial", e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    static String getLocale(Context context) {
        try {
            Configuration config = context.getResources().getConfiguration();
            Locale locale = Build.VERSION.SDK_INT >= 24 ? config.getLocales().get(0) : config.locale;
            // Either a Chinese language or the China country selects "zh_CN", so zh_TW matches on
            // language; everything else, including errors, yields "en_US".
            if (Locale.CHINA.getLanguage().equals(locale.getLanguage()) || Locale.CHINA.getCountry().equals(locale.getCountry())) {
                return "zh_CN";
            }
        } catch (Throwable e) {
            logWarn("getLocale", e);
        }
        return "en_US";
    }

    static boolean isValidAppKey(String text) {
        // Same 32 letters-or-digits rule used for the key part in parseApkVersion, with the whole
        // text required to match.
        return !TextUtils.isEmpty(text) && Pattern.compile("^[A-Za-z0-9]{32}$").matcher(text).matches();
    }

    static String getSignatureHash(Context context) {
        return getSignatureHash(context, context.getPackageName());
    }

    private static String getExtension(String fileName) {
        // A name without a dot has no extension; otherwise the text after the last dot is taken,
        // so "a.apk.temp" gives "temp".
        if (!fileName.contains(".")) {
            return "";
        }
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    static boolean isAppRunning(Context context, String packageName) {
        // Matches on the package of each task's top activity. From API 21 the system limits what
        // getRunningTasks lists, typically to the caller's own tasks.
        List<ActivityManager.RunningTaskInfo> taskInfos = ((ActivityManager) context.getApplicationContext().getSystemService("activity")).getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo runningTaskInfo : taskInfos) {
            logDebug("isAppRunning, " + runningTaskInfo.topActivity + ", " + packageName);
            if (runningTaskInfo.topActivity != null && packageName.equals(runningTaskInfo.topActivity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    static int getVersionCode(Context context) throws UpdateException {
        return getVersionCode(context, context.getPackageName());
    }

    static String replaceSpecialChars(String source) {
        if (TextUtils.isEmpty(source)) {
            return source;
        }
        // Each listed punctuation character becomes one underscore, so "A/B(C)" becomes "A_B_C_";
        // null or empty input is returned unchanged.
        return Pattern.compile("'|\"|,|;|\\?|!|`|~|\\^|\\\\|/|\\||=|\\*|@|\\(|\\)|\\[|]|\\{|\\}|\\<|>").matcher(source).replaceAll("_");
    }

    // Removes either the exact entry or the first entry prefixed with "<value>:"
    static void removeSilentInstallPath(Context context, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Set<String> paths = preferences.getStringSet("silent_install_paths", null);
        logDebug("removeInstallPaths, paths = " + paths + ", value = " + value);
        if (paths != null) {
            // The set the preferences hand out must not change, so a copy is edited and stored.
            paths = new HashSet<>(paths);
            // An exact match takes priority over prefix matching: value "pkg" removes "pkg" if
            // stored, otherwise the first entry such as "pkg:/path".
            if (paths.contains(value)) {
                paths.remove(value);
                preferences.edit().putStringSet("silent_install_paths", paths).apply();
                return;
            }
            for (String path : paths) {
                if (path.startsWith(value + ":")) {
                    // Returning right after the removal matters, since iterating on after
                    // paths.remove would throw ConcurrentModificationException.
                    paths.remove(path);
                    preferences.edit().putStringSet("silent_install_paths", paths).apply();
                    return;
                }
            }
        }
    }

    /**
     * Logs density, densityDpi, width and height in pixels at debug level, in that order.
     */
    static void logDisplayMetrics(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        StringBuilder builder = new StringBuilder();
        builder.append("printDisplay, ");
        builder.append(metrics.density);
        builder.append(" - ");
        builder.append(metrics.densityDpi);
        builder.append(", ");
        builder.append(metrics.widthPixels);
        builder.append(" - ");
        builder.append(metrics.heightPixels);
        logDebug(builder.toString());
    }
}
