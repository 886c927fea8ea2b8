/*
 * Robolectric tests of PrivacyActivity's consent gate. Each test launches the activity with an
 * intent, clicks buttons found by their visible text, and checks which activity was started and
 * whether the gate is finishing. Consent is checked in two places: SharedPreferences and a marker
 * file in the no-backup directory. Both are tied to the package's first install time, which the
 * tests fake through the shadow package manager so that consent given for one install is not
 * honoured for another.
 */
package com.ralmelix.miaomiaocanting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    /**
     * The game activity the gate hands off to, compared by class name on the started intent's
     * component.
     */
    private static final String UNITY_ACTIVITY = "com.unity3d.player.UnityPlayerActivity";

    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // A fixed install time makes the stored marker and preferences values predictable; one
        // test later changes it to simulate a reinstall.
        setFirstInstallTime(1700000000000L);
    }

    @Test
    public void firstLaunchShowsConsentPageAndStartsNothing() {
        PrivacyActivity activity = launch(new Intent());

        // The consent page counts as shown when its agree button exists in the window, while
        // nothing has been started and the activity stays open.
        assertNotNull(findButton(activity, "同意并继续"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void agreeStoresConsentAndStartsGameWithLaunchExtras() {
        // The extra shows that launch extras are carried over into the game's intent.
        PrivacyActivity activity = launch(new Intent().putExtra("deep_link", "level_3"));

        findButton(activity, "同意并继续").performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UNITY_ACTIVITY, started.getComponent().getClassName());
        assertEquals("level_3", started.getStringExtra("deep_link"));
        assertTrue(activity.isFinishing());
        // The marker is the accepted version, a bar, and the first install time set in setUp, so a
        // different install time gives a different marker.
        assertEquals("privacy_0.127_20260802|1700000000000", readMarker());
        assertEquals(1700000000000L, preferences().getLong("accepted_first_install_time", -1L));

        // After agreeing, a fresh launch must skip the page and go straight to the game.
        assertStartsGameAtOnce();
    }

    @Test
    public void preferencesRecordOfThisInstallRestoresTheMarker() {
        // Only the preferences record is written and no marker file exists; commit writes
        // synchronously, so the values are in place before launch, and the gate must accept them
        // and rewrite the marker.
        preferences().edit()
                .putString("accepted_privacy_version", "privacy_0.127_20260802")
                .putLong("accepted_first_install_time", 1700000000000L)
                .commit();

        assertStartsGameAtOnce();
        assertEquals("privacy_0.127_20260802|1700000000000", readMarker());
    }

    @Test
    public void anotherInstallTimeAsksAgain() {
        PrivacyActivity activity = launch(new Intent());
        findButton(activity, "同意并继续").performClick();
        // Consumes the game intent from the first launch so it cannot be mistaken for one started
        // by the relaunch.
        shadowOf(activity).getNextStartedActivity();
        // The stored consent now belongs to an older install time, so the relaunch must show the
        // page again instead of starting the game.
        setFirstInstallTime(1800000000000L);

        PrivacyActivity relaunched = launch(new Intent());

        assertNull(shadowOf(relaunched).getNextStartedActivity());
        assertNotNull(findButton(relaunched, "同意并继续"));
    }

    @Test
    public void linkButtonsOpenTheirAddresses() {
        PrivacyActivity activity = launch(new Intent());

        // Each click starts one view intent, which is consumed before the next click; both buttons
        // are expected to open the same address.
        for (String label : new String[]{"查看完整《隐私政策》", "查看《第三方SDK及框架清单》"}) {
            findButton(activity, label).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse("https://app-developer.example/privacy-miaomiaorestaurant/"), started.getData());
        }
    }

    @Test
    public void rejectAsksBeforeExitingAndContinueKeepsThePage() {
        PrivacyActivity activity = launch(new Intent());

        findButton(activity, "不同意并退出").performClick();
        // Gives the most recent dialog, which is the exit confirmation opened by the reject
        // button.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("继续查看", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the dismissal posted by the click before checking that the dialog is gone and the
        // page stays.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // Back is handled like the reject button: it asks first instead of leaving.
        activity.onBackPressed();
        AlertDialog backDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(backDialog.isShowing());
        // Confirming exit finishes the gate without starting the game.
        backDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Launches again and expects the game to start immediately, with no page shown.
     */
    private void assertStartsGameAtOnce() {
        PrivacyActivity activity = launch(new Intent());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UNITY_ACTIVITY, started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Makes the intent explicit for PrivacyActivity. setup runs the lifecycle up to a visible
     * window, so findButton can search its views.
     */
    private PrivacyActivity launch(Intent intent) {
        intent.setClassName(application, PrivacyActivity.class.getName());
        ActivityController<PrivacyActivity> controller = Robolectric.buildActivity(PrivacyActivity.class, intent);
        return controller.setup().get();
    }

    /**
     * Changes the firstInstallTime that the package manager reports for this app's package info.
     */
    private void setFirstInstallTime(long time) {
        shadowOf(application.getPackageManager())
                .getInternalMutablePackageInfo(application.getPackageName()).firstInstallTime = time;
    }

    private SharedPreferences preferences() {
        // The name must match the preferences file the activity writes, or these checks read an
        // empty store.
        return application.getSharedPreferences("veldaria_restaurant_privacy", Context.MODE_PRIVATE);
    }

    /**
     * Gives null when the marker file is missing, so a comparison fails with an assertion instead
     * of an exception.
     */
    private String readMarker() {
        File marker = new File(application.getNoBackupFilesDir(), "privacy_consent_current_install.txt");
        try {
            return new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            return null;
        }
    }

    private static Button findButton(Activity activity, String text) {
        return findButton(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search in child order that returns the first Button whose text matches exactly,
     * or null when none matches.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButton(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
