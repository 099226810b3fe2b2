/*
 * Robolectric tests of MainActivity2. They cover picking a video from storage and handing it to
 * WatchVideoActivity, and a dictionary download that saves the language and starts the overlay
 * service. They also cover the url button, which writes subtitle and text files to external
 * storage. Transcription finishes on background threads, so the test polls with Await until the
 * media scanner has been given the subtitle path.
 */
package telmerio.developer.mediatranslationfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivity2Test {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storagePicksMediaAndOpensItToWatch() {
        MainActivity2 activity = Robolectric.setupActivity(MainActivity2.class);
        // The spinner holds every language, and the microphone is the first permission asked for.
        assertEquals(activity.viewModel.getAvailableLanguages().size(), ((Spinner) activity.findViewById(R.id.spinner)).getCount());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.findViewById(R.id.storage).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        // Cleared so the check after the cancelled pick sees only what that result started.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        Uri media = Uri.parse("content://media/external/video/media/7");
        // The picked Uri is handed on unchanged as the "video" extra.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(media));
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(WatchVideoActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals(media, watch.getParcelableExtra("video"));
    }

    @Test
    public void dictionaryDownloadShowsAToastThenStartsTheOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity2 activity = Robolectric.setupActivity(MainActivity2.class);
        // The test expects an English–Catalan apertium pair to be installed, so the download
        // succeeds.
        HomeActivityTest.select(activity.findViewById(R.id.spinner), "ca");
        activity.findViewById(R.id.live).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download Dictionary", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Download progress on the notification bar", ShadowToast.getTextOfLatestToast());
        assertEquals(SpeechServiceFloating.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("ca", activity.getSharedPreferences("languageTo", 0).getString("langTo", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void urlTranscribesTheClipIntoTheSrtFile() throws Exception {
        MainActivity2 activity = Robolectric.setupActivity(MainActivity2.class);
        activity.findViewById(R.id.url).performClick();
        File root = Environment.getExternalStorageDirectory();
        // All four files exist right after the click, before any transcription has finished.
        for (String name : new String[]{"fileSpeech.srt", "fileSpeech.txt", "fileTranslate.srt", "fileTranslate.txt"}) {
            assertTrue(name, new File(root, name).exists());
        }
        File srt = new File(root, "fileSpeech.srt");
        // Waits up to 60 s (1200 polls of 50 ms) until the finished file has been passed to the
        // media scanner.
        Await.until(() -> ShadowMediaScannerConnection.getSavedPaths().contains(srt.getAbsolutePath()));

        String text = new String(Files.readAllBytes(srt.toPath()));
        // The cue's timing line holds fixed placeholder text rather than times, so only the
        // recognized word is checked loosely.
        assertTrue(text, text.startsWith("\n1\neditStartTime --> editEndTime\n"));
        assertTrue(text, text.contains("house"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("house"));
    }

    @Test
    public void urlWithoutStorageSaysSoInsteadOfTranscribing() {
        // External storage points at a directory that is never created. The url button then shows
        // a toast naming fileSpeech instead of transcribing.
        ShadowEnvironment.setExternalStorageDirectory(new File(app.getCacheDir(), "unmounted").toPath());
        MainActivity2 activity = Robolectric.setupActivity(MainActivity2.class);
        activity.findViewById(R.id.url).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("fileSpeech"));
    }
}
