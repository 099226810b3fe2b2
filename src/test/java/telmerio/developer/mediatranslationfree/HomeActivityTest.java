/*
 * Robolectric tests that drive HomeActivity through its start screen: the language spinner, the
 * banner and the chain of permission requests. They also cover the live button, which first needs
 * the overlay permission and then a downloaded dictionary before it starts the overlay service,
 * and the Pro dialog. The stub model manager downloads a model only when an apertium pair for it
 * is installed. The "es" and "af" cases therefore depend on which pairs the test machine has.
 */
package telmerio.developer.mediatranslationfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the activity through its whole start-up and then picks the language, so later clicks
     * act on that language.
     */
    private HomeActivity start(String language) {
        HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
        select(activity.findViewById(R.id.spinner), language);
        return activity;
    }

    /**
     * Matches on the language code, not the shown name, so it does not depend on the device
     * locale. A code that is not in the spinner leaves the selection as it was. MainActivity2Test
     * uses it too.
     */
    static void select(Spinner spinner, String language) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((TranslateViewModel.Language) spinner.getItemAtPosition(i)).getCode().equals(language)) {
                spinner.setSelection(i);
            }
        }
    }

    /**
     * Checks the title of the latest alert dialog before pressing its positive button. Then it
     * runs the main looper so that posted work, such as task listeners, lands before the next
     * assertion.
     */
    private void clickPositive(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startScreenListsLanguagesShowsBannerAndAsksPermissions() {
        HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
        Spinner spinner = activity.findViewById(R.id.spinner);
        assertEquals(activity.viewModel.getAvailableLanguages().size(), spinner.getCount());
        // The spinner keeps list order, and "af" is first in the stub language list.
        assertEquals("Afrikaans", spinner.getSelectedItem().toString());
        assertTrue(((FrameLayout) activity.findViewById(R.id.fram)).getChildAt(0) instanceof AdView);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // A denial asks for the microphone again under the same request code 1.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the microphone is granted, the next request is for storage, under request code 3.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    }

    @Test
    public void liveWithoutOverlayPermissionAsksForItUntilGranted() {
        // Overlay permission is static shadow state, so each test that presses live sets it
        // itself.
        ShadowSettings.setCanDrawOverlays(false);
        HomeActivity activity = start("es");
        activity.findViewById(R.id.live).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        // The settings page is opened for this app's own package Uri.
        assertEquals(Uri.parse("package:" + activity.getPackageName()), asked.getData());

        // Coming back without the permission shows the "Important Approval" dialog, and its
        // positive button opens the settings page again.
        shadowOf(activity).receiveResult(asked, android.app.Activity.RESULT_CANCELED, null);
        clickPositive("Important Approval");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void missingDictionaryIsDownloadedThenTheOverlayStarts() {
        ShadowSettings.setCanDrawOverlays(true);
        HomeActivity activity = start("es");
        activity.findViewById(R.id.live).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No service starts yet, because the fresh test application has no downloaded model
        // recorded for "es".
        assertNull(shadowOf(app).getNextStartedService());

        clickPositive("Download Dictionary");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // The progress dialog made for the download is no longer showing once the download task
        // has completed.
        assertFalse(progress.isShowing());
        assertEquals(SpeechServiceFloating.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Same preference file and key that SpeechServiceFloatingTest writes before it creates the
        // service.
        assertEquals("es", activity.getSharedPreferences("languageTo", 0).getString("langTo", null));
        assertTrue(activity.isFinishing());

        // the model is on the device now: the next start needs no dialog
        HomeActivity again = start("es");
        // The latest dialog is captured before the click. If it is still the latest afterwards,
        // the click opened no dialog, because "es" is now listed as downloaded.
        Dialog shown = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.live).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getLatestDialog());
        assertTrue(again.isFinishing());
    }

    @Test
    public void dictionaryThatCannotBeServedLeavesTheUserOnTheScreen() {
        ShadowSettings.setCanDrawOverlays(true);
        // The test expects no English–Afrikaans apertium pair, so the stub download fails.
        HomeActivity activity = start("af");
        activity.findViewById(R.id.live).performClick();
        clickPositive("Download Dictionary");

        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        assertNull(shadowOf(app).getNextStartedService());
        // After a failed download no service starts and the screen stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void proDialogOpensTheMarketOrTheStorePage() {
        HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
        activity.findViewById(R.id.more).performClick();
        // The title is matched exactly, trailing space and newline included.
        clickPositive("Media Translation Pro \n");
        // With no activity checks every intent resolves, so the market link is the one started.
        assertEquals("market://details?id=telmerio.developer.mediatranslation",
                shadowOf(activity).getNextStartedActivity().getDataString());

        String store = "https://play.google.com/store/apps/details?id=telmerio.developer.mediatranslation";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the https store link resolves, to a fake browser. With checks on, the market link
        // has no handler, and the activity falls back to the store page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), browser);
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.more).performClick();
        clickPositive("Media Translation Pro \n");
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
