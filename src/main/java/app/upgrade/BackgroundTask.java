/*
 * Runs the upgrade channel's slow file work off the UI thread and posts the outcome back to it.
 * The handler puts one on the activity's executor, with kind 0 to delete outdated APKs from the
 * upgrade directory or kind 1 to take a file's MD5. run() does the work, then passes the result to
 * a ReplyTask or the exception to a FailureNotifier through runOnUiThread, so callback is only
 * used on the UI thread. Every field is set once in the constructor and read only by run().
 */
package app.upgrade;

import android.content.pm.PackageInfo;
import android.os.Build;

import channel.ReplyTask;
import channel.Result;

import invocation.MethodCall;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ltd.ccin.juanwa.MainActivity;

import util.CleanupStats;
import util.PathUtils;

import regex.RegexMatch;

import text.NumberParser;

public final class BackgroundTask implements Runnable {

    /**
     * Selects the job. 0 prunes APKs and reads arg as a MethodCall. Any other value hashes the
     * file whose path is arg, which must then be a String; otherwise the cast fails inside the try
     * and comes back as MD5_FAIL.
     */
    public final int kind;
    public final Object arg;
    public final MainActivity activity;
    public final Result callback;

    public BackgroundTask(Object arg, MainActivity activity, Result callback, int kind) {
        this.kind = kind;
        this.arg = arg;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MethodCall call = (MethodCall) arg;
                try {
                    String keep = (String) call.argument("keepPath");
                    if (keep == null) {
                        // A missing keepPath leaves no file exempt from deletion.
                        keep = "";
                    }
                    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    // getLongVersionCode exists only from API 28; older releases have just the int
                    // versionCode.
                    long longVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
                    File filesDir = activity.getExternalFilesDir(null);
                    if (filesDir == null) {
                        // Uses the same fallback as getApkDir and getFreeBytes in the handler, so
                        // the directory pruned here is the one those report.
                        filesDir = activity.getFilesDir();
                    }
                    File dir = new File(filesDir, "upgrade");
                    CleanupStats stats = new CleanupStats();
                    if (dir.isDirectory()) {
                        // Canonical paths resolve symlinks and "..", so the containment test below
                        // compares real locations and skips a link that points outside the
                        // directory.
                        File canonicalRoot = dir.getCanonicalFile();
                        // Group 1 is the version code, so "juanwa-v1.2.3-c45.apk" gives 45.
                        Pattern apkNamePattern = Pattern.compile("^juanwa-v\\d+\\.\\d+\\.\\d+-c(\\d+)\\.apk$",
                                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                        File canonicalKeep = null;
                        if (keep.length() > 0) {
                            try {
                                canonicalKeep = new File(keep).getCanonicalFile();
                            } catch (Exception e) {
                                // A keep path that cannot be resolved exempts nothing.
                                canonicalKeep = null;
                            }
                        }
                        File[] listFiles = dir.listFiles();
                        // listFiles gives null on an I/O error, and the task then reports a count
                        // of 0.
                        if (listFiles != null) {
                            for (File f : listFiles) {
                                if (f.isFile()) {
                                    File canonicalFile;
                                    try {
                                        canonicalFile = f.getCanonicalFile();
                                    } catch (Exception e) {
                                        // An entry whose real path cannot be resolved is skipped
                                        // and does not fail the whole cleanup.
                                        continue;
                                    }
                                    String path = canonicalFile.getPath();
                                    // Only files inside the upgrade directory, other than the kept one.
                                    if (path.startsWith(canonicalRoot.getPath() + File.separator) || PathUtils.areEqual(canonicalFile.getPath(), canonicalRoot.getPath())) {
                                        if (canonicalKeep == null || !PathUtils.areEqual(canonicalFile.getPath(), canonicalKeep.getPath())) {
                                            String name = f.getName();
                                            Matcher apkNameMatcher = apkNamePattern.matcher(name);
                                            // A file whose name does not match the pattern is
                                            // never deleted, whatever its age.
                                            RegexMatch apkNameMatch = apkNameMatcher.matches() ? new RegexMatch(apkNameMatcher, name) : null;
                                            if (apkNameMatch != null) {
                                                // Delete APKs whose version code is not newer than the installed one.
                                                Long apkVersionCode = NumberParser.parseLongOrNull(apkNameMatch.groupValues().get(1));
                                                // Example: with 45 installed, c44 and c45 are
                                                // deleted and c46 is kept. A version group that
                                                // parses to null is kept. Only deletes that succeed
                                                // are counted.
                                                if (apkVersionCode != null && apkVersionCode <= longVersionCode && canonicalFile.delete()) {
                                                    stats.count++;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Posting to the UI thread keeps the Result reply on the thread the channel
                    // expects.
                    activity.runOnUiThread(new ReplyTask(2, callback, stats));
                    return;
                } catch (Exception e) {
                    // Any failure, including the package lookup, ends as CLEANUP_FAIL with the
                    // exception message.
                    activity.runOnUiThread(new FailureNotifier(callback, e, 1));
                    return;
                }
            default:
                try {
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    try (FileInputStream in = new FileInputStream(new File((String) arg))) {
                        // Reading 256 KiB at a time keeps memory use fixed whatever the file size.
                        byte[] buf = new byte[256 * 1024];
                        while (true) {
                            int len = in.read(buf);
                            // read returns -1 at end of file. The buffer is never empty, so a read
                            // of 0 bytes does not occur here.
                            if (len <= 0) {
                                break;
                            }
                            md.update(buf, 0, len);
                        }
                    }
                    // Builds lowercase hex with two digits per byte, which gives 32 characters for
                    // MD5.
                    StringBuilder hex = new StringBuilder();
                    for (byte b : md.digest()) {
                        hex.append(String.format("%02x", b));
                    }
                    activity.runOnUiThread(new ReplyTask(1, callback, hex.toString()));
                    return;
                } catch (Exception e) {
                    // A missing file, an empty or unreadable path, or a non-String arg all end as
                    // MD5_FAIL.
                    activity.runOnUiThread(new FailureNotifier(callback, e, 0));
                    return;
                }
        }
    }
}
