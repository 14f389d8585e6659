/*
 * Drives the in-app updater end to end against TestServer. The server returns a JSON release
 * manifest and an APK body, the activity starts from the launcher intent, and the tests read back
 * the dialogs and toasts the app shows. manifest builds a valid manifest for version 1.1 (code 2)
 * whose size and SHA-256 match APK, then overrides fields in pairs so that each case breaks a
 * single rule. nextDialog waits for a dialog other than the one passed in, so each step of a flow
 * can be told apart from the one before it.
 */
package com.solmeno.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.File;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The in-app updater, from the release manifest to the refusal of a wrong APK. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest extends AppTestBase {
    /**
     * Path on the host named in apk_url; tests register the APK reply at this path.
     */
    private static final String APK_PATH = "/download/releases/kim-1.1.apk";
    /**
     * The bytes that the manifest's size and checksum describe; a reply with any other body fails
     * the checksum.
     */
    private static final byte[] APK = "signed release archive".getBytes();

    /** A valid manifest of version 1.1 (code 2), with the given fields changed. */
    private static String manifest(Object... changes) throws Exception {
        JSONObject m = new JSONObject().put("schema", 1).put("latest_version_code", 2)
                .put("latest_version_name", "1.1").put("channel", "production").put("package_name", "com.solmeno.chat")
                .put("apk_url", "https://app-host.example" + APK_PATH).put("size_bytes", APK.length)
                .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(APK)));
        // changes is read as name, value pairs, so manifest("size_bytes", 0) overrides one field;
        // an odd number of arguments throws on the last index.
        for (int i = 0; i < changes.length; i += 2) m.put((String) changes[i], changes[i + 1]);
        return m.toString();
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        // Two lowercase hex digits per byte, so a 32-byte SHA-256 digest becomes 64 characters.
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }

    private AlertDialog nextDialog(AlertDialog before) throws Exception {
        // Compares by identity and waits until the latest dialog is a different object; passing
        // null waits for the first dialog.
        TestServer.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int which, String label) {
        // Checks the label before clicking, so a dialog with its buttons swapped fails here
        // instead of pressing the wrong action.
        assertEquals(label, dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick();
    }

    @Test
    public void optionalUpdateCanWaitADayForThatVersion() throws Exception {
        server.reply("/download/update.json", manifest());
        start(launcher());
        // Lets 2.5 seconds of looper time pass, so the check made after launch runs without the
        // page asking for it.
        idle(2500);
        server.take("/download/update.json");
        AlertDialog offer = nextDialog(null);
        assertEquals("Update KIM Online", shadowOf(offer).getTitle());
        // APK is 22 bytes, which the dialog shows as 0.00 MB.
        assertTrue(shadowOf(offer).getMessage().toString().startsWith("Versi 1.1 • 0.00 MB"));
        click(offer, DialogInterface.BUTTON_NEGATIVE, "Nanti");

        // Fifteen minutes pass on the clock that the last check is stamped with.
        SharedPreferences state = app.getSharedPreferences("kim_native_updater", 0);
        // Moving the stamp back 15 minutes and then idling 15 minutes lets the periodic check fire
        // again while version 1.1 is still postponed.
        state.edit().putLong("last_check_at", state.getLong("last_check_at", 0) - 15 * 60_000).commit();
        idle(15 * 60_000);
        server.take("/download/update.json");
        // The real sleep gives the background fetch time to finish before idle(0) runs its result
        // on the main thread.
        Thread.sleep(300);
        idle(0);
        // The same dialog object means the automatic check did not offer 1.1 again after Nanti.
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
        // A check that the page asks for shows the offer anyway.
        kimNative().checkForUpdates();
        assertNotSame(offer, nextDialog(offer));
    }

    @Test
    public void requiredUpdateStaysAndRetriesAFailedDownload() throws Exception {
        // A minimum supported code of 2 equals the offered code and is above the installed code 1,
        // so this update is required.
        server.reply("/download/update.json", manifest("minimum_supported_version_code", 2));
        // This body differs from APK, so the download fails the checksum test.
        server.reply(APK_PATH, "tampered archive bytes");
        start(launcher());
        kimNative().checkForUpdates();
        AlertDialog required = nextDialog(null);
        assertEquals("Update penting diperlukan", shadowOf(required).getTitle());
        // A required update cannot be dismissed and has no Nanti button.
        assertFalse(shadowOf(required).isCancelable());
        assertFalse(required.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        click(required, DialogInterface.BUTTON_POSITIVE, "Update sekarang");
        server.take(APK_PATH);
        AlertDialog failure = nextDialog(required);
        assertEquals("APK tidak dipasang: checksum APK tidak cocok", shadowOf(failure).getMessage());
        assertFalse(shadowOf(failure).isCancelable());
        click(failure, DialogInterface.BUTTON_POSITIVE, "Coba lagi");
        // Coba lagi downloads the same path a second time.
        server.take(APK_PATH);
    }

    @Test
    public void apkNotSignedByThePinnedProductionKeyIsRefused() throws Exception {
        server.reply("/download/update.json", manifest());
        server.reply(APK_PATH, new String(APK));
        start(launcher());
        // The archive and the installed package get this same key, so the refusal shows that
        // matching the installed signature is not enough.
        Signature key = new Signature("3082");
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.solmeno.chat";
        archive.setLongVersionCode(2);
        archive.versionName = "1.1";
        archive.signatures = new Signature[] {key};
        // Archive info is registered for the partial file in the cache's updates folder, the path
        // where the updater is expected to write the download.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(
                new File(act.getCacheDir(), "updates/kim-update.apk.part").getAbsolutePath(), archive);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.solmeno.chat").signatures = new Signature[] {key};
        kimNative().checkForUpdates();
        AlertDialog offer = nextDialog(null);
        click(offer, DialogInterface.BUTTON_POSITIVE, "Update sekarang");
        assertEquals("APK tidak dipasang: tanda tangan APK tidak cocok", shadowOf(nextDialog(offer)).getMessage());
    }

    @Test
    public void manifestsBreakingARuleAreRefusedAndTheLatestVersionIsSaidSo() throws Exception {
        start(launcher());
        // Each entry breaks one rule of an otherwise valid manifest; the last one offers version
        // code 1, which is not newer than the installed app.
        Object[][] broken = {
            {"schema", 2}, {"channel", "beta"}, {"package_name", "com.example.other"},
            {"minimum_supported_version_code", 3}, {"latest_version_name", "1.1-trial"}, {"sha256", "abc"},
            {"size_bytes", 0}, {"apk_url", "https://app-host.example:443" + APK_PATH},
            {"latest_version_code", 1},
        };
        for (Object[] change : broken) {
            server.reply("/download/update.json", manifest(change));
            // Counted before each check, because each check is expected to add two toasts.
            int toasts = ShadowToast.shownToastCount();
            kimNative().checkForUpdates();
            TestServer.until(() -> ShadowToast.shownToastCount() == toasts + 2);
            // The field name is the assertion message, so a failing case names the rule it broke.
            assertEquals(String.valueOf(change[0]), change[0].equals("latest_version_code")
                    ? "KIM Online sudah versi terbaru (1.0)" : "Belum bisa memeriksa update. Coba lagi.",
                    ShadowToast.getTextOfLatestToast());
        }
        // None of these manifests may bring up an update dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
