/*
 * A central singleton behind the update flow. It checks the server for a newer version through a
 * Retrofit API, downloads the APK on a single worker thread, and can install it silently through a
 * hidden PackageManager method called by reflection. All results reach callers through a static
 * main-thread Handler, so callbacks may touch views. A check runs buildClientInfo and then
 * checkWithPeriod, which validates the data, prunes outdated cached APKs and asks UpdateUtils
 * whether a check is due before it sends the request. Downloads and installs share the one
 * executor, so they run one after another in submission order.
 */
package com.belnenex.update;

import android.content.Context;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class UpdateManager implements UpdateService {
    /**
     * Bound to the main looper, so every listener and callback runs on the UI thread whichever
     * thread produced the result.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private UpdateApi api;
    /**
     * Kept after building so that checkUpdate can rebuild api against another base URL with the
     * same client and Gson converter.
     */
    private Retrofit.Builder retrofitBuilder;
    private ExecutorService executor;

    /**
     * These OkHttp timeouts apply only to the Retrofit check call; downloads use HttpURLConnection
     * with their own setting.
     */
    private UpdateManager() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(120, TimeUnit.SECONDS);
        builder.readTimeout(120, TimeUnit.SECONDS);
        builder.writeTimeout(120, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();

        retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl("http://server.example");
        retrofitBuilder.client(client);
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        api = retrofitBuilder.build().create(UpdateApi.class);

        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Holder class: the instance is created the first time getInstance touches it. Class
     * initialization makes that creation happen once, even across threads.
     */
    private static class InstanceHolder {
        private static UpdateManager instance = new UpdateManager();
    }

    public static UpdateManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * A validation failure or an unreached period ends the check with an error callback and no
     * network call. Cache pruning runs before the period test, so outdated APKs are removed even
     * when the check is skipped.
     */
    private void checkWithPeriod(final Context context, long period, final ClientInfo info, final CheckCallback callback) {
        try {
            info.validate();
        } catch (UpdateException e) {
            postError(callback, e);
            return;
        }

        removeOldCacheFiles(context, info);
        if (!UpdateUtils.shouldCheckUpdate(context, info.getAppKey(), period)) {
            postError(callback, new UpdateException("shouldCheck", "Check Period Unreached!"));
            return;
        }

        UpdateUtils.logDebug("checkInternal, " + info);
        api.checkVersion(info.getAppKey(), info.getVersionCode(), info.getSerial(), info.getModel(), info.getPlatform(),
                info.getSignature(), info.getLocale(), info.getExtra1(), info.getExtra2(), info.getExtra3(),
                info.getExtra4(), info.getExtra5(), info.getMacAddress())
                .enqueue(new Callback<ServerInfo>() {
                    @Override
                    public void onResponse(Call<ServerInfo> call, Response<ServerInfo> response) {
                        UpdateUtils.logDebug("onResponse, " + response);
                        ServerInfo serverInfo = response.body();
                        // A non-2xx status or an empty body becomes an UpdateException of type 2,
                        // carrying the HTTP code and raw body. A parsed body with a non-zero code
                        // becomes type 3, carrying the server's message and detail. Only code 0
                        // counts as success.
                        if (response.isSuccessful() && serverInfo != null) {
                            if (serverInfo.getCode() != 0) {
                                postError(callback, new UpdateException(3,
                                        "checkInternal", serverInfo.getCode(), serverInfo.getMessage(),
                                        serverInfo.getDetail()));
                            } else {
                                // The app name is copied from the client side onto the result;
                                // UpdateActivity uses it as its title.
                                serverInfo.setAppName(info.getAppName());
                                postSuccess(callback, serverInfo);
                            }
                        } else {
                            postError(callback, new UpdateException(2,
                                    "checkInternal", response.code(), response.message(), UpdateUtils.getResponseBody(response)));
                        }
                    }

                    @Override
                    public void onFailure(Call<ServerInfo> call, Throwable t) {
                        UpdateUtils.logWarn("onFailure", t);
                        postError(callback, new UpdateException("checkInternal", t));
                    }
                });
    }

    /**
     * Deletes cached files whose name UpdateUtils.parseApkVersion maps to a positive version no
     * newer than the installed one. For example, with the app at version 5, files parsed as 3 or 5
     * are deleted, while 6 and anything parsed as 0 or below are kept. Subdirectories are skipped,
     * and a null listing ends the method.
     */
    private void removeOldCacheFiles(final Context context, ClientInfo appInfo) {
        File cacheDir = UpdateUtils.getCacheDir(context);
        File[] files = cacheDir.listFiles();
        UpdateUtils.logDebug("getCacheFiles, " + Arrays.toString(files));
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }

            int fileVersionCode = UpdateUtils.parseApkVersion(file.getName(), appInfo.getAppKey());
            UpdateUtils.logDebug("isCacheFile, file = " + file + ", versionCode = " + fileVersionCode);
            if (fileVersionCode > 0 && fileVersionCode <= appInfo.getVersionCode()) {
                UpdateUtils.deleteFile(file);
            }
        }
    }

    /**
     * A file already at destFile counts as a finished download and is returned without contacting
     * the server. Data goes into a temp file, which is renamed to destFile only after the whole
     * body is written. An interrupted transfer therefore never leaves a partial file under the
     * final name.
     */
    private void downloadFile(final Context context, String url, File destFile, final DownloadListener listener) {
        if (destFile.exists()) {
            UpdateUtils.logError("exists, " + destFile);
            UpdateUtils.makeReadableExecutable(destFile);
            notifySuccess(listener, destFile);
            return;
        }

        File tempFile = UpdateUtils.getTempFile(context, destFile.getName());
        BufferedInputStream is = null;
        BufferedOutputStream os = null;
        HttpURLConnection con = null;

        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(1200000);
            int responseCode = con.getResponseCode();
            // A non-200 reply is reported as an error, and the finally block still disconnects.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                notifyError(listener, new UpdateException(2, "downloadInternal",
                        responseCode, con.getResponseMessage(), null));
                return;
            }

            // HttpURLConnection gives -1 here when the server sends no length, and the progress
            // totals are then -1.
            int contentLength = con.getContentLength();
            int readBytes = 0;
            notifyProgress(listener, readBytes, contentLength);

            is = new BufferedInputStream(con.getInputStream());
            os = new BufferedOutputStream(new FileOutputStream(tempFile));
            byte[] buf = new byte[1024];
            int length;
            while ((length = is.read(buf)) != -1) {
                os.write(buf, 0, length);
                readBytes += length;
                // 限制主线程进度回调的次数
                if (readBytes % 123 == 0 || readBytes == contentLength) {
                    notifyProgress(listener, readBytes, contentLength);
                }
            }

            os.flush();
            if (tempFile.renameTo(destFile)) {
                UpdateUtils.makeReadableExecutable(destFile);
                notifySuccess(listener, destFile);
            } else {
                UpdateUtils.logWarn("renameTo, " + tempFile + " => " + destFile);
                notifyError(listener, new UpdateException("renameTo", "Rename File Error!"));
            }
        } catch (Throwable throwable) {
            if (!UpdateUtils.deleteFile(tempFile)) {
                UpdateUtils.logWarn("deleteFile, " + tempFile);
            }

            UpdateUtils.logWarn("downloadInternal", throwable);
            notifyError(listener, new UpdateException("downloadInternal", throwable));
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each notify method wraps one listener call in a main-thread post; the listener must not be
     * null.
     */
    private void notifyProgress(final DownloadListener listener, final int received, final int total) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(received, total);
            }
        });
    }

    private void notifyError(final DownloadListener listener, final UpdateException exception) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(exception);
            }
        });
    }

    private void notifySuccess(final DownloadListener listener, final File apkFile) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(apkFile);
            }
        });
    }

    /**
     * Calls the hidden PackageManager.installPackage by reflection; any throwable from the lookup
     * or the call is rethrown as an UpdateException. The observer treats return code 1 as success:
     * it reports success, removes the stored silent-install entry for the package and deletes the
     * APK. Any other code becomes an error that carries that code.
     */
    private void installApk(final Context context, final File apkFile, final ServerInfo serverInfo,
                            final CheckCallback callback) throws UpdateException {
        try {
            Method method = PackageManager.class.getDeclaredMethod("installPackage", Uri.class,
                    IPackageInstallObserver.class, int.class, String.class);
            method.invoke(context.getPackageManager(), Uri.fromFile(apkFile), new IPackageInstallObserver.Stub() {
                @Override
                public void packageInstalled(String packageName, int returnCode) {
                    if (returnCode == 1) {
                        UpdateUtils.logError("installSuccess, " + packageName);
                        dispatchSuccess(true, callback, serverInfo);
                        UpdateUtils.removeSilentInstallPath(context, serverInfo.getPackageName());
                        UpdateUtils.logError("deleteFile, " + UpdateUtils.deleteFile(apkFile) + ": " + apkFile);
                    } else {
                        UpdateUtils.logWarn("installFailed, " + packageName + ", returnCode = " + returnCode);
                        String errorMsg = String.format(Locale.getDefault(), "Install Apk Failed! (%d)", returnCode);
                        dispatchError(true, callback, new UpdateException("installInternal", errorMsg));
                    }
                }
            }, 258, null);
        } catch (Throwable throwable) {
            UpdateUtils.logWarn("installInternal", throwable);
            throw new UpdateException("installInternal", throwable);
        }
    }

    /**
     * postSuccess and postError pass force as false, so check results aren't logged here; install
     * results use true.
     */
    private static void postSuccess(CheckCallback callback, final ServerInfo serverInfo) {
        dispatchSuccess(false, callback, serverInfo);
    }

    private static void postError(CheckCallback callback, final UpdateException exception) {
        dispatchError(false, callback, exception);
    }

    private static void dispatchSuccess(boolean force, final CheckCallback callback, final ServerInfo serverInfo) {
        if (force) {
            UpdateUtils.logError("notifyResult, " + serverInfo);
        }

        // With a null callback, as BootReceiver passes, the forced log line is the only record of
        // the result.
        if (callback == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(serverInfo);
            }
        });
    }

    private static void dispatchError(boolean force, final CheckCallback callback, final UpdateException exception) {
        if (force) {
            UpdateUtils.logWarn("notifyError, " + exception);
        }

        if (callback == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(exception);
            }
        });
    }

    /**
     * Collects identity, version, device and locale details from UpdateUtils, and leaves the
     * extras null. Any UpdateException from those helpers reaches the caller.
     */
    public ClientInfo buildClientInfo(Context context) throws UpdateException {
        ClientInfo clientInfo = new ClientInfo();
        clientInfo.setPackageName(context.getPackageName());
        clientInfo.setAppKey(UpdateUtils.getAppKey(context));
        clientInfo.setAppName(UpdateUtils.getAppName(context));
        clientInfo.setVersionCode(UpdateUtils.getVersionCode(context));
        clientInfo.setSerial(UpdateUtils.getDeviceSerial());
        clientInfo.setModel(UpdateUtils.getModel());
        clientInfo.setPlatform(UpdateUtils.getHardware());
        clientInfo.setSignature(UpdateUtils.getSignatureHash(context));
        clientInfo.setLocale(UpdateUtils.getLocale(context));
        clientInfo.setMacAddress(UpdateUtils.getMacAddress());
        return clientInfo;
    }

    public void checkUpdate(Context context, CheckCallback callback) {
        // The `update_server` setting, when set, replaces the fixed server address.
        String server = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("update_server", null);
        // The rebuilt api replaces the field, so the override also applies to later checks.
        // Without the setting, the api built last is kept.
        if (server != null) {
            api = retrofitBuilder.baseUrl(server).build().create(UpdateApi.class);
        }
        try {
            // A period of 0 is passed on to UpdateUtils.shouldCheckUpdate.
            checkWithPeriod(context, 0, buildClientInfo(context), callback);
        } catch (UpdateException e) {
            postError(callback, e);
        }
    }

    /**
     * Returns at once. The target path comes from the app key and version code, and the transfer
     * runs on the single worker thread.
     */
    public void download(final Context context, final ServerInfo serverInfo, final DownloadListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File apkFile = UpdateUtils.getApkFile(context, serverInfo.getAppKey(),
                        serverInfo.getVersionCode());
                downloadFile(context, serverInfo.getPackageUrl(), apkFile, listener);
            }
        });
    }

    /**
     * Queued on the same executor as downloads, so an install waits for any task ahead of it.
     * Reflection errors are logged and sent to the callback if one is given.
     */
    void installInBackground(final Context context, final File apkFile, final ServerInfo serverInfo,
                             final CheckCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    installApk(context, apkFile, serverInfo, callback);
                } catch (UpdateException e) {
                    dispatchError(true, callback, e);
                }
            }
        });
    }
}
