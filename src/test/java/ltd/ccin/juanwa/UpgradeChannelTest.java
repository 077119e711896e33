/*
 * Checks each upgrade-channel method under Robolectric's shadows: version info, the upgrade folder
 * under the app's external files directory, free space, the install permission and install intent,
 * MD5, APK cleanup and the DownloadManager calls. Every call goes through Reply, so replies from
 * the background are waited for. upgradeDir is the folder these checks expect the handler to use.
 */
package ltd.ccin.juanwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UpgradeChannelTest {

    private MainActivity activity;
    private File upgradeDir;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        upgradeDir = new File(activity.getExternalFilesDir(null), "upgrade");
    }

    private Reply call(String method, Object arguments) throws InterruptedException {
        return Reply.call(activity, "upgrade", method, arguments);
    }

    /**
     * Parent folders are created first, so files can be put in the upgrade folder before the
     * handler has made it.
     */
    private File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void getVersionInfoGivesTheManifestVersion() throws Exception {
        assertEquals("success {versionName=1.2.3, versionCode=45}", call("getVersionInfo", null).toString());
    }

    @Test
    public void getApkDirCreatesTheUpgradeFolder() throws Exception {
        // The reply is the absolute path, and the folder exists afterwards although the test never
        // created it.
        assertEquals(upgradeDir.getAbsolutePath(), call("getApkDir", null).value);
        assertTrue(upgradeDir.isDirectory());
    }

    @Test
    public void getFreeBytesReadsTheUpgradeFolder() throws Exception {
        ShadowStatFs.registerStats(upgradeDir, 100, 50, 40);
        // The stats are registered as 100 total, 50 free and 40 available blocks. The reply is 40
        // blocks times BLOCK_SIZE, so the available count is used, not the free one.
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, call("getFreeBytes", null).value);
    }

    @Test
    public void canInstallFollowsThePackageManager() throws Exception {
        // The answer is false until the shadow package manager allows install requests.
        assertEquals(false, call("canInstall", null).value);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, call("canInstall", null).value);
    }

    @Test
    public void openInstallSettingsOpensTheAppsUnknownSourcesScreen() throws Exception {
        assertEquals(true, call("openInstallSettings", null).value);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", opened.getAction());
        // The data URI names this app's package, so the settings screen opens on its own entry.
        assertEquals("package:ltd.ccin.juanwa", opened.getDataString());
    }

    @Test
    public void installApkOpensTheInstallerOnlyOnAnUpgradeFile() throws Exception {
        assertEquals("NO_FILE", call("installApk", Collections.singletonMap("path", "/no/such.apk")).code);
        File outside = write(new File(activity.getCacheDir(), "juanwa-v1.2.4-c46.apk"), "apk");
        // The file exists but lies in the cache folder rather than the upgrade folder, so the
        // install fails and no activity starts.
        assertEquals("INSTALL_FAIL", call("installApk", Collections.singletonMap("path", outside.getPath())).code);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        File apk = write(new File(upgradeDir, "juanwa-v1.2.4-c46.apk"), "apk");
        assertEquals(true, call("installApk", Collections.singletonMap("path", apk.getPath())).value);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is served through the file provider under "upgrade" rather than as a file URI,
        // and the read grant lets the installer open it.
        assertEquals("content://ltd.ccin.juanwa.upgrade.fileprovider/upgrade/juanwa-v1.2.4-c46.apk",
                install.getDataString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags());
    }

    @Test
    public void fileMd5HashesTheFileOrFails() throws Exception {
        File file = write(new File(activity.getFilesDir(), "abc.txt"), "abc");
        // The expected hex digest is that of the three bytes "abc" written above.
        assertEquals("success 900150983cd24fb0d6963f7d28e17f72",
                call("fileMd5", Collections.singletonMap("path", file.getPath())).toString());
        assertEquals("MD5_FAIL", call("fileMd5", Collections.singletonMap("path", "/no/such.apk")).code);
    }

    @Test
    public void cleanupApksDeletesOnlyApksNotNewerThanTheInstalledCode() throws Exception {
        // With versionCode 45 installed, c44, c45 and the upper-case C45 are deleted, which makes
        // 3. c46 is newer than 45 and c1 is the keepPath. The too-large code, the name without "v"
        // and notes.txt also stay.
        String[] names = {"juanwa-v1.2.2-c44.apk", "juanwa-v1.2.3-c45.apk", "JUANWA-V1.2.3-C45.APK",
                "juanwa-v1.2.4-c46.apk", "juanwa-v1.0.0-c1.apk", "juanwa-v1.2.3-c99999999999999999999.apk",
                "juanwa-1.2.3-c1.apk", "notes.txt"};
        for (String name : names) {
            write(new File(upgradeDir, name), name);
        }
        // keepPath spares a file the version rule would otherwise delete, since c1 is below 45.
        Map<String, String> keep = Collections.singletonMap("keepPath", new File(upgradeDir, "juanwa-v1.0.0-c1.apk").getPath());

        assertEquals("success 3", call("cleanupApks", keep).toString());
        assertEquals(new TreeSet<>(Arrays.asList("juanwa-v1.2.4-c46.apk", "juanwa-v1.0.0-c1.apk",
                        "juanwa-v1.2.3-c99999999999999999999.apk", "juanwa-1.2.3-c1.apk", "notes.txt")),
                new TreeSet<>(Arrays.asList(upgradeDir.list())));
    }

    @Test
    public void dmEnqueueDownloadsIntoTheUpgradeFolder() throws Exception {
        write(new File(upgradeDir, "juanwa-v1.2.4-c46.apk"), "an older download");
        Map<String, String> arguments = Map.of("url", "https://updates.example/c46.apk",
                "fileName", "juanwa-v1.2.4-c46.apk", "title", "新版本");
        long id = (Long) call("dmEnqueue", arguments).value;

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(dm).getRequest(id));
        assertEquals("https://updates.example/c46.apk", request.getUri().toString());
        assertEquals(Uri.fromFile(new File(upgradeDir, "juanwa-v1.2.4-c46.apk")), request.getDestination());
        assertEquals("新版本", request.getTitle());
        // The older file of the same name is deleted when the download is queued.
        assertFalse(new File(upgradeDir, "juanwa-v1.2.4-c46.apk").exists());

        // An ftp URL, here with no file name either, is refused.
        assertEquals("DM_ENQUEUE_FAIL", call("dmEnqueue", Map.of("url", "ftp://updates.example/c46.apk")).code);
    }

    @Test
    public void dmQueryNamesTheStatusOrSaysMissing() throws Exception {
        long id = (Long) call("dmEnqueue", Map.of("url", "https://updates.example/c46.apk")).value;
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(dm).getRequest(id));
        request.setBytesSoFar(300);
        request.setTotalSize(1000);
        // The keys are DownloadManager's STATUS_ constants; 3 matches none of them and is named
        // unknown.
        Map<Integer, String> names = Map.of(1, "pending", 2, "running", 4, "paused", 8, "successful",
                16, "failed", 3, "unknown");
        for (Map.Entry<Integer, String> status : names.entrySet()) {
            request.setStatus(status.getKey());
            Map<?, ?> reply = (Map<?, ?>) call("dmQuery", Map.of("id", id)).value;
            assertEquals(status.getValue(), reply.get("status"));
            assertEquals(300L, reply.get("bytes"));
            assertEquals(1000L, reply.get("total"));
            // With no fileName given, the download goes to update.apk in the upgrade folder.
            assertTrue(((String) reply.get("localUri")).endsWith("/upgrade/update.apk"));
        }
        // An id the download manager does not know gives only the "missing" status, with no byte
        // counts.
        assertEquals(Map.of("status", "missing"), call("dmQuery", Map.of("id", id + 1)).value);
    }

    @Test
    public void dmRemoveRemovesTheDownload() throws Exception {
        long id = (Long) call("dmEnqueue", Map.of("url", "https://updates.example/c46.apk")).value;
        assertEquals(true, call("dmRemove", Map.of("id", id)).value);
        assertEquals(Map.of("status", "missing"), call("dmQuery", Map.of("id", id)).value);
        // Removing an id that was already removed still replies true.
        assertEquals(true, call("dmRemove", Map.of("id", id)).value);
    }

    @Test
    public void dmAvailableNeedsAnEnabledDownloadsProvider() throws Exception {
        // Without the downloads provider package installed, the answer is false.
        assertEquals(false, call("dmAvailable", null).value);
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        shadowOf(activity.getPackageManager()).installPackage(downloads);
        assertEquals(true, call("dmAvailable", null).value);
        // Disabling the installed provider turns the answer back to false, so being installed is
        // not enough.
        activity.getPackageManager().setApplicationEnabledSetting("com.android.providers.downloads",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        assertEquals(false, call("dmAvailable", null).value);
    }
}
