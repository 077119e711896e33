/*
 * Serves two method channels from one class, chosen by kind. Kind 0 stores the widget's schedule
 * and remaining JSON in the juanwa_widget preferences and refreshes the widget through
 * ScheduleRepo. Any other kind drives in-app upgrades. The upgrade side downloads an APK into an
 * upgrade directory with DownloadManager, tracks or cancels it by the returned id, hashes it,
 * checks install permission and hands the file to the system installer. fileMd5 and cleanupApks
 * run on the activity's executor and reply later through BackgroundTask. The other methods do
 * their work on the calling thread.
 */
package app.upgrade;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;

import androidx.core.content.FileProvider;

import channel.Result;

import maps.MapUtils;

import java.io.File;
import java.util.Collections;

import ltd.ccin.juanwa.MainActivity;

import handler.MethodHandler;

import tuples.Pair;

import invocation.MethodCall;

import repo.ScheduleRepo;

public final class UpgradeChannelHandler implements MethodHandler {

    /**
     * 0 selects the widget data channel; any other value selects the upgrade channel.
     */
    public final int kind;
    public final MainActivity activity;

    public UpgradeChannelHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void handleMethodCall(MethodCall call, Result result) {
        switch (this.kind) {
            case 0:
                Object arguments = call.arguments;
                String method = call.method;
                // Each case switches on the hash code first and then confirms with equals, so a
                // different name with the same hash falls through to notImplemented.
                switch (method.hashCode()) {
                    case -382283314:
                        if (method.equals("clearScheduleData")) {
                            // Both keys are removed in one editor so a
                            // single apply clears them together, and the widget is refreshed only
                            // after that.
                            activity.getSharedPreferences("juanwa_widget", Context.MODE_PRIVATE).edit()
                                    .remove("schedule_json").remove("remain_json").apply();
                            // Runs after apply because apply updates the in-memory preferences at
                            // once, so the refresh reads the new values even before the disk write
                            // finishes.
                            ScheduleRepo.refresh(activity);
                            result.success(Boolean.TRUE);
                            return;
                        }
                        result.notImplemented();
                        return;
                    case -89621025:
                        if (method.equals("updateRemainData")) {
                            // A non-String argument is treated as empty.
                            String remainJson = arguments instanceof String ? (String) arguments : null;
                            if (remainJson == null) {
                                remainJson = "";
                            }
                            // Empty data is ignored and leaves the stored JSON and the widget
                            // unchanged, but the call still reports true.
                            if (remainJson.length() > 0) {
                                activity.getSharedPreferences("juanwa_widget", Context.MODE_PRIVATE).edit()
                                        .putString("remain_json", remainJson).apply();
                                ScheduleRepo.refresh(activity);
                            }
                            result.success(Boolean.TRUE);
                            return;
                        }
                        result.notImplemented();
                        return;
                    case 190151242:
                        if (method.equals("updateScheduleData")) {
                            String scheduleJson = arguments instanceof String ? (String) arguments : null;
                            if (scheduleJson == null) {
                                scheduleJson = "";
                            }
                            // As with the remaining data, an empty or non-String payload still
                            // answers true without touching storage.
                            if (scheduleJson.length() > 0) {
                                activity.getSharedPreferences("juanwa_widget", Context.MODE_PRIVATE).edit()
                                        .putString("schedule_json", scheduleJson).apply();
                                ScheduleRepo.refresh(activity);
                            }
                            result.success(Boolean.TRUE);
                            return;
                        }
                        result.notImplemented();
                        return;
                    default:
                        result.notImplemented();
                        return;
                }
            default:
                String upgradeMethod = call.method;
                switch (upgradeMethod.hashCode()) {
                    case -1703055564:
                        if (upgradeMethod.equals("openInstallSettings")) {
                            // Below API 26 there is no per-app unknown-sources screen, so nothing
                            // opens but the call still reports true.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // The package URI opens this app's own entry on that settings
                                // screen. NEW_TASK is added with the intent.
                                activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                        Uri.parse("package:" + activity.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                            result.success(Boolean.TRUE);
                            return;
                        }
                        break;
                    case -1414748563:
                        if (upgradeMethod.equals("dmRemove")) {
                            Number removeIdArg = (Number) call.argument("id");
                            // A missing id becomes -1, which is still passed on to remove.
                            long removeId = removeIdArg != null ? removeIdArg.longValue() : -1L;
                            try {
                                // The instanceof check turns a missing download service into a
                                // skipped removal instead of an exception.
                                Object systemService = this.activity.getSystemService("download");
                                DownloadManager downloadManager = systemService instanceof DownloadManager ? (DownloadManager) systemService : null;
                                if (downloadManager != null) {
                                    // DownloadManager.remove stops the download if it is running
                                    // and deletes any partial or complete file it wrote.
                                    downloadManager.remove(removeId);
                                }
                            } catch (Exception ignored) {
                                // Removal is best effort.
                            }
                            // Reports true even when no manager was found or the removal threw.
                            result.success(Boolean.TRUE);
                            return;
                        }
                        break;
                    case -855017886:
                        if (upgradeMethod.equals("fileMd5")) {
                            String md5Path = (String) call.argument("path");
                            if (md5Path == null) {
                                md5Path = "";
                            }
                            // A missing path becomes empty. Opening that fails in the task and
                            // comes back as MD5_FAIL, not as an error here.
                            this.activity.executor.execute(new BackgroundTask(md5Path, this.activity, result, 1));
                            return;
                        }
                        break;
                    case -469676375:
                        if (upgradeMethod.equals("getFreeBytes")) {
                            try {
                                File freeFilesDir = this.activity.getExternalFilesDir(null);
                                if (freeFilesDir == null) {
                                    freeFilesDir = this.activity.getFilesDir();
                                }
                                File freeApkDir = new File(freeFilesDir, "upgrade");
                                // The directory is created first so StatFs measures the volume the
                                // download will actually land on.
                                if (!freeApkDir.exists()) {
                                    freeApkDir.mkdirs();
                                }
                                // The reply is the byte count available to the app on that volume.
                                result.success(new StatFs(freeApkDir.getAbsolutePath()).getAvailableBytes());
                            } catch (Exception e) {
                                // Any failure answers -1 as a success value rather than as a
                                // channel error.
                                result.success(-1L);
                            }
                            return;
                        }
                        break;
                    case 48500848:
                        if (upgradeMethod.equals("getVersionInfo")) {
                            PackageInfo packageInfo;
                            try {
                                packageInfo = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0);
                            } catch (PackageManager.NameNotFoundException e) {
                                // The checked NameNotFoundException is rethrown unwrapped through
                                // sneakyThrow, so no Result reply is sent from here for this call.
                                throw sneakyThrow(e);
                            }
                            long longVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
                            String versionName = packageInfo.versionName;
                            // The reply is a map such as {versionName: "1.2.3", versionCode: 45}.
                            // A null versionName is sent as "" and the code is always a Long.
                            result.success(MapUtils.of(new Pair[] {new Pair("versionName", versionName != null ? versionName : ""), new Pair("versionCode", Long.valueOf(longVersionCode))}));
                            return;
                        }
                        break;
                    case 127705755:
                        if (upgradeMethod.equals("cleanupApks")) {
                            // The whole MethodCall is passed so the task can read keepPath. The
                            // reply comes later, from the executor thread by way of the UI thread.
                            this.activity.executor.execute(new BackgroundTask(call, this.activity, result, 0));
                            return;
                        }
                        break;
                    case 284766151:
                        if (upgradeMethod.equals("getApkDir")) {
                            File apkFilesDir = this.activity.getExternalFilesDir(null);
                            if (apkFilesDir == null) {
                                apkFilesDir = this.activity.getFilesDir();
                            }
                            File apkDir = new File(apkFilesDir, "upgrade");
                            if (!apkDir.exists()) {
                                // The absolute path is returned whether or not mkdirs succeeded.
                                apkDir.mkdirs();
                            }
                            result.success(apkDir.getAbsolutePath());
                            return;
                        }
                        break;
                    case 553440171:
                        if (upgradeMethod.equals("canInstall")) {
                            // Before API 26, installing from unknown sources is not a per-app
                            // permission, so true is returned without a check.
                            result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? this.activity.getPackageManager().canRequestPackageInstalls() : true);
                            return;
                        }
                        break;
                    case 701340991:
                        if (upgradeMethod.equals("dmEnqueue")) {
                            try {
                                String url = (String) call.argument("url");
                                if (url == null) {
                                    url = "";
                                }
                                String fileName = (String) call.argument("fileName");
                                if (fileName == null) {
                                    // fileName is used unchanged under the upgrade directory. A
                                    // name containing "/" therefore lands in a subfolder, which
                                    // the parent mkdirs below creates.
                                    fileName = "update.apk";
                                }
                                String title = (String) call.argument("title");
                                // A missing title falls back to a fixed app name shown in the
                                // download notification.
                                String downloadTitle = title != null ? title : "卷娃课程表";
                                DownloadManager downloadManager = (DownloadManager) this.activity.getSystemService("download");
                                // Built the same way as the destination given to
                                // setDestinationInExternalFilesDir below: the external files dir
                                // plus upgrade/fileName.
                                File downloadDir = new File(this.activity.getExternalFilesDir(null), "upgrade");
                                File downloadFile = new File(downloadDir, fileName);
                                File parentDir = downloadFile.getParentFile();
                                if (parentDir != null) {
                                    parentDir.mkdirs();
                                }
                                if (downloadFile.exists()) {
                                    // Deleting first clears an earlier file from the target path
                                    // before the new download is queued.
                                    downloadFile.delete();
                                }
                                // The notification stays after completion. Metered
                                // and roaming networks are allowed. The returned id is what
                                // dmQuery and dmRemove take.
                                long id = downloadManager.enqueue(new DownloadManager.Request(Uri.parse(url)).setTitle(downloadTitle).setDescription("正在下载新版本").setMimeType("application/vnd.android.package-archive").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED).setAllowedOverMetered(true).setAllowedOverRoaming(true).setDestinationInExternalFilesDir(this.activity, null, "upgrade/" + fileName));
                                result.success(id);
                                return;
                            } catch (Exception e) {
                                // An empty url, or one that is not HTTP or HTTPS, makes the
                                // Request constructor throw and ends here with the exception
                                // message.
                                result.error("DM_ENQUEUE_FAIL", e.getMessage(), null);
                                return;
                            }
                        }
                        break;
                    case 900412033:
                        if (upgradeMethod.equals("installApk")) {
                            try {
                                String apkPath = (String) call.argument("path");
                                if (apkPath == null) {
                                    apkPath = "";
                                }
                                File apkFile = new File(apkPath);
                                // The existence check comes before the FileProvider call, so a
                                // missing file gets its own NO_FILE code instead of INSTALL_FAIL.
                                if (!apkFile.exists()) {
                                    result.error("NO_FILE", "安装包不存在", null);
                                    return;
                                }
                                // The authority is the package name plus ".upgrade.fileprovider".
                                // A file outside the paths that provider exposes makes
                                // getUriForFile throw, and INSTALL_FAIL is returned. The installer
                                // gets read access to the URI.
                                Uri uri = FileProvider.getUriForFile(this.activity, this.activity.getPackageName() + ".upgrade.fileprovider", apkFile);
                                Intent install = new Intent("android.intent.action.VIEW");
                                install.setDataAndType(uri, "application/vnd.android.package-archive");
                                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // NEW_TASK is set on the intent, and startActivity then launches
                                // the installer for the content URI.
                                this.activity.startActivity(install);
                                // True only means the installer was launched, not that
                                // installation finished.
                                result.success(Boolean.TRUE);
                                return;
                            } catch (Exception e) {
                                result.error("INSTALL_FAIL", e.getMessage(), null);
                                return;
                            }
                        }
                        break;
                    case 1755023807:
                        if (upgradeMethod.equals("dmQuery")) {
                            Number queryIdArg = (Number) call.argument("id");
                            // A missing id becomes -1, which is then used as the query filter.
                            long queryId = queryIdArg != null ? queryIdArg.longValue() : -1L;
                            try {
                                DownloadManager downloadManager = (DownloadManager) this.activity.getSystemService("download");
                                Cursor cursorQuery = downloadManager.query(new DownloadManager.Query().setFilterById(queryId));
                                // A null cursor or no row for the id answers {status: "missing"}
                                // rather than an error, for example after dmRemove.
                                if (cursorQuery == null || !cursorQuery.moveToFirst()) {
                                    if (cursorQuery != null) {
                                        cursorQuery.close();
                                    }
                                    result.success(Collections.singletonMap("status", "missing"));
                                    return;
                                }
                                // getColumnIndexOrThrow throws when a column is absent, and the
                                // call then answers DM_QUERY_FAIL.
                                int status = cursorQuery.getInt(cursorQuery.getColumnIndexOrThrow("status"));
                                int reason = cursorQuery.getInt(cursorQuery.getColumnIndexOrThrow("reason"));
                                long bytesSoFar = cursorQuery.getLong(cursorQuery.getColumnIndexOrThrow("bytes_so_far"));
                                long totalSize = cursorQuery.getLong(cursorQuery.getColumnIndexOrThrow("total_size"));
                                String storedUri = cursorQuery.getString(cursorQuery.getColumnIndexOrThrow("local_uri"));
                                // A null local_uri is sent as an empty string so the map never
                                // holds null.
                                String localUri = storedUri != null ? storedUri : "";
                                // All five values are copied out before the cursor is closed, so
                                // the map below does not depend on it.
                                cursorQuery.close();
                                // Maps the DownloadManager status values to names. Any other
                                // value is sent as "unknown".
                                String statusName = status == DownloadManager.STATUS_PENDING ? "pending"
                                        : status == DownloadManager.STATUS_RUNNING ? "running"
                                        : status == DownloadManager.STATUS_PAUSED ? "paused"
                                        : status == DownloadManager.STATUS_SUCCESSFUL ? "successful"
                                        : status == DownloadManager.STATUS_FAILED ? "failed"
                                        : "unknown";
                                Pair[] pairArr = new Pair[5];
                                pairArr[0] = new Pair("status", statusName);
                                // reason is sent as the raw integer, and its meaning depends on
                                // status, as with DownloadManager's COLUMN_REASON.
                                pairArr[1] = new Pair("reason", Integer.valueOf(reason));
                                pairArr[2] = new Pair("bytes", Long.valueOf(bytesSoFar));
                                // The manager reports -1 for a total size it does not know yet.
                                // Otherwise progress is bytes over total, so 5242880 of 10485760
                                // is 50%.
                                pairArr[3] = new Pair("total", Long.valueOf(totalSize));
                                pairArr[4] = new Pair("localUri", localUri);
                                result.success(MapUtils.of(pairArr));
                                return;
                            } catch (Exception e) {
                                result.error("DM_QUERY_FAIL", e.getMessage(), null);
                                return;
                            }
                        }
                        break;
                    case 2018420800:
                        if (upgradeMethod.equals("dmAvailable")) {
                            DownloadManager availableManager;
                            File availableFilesDir;
                            try {
                                Object systemService = this.activity.getSystemService("download");
                                availableManager = systemService instanceof DownloadManager ? (DownloadManager) systemService : null;
                                availableFilesDir = this.activity.getExternalFilesDir(null);
                            } catch (Exception e) {
                                // A failure while fetching the service or the external files
                                // directory answers false.
                                result.success(false);
                                return;
                            }
                            boolean providerEnabled;
                            try {
                                int enabledSetting = this.activity.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
                                // The default and explicitly enabled states count as enabled; the
                                // three disabled states do not. A missing provider package makes
                                // the lookup throw, which gives false.
                                providerEnabled = enabledSetting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                                        && enabledSetting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                                        && enabledSetting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
                            } catch (Exception e) {
                                providerEnabled = false;
                            }
                            // True only when the service exists, external storage gives a files
                            // directory, and the downloads provider is not disabled.
                            result.success(availableManager != null && availableFilesDir != null && providerEnabled);
                            return;
                        }
                        break;
                }
                // Also reached when a name's hash matches a case but equals does not.
                result.notImplemented();
                return;
        }
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked at run time, so the original exception is thrown as is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(e)" so the
        // compiler sees the branch end.
        throw (T) thrown;
    }

}
