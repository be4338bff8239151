/*
 * Tests the in-app update flow under Robolectric. Each test sets the release through
 * Screen.standIn, builds a Screen, and fakes the package manager with device(). It then presses 앱
 * 업데이트 확인 through check() and reads the answer from toasts or screen texts. The first test goes
 * from no release, to an offered release, to the settings page for unknown sources, and then to
 * the install intent once installs are allowed. The second rewrites the release file after handing
 * it over and expects the download to be refused.
 */
package kr.velviro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** App updates from the stand-in's release; the device's package state is set as a device holds it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Both tests write this file, so each test writes its own bytes before using it.
     */
    private final File apk = new File("target/release.apk");

    /**
     * Runs after every test, so screens from one test don't carry over into the next.
     */
    @After public void close() { Screen.closeAll(); }

    /** The installed app and the downloaded archive share a signer; installs start out not allowed. */
    private ShadowPackageManager device(Screen screen) {
        ShadowPackageManager device = shadowOf(screen.activity.getPackageManager());
        Signature signer = new Signature("0a1b2c");
        // The installed package and the archive get the same Signature, so their signers match.
        device.getInternalMutablePackageInfo("kr.velviro.mobile").signatures = new Signature[]{signer};
        PackageInfo archive = new PackageInfo();
        archive.packageName = "kr.velviro.mobile";
        archive.setLongVersionCode(2);
        archive.signatures = new Signature[]{signer};
        // The archive info is set only for updates/pending.apk in the cache directory, so the
        // shadow has no info for any other path.
        device.setPackageArchiveInfo(new File(screen.activity.getCacheDir(), "updates/pending.apk").getPath(), archive);
        device.setCanRequestPackageInstalls(false);
        return device;
    }

    /** 앱 업데이트 확인, once the check that resume started is done, up to the answer shown. */
    private void check(Screen screen, String answer) {
        // The click repeats until the toast reads 업데이트 확인 중. The reset before each click keeps an
        // older toast from passing the check.
        screen.waitFor(() -> {
            ShadowToast.reset();
            screen.find("앱 업데이트 확인").performClick();
            return "업데이트 확인 중".equals(ShadowToast.getTextOfLatestToast());
        }, "update check");
        // The answer can come as a toast or as a text on the screen, such as the 1.1.0 offer.
        screen.waitFor(() -> answer.equals(ShadowToast.getTextOfLatestToast()) || screen.find(answer) != null, answer);
    }

    @Test public void releaseIsDownloadedVerifiedAndInstalled() throws Exception {
        Screen.standIn();
        Screen screen = new Screen();
        ShadowPackageManager device = device(screen);
        check(screen, "설치 가능한 새 업데이트가 없습니다.");
        Files.write(apk.toPath(), "release 1.1.0".getBytes(StandardCharsets.UTF_8));
        Screen.standIn("release.apk", apk.getPath());
        check(screen, "AUTO BOT 업데이트 1.1.0");
        screen.click("설치");
        // Idling the main looper runs the work the click posted, so the started activity can be
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:kr.velviro.mobile", settings.getDataString());
        device.setCanRequestPackageInstalls(true);
        // Leaving and returning through this lifecycle cycle, now with installs allowed, is what
        // makes the install intent start here.
        screen.controller.pause().stop().restart().resume();
        Intent install = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://kr.velviro.mobile.updates/updates/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Without the read grant the installer could not open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void downloadUnlikeTheReleaseIsRefused() throws Exception {
        Files.write(apk.toPath(), "release 1.1.0".getBytes(StandardCharsets.UTF_8));
        Screen.standIn("release.apk", apk.getPath());
        // The file is rewritten after Screen.standIn was given it, with the same length but
        // different bytes. The served download therefore no longer matches the release that was
        // set.
        Files.write(apk.toPath(), "release 1.1.1".getBytes(StandardCharsets.UTF_8));
        Screen screen = new Screen();
        device(screen);
        check(screen, "업데이트를 확인하거나 다운로드하지 못했습니다. 잠시 후 다시 시도하세요.");
        assertFalse(new File(screen.activity.getCacheDir(), "updates/update.apk").exists());
    }
}
