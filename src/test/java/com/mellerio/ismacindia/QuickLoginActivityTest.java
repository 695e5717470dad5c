/*
 * Builds the launcher activity under Robolectric and checks its quick-login paths: the greeting,
 * biometric unlock, the MPIN keypad and forgot-MPIN, plus MainActivity's URL choice and JavaScript
 * bridge. Each test starts with a saved user in ISMAC_PREFS. It then drives clicks, runs the main
 * looper, and polls with await for answers that arrive later. Success is judged by the launcher
 * finishing and by the intent it starts toward MainActivity, which carries the go_dashboard flag.
 */
package com.mellerio.ismacindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Runs against the stand-in portal (stubs/Portal.java), whose users.txt knows 9876543210 with MPIN 2468
@RunWith(RobolectricTestRunner.class)
public class QuickLoginActivityTest {

    /**
     * These are the same application preferences the built activities read, so writing them here
     * decides whom the launcher greets.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void saveUser() {
        // commit rather than apply, so the write has finished before any test builds an activity.
        app.getSharedPreferences("ISMAC_PREFS", Context.MODE_PRIVATE).edit()
                .putString("user_phone", "9876543210").putString("user_name", "Asha").commit();
    }

    @Test
    public void launcherGreetsSavedUser() throws Exception {
        assertEquals("Hi, Asha", text(start().findViewById(R.id.tvQuickLoginName)));
    }

    @Test
    public void biometricUnlockLogsInAndOpensDashboard() throws Exception {
        // a device that can't authenticate asks only when the icon is tapped
        ShadowBiometricManager sensor = Shadow.extract(app.getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(false);
        QuickLoginActivity activity = start();
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        activity.findViewById(R.id.ivBiometricIcon).performClick();
        idle();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());

        // With authentication available, a freshly started launcher raises the prompt by itself
        // once the looper runs.
        sensor.setCanAuthenticate(true);
        activity = start();
        idle();
        // One failure gives a toast but leaves the prompt's session open, so the success that
        // follows on it still logs in.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        idle();
        assertEquals("Authentication failed. Try again.", ShadowToast.getTextOfLatestToast());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertPortalOpened(activity, true);
        // The session cookie from the portal's answer must be in CookieManager, because
        // MainActivity's WebView relies on it.
        assertTrue(CookieManager.getInstance().getCookie("https://portal.example").contains("session="));
    }

    @Test
    public void rightMpinLogsInAndOpensDashboard() throws Exception {
        QuickLoginActivity activity = start();
        Dialog keypad = openKeypad(activity);
        assertEquals("Hi, Asha", text(keypad.findViewById(R.id.tvHiNameKeypad)));
        // The dots show one filled mark per digit out of four places, so three digits give three
        // filled dots and one empty one.
        press(keypad, R.id.btn2, R.id.btn4, R.id.btn9);
        assertEquals("● ● ● ○", text(keypad.findViewById(R.id.tvMpinDots)));
        // Delete drops the last digit: 2,4,9 becomes 2,4, which gives two filled dots.
        press(keypad, R.id.btnDelete);
        assertEquals("● ● ○ ○", text(keypad.findViewById(R.id.tvMpinDots)));
        // The fourth digit completes 2468 and sends it with no separate submit key.
        press(keypad, R.id.btn6, R.id.btn8);
        assertPortalOpened(activity, true);
        // An accepted MPIN is kept under user_mpin.
        assertEquals("2468", app.getSharedPreferences("ISMAC_PREFS", 0).getString("user_mpin", ""));
        assertTrue(CookieManager.getInstance().getCookie("https://portal.example").contains("session="));
    }

    @Test
    public void refusedMpinClearsDots() throws Exception {
        QuickLoginActivity activity = start();
        Dialog keypad = openKeypad(activity);
        // the portal out of reach: the only route to it is a proxy where nothing listens
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        try {
            press(keypad, R.id.btn2, R.id.btn4, R.id.btn6, R.id.btn8);
            await(() -> "Connection error".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Cleared in finally, so the second half of this test and the tests after it reach the
            // portal directly again.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        assertEquals("○ ○ ○ ○", text(keypad.findViewById(R.id.tvMpinDots)));

        // A wrong MPIN is refused with its own toast, and the dots reset. The launcher stays open
        // so the user can retry.
        press(keypad, R.id.btn1, R.id.btn1, R.id.btn1, R.id.btn1);
        await(() -> "Incorrect 4-digit MPIN".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("○ ○ ○ ○", text(keypad.findViewById(R.id.tvMpinDots)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void forgotMpinOpensPortalSignIn() throws Exception {
        QuickLoginActivity activity = start();
        // Both forgot controls, on the screen and on the keypad, lead to MainActivity with
        // go_dashboard false, that is the login page.
        activity.findViewById(R.id.btnQuickForgot).performClick();
        assertPortalOpened(activity, false);

        activity = start();
        press(openKeypad(activity), R.id.btnForgotMpin);
        assertPortalOpened(activity, false);
    }

    @Test
    public void portalScreenLoadsPageAndKeepsSignedInUser() throws Exception {
        WebView webView = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("go_dashboard", true))
                .setup().get().findViewById(R.id.webView);
        assertEquals("https://portal.example/dashboard", shadowOf(webView).getLastLoadedUrl());
        webView = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.webView);
        assertEquals("https://portal.example/login", shadowOf(webView).getLastLoadedUrl());

        ((MainActivity.PortalBridge) shadowOf(webView).getJavascriptInterface("Android")).saveUser("9123456780", "Ravi");
        assertEquals("Hi, Ravi", text(start().findViewById(R.id.tvQuickLoginName)));
        assertEquals("9123456780", app.getSharedPreferences("ISMAC_PREFS", 0).getString("user_phone", ""));
    }

    // The activity that the manifest's launcher intent names
    private QuickLoginActivity start() throws Exception {
        // Resolving the launcher from the manifest, not naming the class, makes the cast below
        // fail if another activity becomes the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume, so its views and first
        // prompt are in place.
        return (QuickLoginActivity) Robolectric.buildActivity(launcher, launch).setup().get();
    }

    private Dialog openKeypad(Activity activity) {
        activity.findViewById(R.id.btnQuickMpin).performClick();
        idle();
        // The keypad is taken as the most recent dialog, the one the MPIN button's click just
        // showed.
        return ShadowDialog.getLatestDialog();
    }

    private void assertPortalOpened(Activity activity, boolean dashboard) throws InterruptedException {
        // The login answer arrives later, so the launcher's finish is awaited before the started
        // intent is read.
        await(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing extra fails. For
        // example, when dashboard is true, a missing flag reads as false and does not match.
        assertEquals(dashboard, next.getBooleanExtra("go_dashboard", !dashboard));
    }

    private static void press(Dialog dialog, int... keys) {
        for (int key : keys) dialog.findViewById(key).performClick();
        // One looper run after all keys handles every click's posted work together.
        idle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    // Waits for the portal's answer, which OkHttp hands back to the main looper
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds, before the final check fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle() {
        // Runs the tasks already queued on the main looper, including the network callbacks posted
        // there.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
