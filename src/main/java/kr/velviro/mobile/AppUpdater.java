/*
 * Looks up the latest published app build, downloads and verifies its APK on a single background
 * thread, and offers the install from the main thread. The hosting activity drives it: resume()
 * and pause() bracket visibility and keep one periodic check scheduled, and destroy() stops
 * everything for good. check() runs the lookup and download on worker and posts the outcome back
 * to ui, where the fields are updated. busy blocks overlapping checks, and ready holds a verified
 * file until install() hands it to the system installer. When install permission is missing,
 * offer() sends the user to settings and resume() finishes the install on return.
 */
package kr.velviro.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdater {
    private static final String BASE = BotApi.ORIGIN + "/api/public/android/apk/";
    /**
     * 1,800,000 ms is 30 minutes, used both as the periodic delay and as the minimum gap before
     * resume() starts a check.
     */
    private static final long CHECK_INTERVAL_MS = 1_800_000L;
    /**
     * 150 MiB is 157,286,400 bytes; a release announcing a larger size is rejected before anything
     * is downloaded.
     */
    private static final long MAX_APK_BYTES = 150L * 1024 * 1024;

    private final Activity activity;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Runnable periodic = () -> check(false);
    private AlertDialog dialog;
    private File ready;
    private String readyVersion;
    /**
     * active is true between resume() and pause(), busy while a worker check is in flight,
     * awaitingPermission while the user is in the install-permission settings, and destroyed is
     * never reset.
     */
    private boolean active, busy, awaitingPermission, destroyed;
    private long lastCheck;

    AppUpdater(Activity activity) { this.activity = activity; }

    void resume() {
        active = true;
        // Coming back from the settings screen: install if permission is now granted, otherwise
        // tell the user.
        if (awaitingPermission) {
            awaitingPermission = false;
            if (activity.getPackageManager().canRequestPackageInstalls()) install();
            else toast("업데이트 설치 권한이 허용되지 않았습니다. 업데이트 확인에서 다시 시도하세요.");
        } else if (ready != null) offer();
        else if (SystemClock.elapsedRealtime() - lastCheck >= CHECK_INTERVAL_MS || lastCheck == 0) check(false);
        // Removing before posting keeps exactly one pending periodic check, however often resume()
        // is called.
        ui.removeCallbacks(periodic); ui.postDelayed(periodic, CHECK_INTERVAL_MS);
    }

    void pause() {
        active = false; ui.removeCallbacks(periodic);
        if (dialog != null) { dialog.dismiss(); dialog = null; }
    }

    void destroy() {
        // shutdownNow interrupts the worker, which the download loop notices, and callbacks
        // already posted still see destroyed and return.
        pause(); destroyed = true; ui.removeCallbacksAndMessages(null); worker.shutdownNow();
    }

    void check(boolean manual) {
        if (destroyed || busy) return;
        // A verified download is already waiting, so it is offered again instead of fetching anew.
        if (ready != null) { offer(); return; }
        // lastCheck is stamped at the start, so a failed check also waits the full interval before
        // the next automatic attempt.
        busy = true; lastCheck = SystemClock.elapsedRealtime();
        if (manual) toast("업데이트 확인 중");
        worker.execute(() -> {
            File candidate = null; String version = null, error = null;
            try {
                JSONObject release = new BotApi().get("/api/public/android/latest").optJSONObject("release");
                // GET_SIGNATURES is needed so download() can compare the installed signing
                // certificates with the new archive's.
                PackageInfo current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
                // A download happens only when the release's version_code is strictly greater than
                // the installed one.
                if (release != null && release.getLong("version_code") > code(current)) {
                    candidate = download(release, current);
                    version = release.getString("version_name");
                }
            } catch (Exception missing) { error = "업데이트를 확인하거나 다운로드하지 못했습니다. 잠시 후 다시 시도하세요."; }
            // Results are copied into effectively final locals so the main-thread lambda can
            // capture them.
            File result = candidate; String resultVersion = version, resultError = error;
            ui.post(() -> {
                busy = false; if (destroyed) return; ready = result; readyVersion = resultVersion;
                if (active) {
                    if (result != null) offer();
                    else if (manual) toast(resultError == null ? "설치 가능한 새 업데이트가 없습니다." : resultError);
                    // Rescheduling happens only while active; pause() removes the callback and
                    // resume() posts it again.
                    ui.removeCallbacks(periodic); ui.postDelayed(periodic, CHECK_INTERVAL_MS);
                }
            });
        });
    }

    private static long code(PackageInfo info) {
        // API 28 and later expose the full long version code; older releases only have the int
        // versionCode.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    private File download(JSONObject release, PackageInfo current) throws Exception {
        String name = release.getString("filename"), checksum = release.getString("sha256");
        long expected = release.getLong("size");
        // Before any network use, the filename must match the pattern, the checksum must be 64
        // lowercase hex digits, and the size must be between 1 and MAX_APK_BYTES.
        if (!name.matches("autobot-[0-9][A-Za-z0-9.\\-]*\\.apk") || !checksum.matches("[a-f0-9]{64}") || expected <= 0 || expected > MAX_APK_BYTES) throw new IOException("Invalid release");
        File folder = new File(activity.getCacheDir(), "updates");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Storage unavailable");
        File out = new File(folder, "update.apk");
        // Bytes go to pending.apk, and update.apk is replaced only after every check passes;
        // finally always deletes pending.apk.
        File tempApk = new File(folder, "pending.apk");
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + name).openConnection();
        // Redirects are not followed, so any 3xx answer fails the status 200 test below.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000); connection.setReadTimeout(20000);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Download unavailable");
            MessageDigest sha = MessageDigest.getInstance("SHA-256"); long total = 0;
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(tempApk)) {
                byte[] buffer = new byte[65536]; int read;
                // Each chunk is counted, hashed and written. The interrupt flag set by destroy()
                // ends the loop with an IOException.
                while ((read = input.read(buffer)) != -1) {
                    // Never accept more bytes than the release announced.
                    if (Thread.currentThread().isInterrupted() || read > expected - total) throw new IOException("Download interrupted");
                    total += read; sha.update(buffer, 0, read); output.write(buffer, 0, read);
                }
            }
            StringBuilder hex = new StringBuilder();
            // Formats lowercase two-digit hex so the result compares directly with the checksum
            // pattern checked above.
            for (byte b : sha.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            // A short download fails the size test. For example, 9,000,000 bytes received against
            // an announced 10,000,000 fails even before the hash is compared.
            if (total != expected || !hex.toString().equals(checksum)) throw new IOException("Checksum mismatch");
            PackageInfo staged = activity.getPackageManager().getPackageArchiveInfo(tempApk.getPath(), PackageManager.GET_SIGNATURES);
            // The archive must name this package, carry exactly the announced version code, exceed
            // the installed one, and be signed by the same set of certificates as the installed
            // app.
            if (staged == null || !activity.getPackageName().equals(staged.packageName) || code(staged) != release.getLong("version_code") || code(staged) <= code(current)
                    || current.signatures == null || current.signatures.length == 0 || staged.signatures == null || !new HashSet<>(Arrays.asList(current.signatures)).equals(new HashSet<>(Arrays.asList(staged.signatures)))) throw new IOException("Untrusted APK");
            // REPLACE_EXISTING overwrites any earlier update.apk left in the cache folder.
            Files.move(tempApk.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally { connection.disconnect(); Files.deleteIfExists(tempApk.toPath()); }
        return out;
    }

    private void offer() {
        // The dialog != null test stops a second dialog stacking on one already shown.
        if (!active || destroyed || ready == null || dialog != null) return;
        dialog = new AlertDialog.Builder(activity).setTitle("AUTO BOT 업데이트 " + readyVersion)
                .setMessage("새 버전을 다운로드했습니다. 설치 후 앱을 다시 열어주세요.")
                .setNegativeButton("나중에", (d, w) -> { })
                .setPositiveButton("설치", (d, w) -> {
                    if (!activity.getPackageManager().canRequestPackageInstalls()) {
                        // Setting the flag makes the next resume() retry the install; it is
                        // cleared again if the settings screen cannot be opened.
                        awaitingPermission = true;
                        try { activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); }
                        catch (RuntimeException missing) { awaitingPermission = false; toast("설정에서 AUTO BOT의 앱 설치를 허용하세요."); }
                        return;
                    }
                    install();
                }).create();
        // Clearing dialog on dismiss, including via "나중에", lets a later resume() offer the
        // still-set ready file again.
        dialog.setOnDismissListener(d -> dialog = null); dialog.show();
    }

    private void install() {
        if (ready == null || !ready.isFile()) return;
        try {
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", ready);
            // The content URI names the cache file under the package name plus ".updates", and the
            // read grant lets the installer open that private file.
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            // ready is cleared only after the installer starts, so a failure keeps the file for
            // another try.
            ready = null;
        } catch (RuntimeException missing) { toast("설치 화면을 열 수 없습니다. 업데이트 확인에서 다시 시도하세요."); }
    }

    private void toast(String message) { Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }
}
