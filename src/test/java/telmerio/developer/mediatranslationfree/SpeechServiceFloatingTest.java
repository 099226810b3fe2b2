/*
 * Robolectric tests of the floating overlay service. Before each test, "es" is saved as the target
 * language and the service is created. The setup then waits for the overlay text to show the two
 * status texts in turn. Overlay views are read from the shadow window manager in the order they
 * were added, so a second service created inside a test owns index 1. Microphone input is faked
 * from a bundled clip that is brought down to 16 kHz.
 */
package telmerio.developer.mediatranslationfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechServiceFloatingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SpeechServiceFloating> controller;
    private View overlay;
    private TextView text;

    @Before
    public void startService() throws InterruptedException {
        // commit writes at once, so the service reads the language when it is created.
        app.getSharedPreferences("languageTo", Context.MODE_PRIVATE).edit().putString("langTo", "es").commit();
        controller = Robolectric.buildService(SpeechServiceFloating.class).create();
        overlay = overlays().get(0);
        text = overlay.findViewById(R.id.speech_to_text);
        Await.until(() -> text.getText().toString().equals("Complacer espera"));
        // Each wait lasts up to 60 s, and the second status text shows once listening can start.
        Await.until(() -> text.getText().toString().equals("A punto"));
    }

    private List<View> overlays() {
        WindowManagerImpl windows = (WindowManagerImpl) app.getSystemService(Context.WINDOW_SERVICE);
        // The shadow keeps every added view, in the order added, until it is removed.
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
    }

    private int icon() {
        // The resource id the button's drawable came from, so play and pause can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) overlay.findViewById(R.id.start_listen)).getDrawable()).getCreatedFromResId();
    }

    /** The clip of the asset test.mp3 (48 kHz) at the microphone's 16 kHz, then silence. */
    private static short[] speechAt16kHz() throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("test.mp3")) {
            // Skips a 44-byte header and reads the rest as little-endian 16-bit samples. A
            // trailing odd byte is dropped by the division by 2.
            in.skip(44);
            byte[] bytes = in.readAllBytes();
            short[] clip = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(clip);
            // Averages each run of three samples into one, so 48 000 samples (one second) become
            // 16 000. For example, 3, 4 and 6 give 13 / 3 = 4. Leftover samples are dropped, and
            // the 16 000 extra zeros add one second of silence.
            short[] audio = new short[clip.length / 3 + 16000];
            for (int i = 0; i < clip.length / 3; i++) audio[i] = (short) ((clip[3 * i] + clip[3 * i + 1] + clip[3 * i + 2]) / 3);
            return audio;
        }
    }

    @Test
    public void listeningWaitsForTheModel() throws InterruptedException {
        // A second instance, whose overlay is index 1; its start button stays disabled until its
        // model is loaded.
        controller = Robolectric.buildService(SpeechServiceFloating.class).create();
        View start = overlays().get(1).findViewById(R.id.start_listen);
        assertFalse(start.isEnabled());
        Await.until(start::isEnabled);
    }

    @Test
    public void microphoneSpeechIsShownTranslated() throws Exception {
        short[] audio = speechAt16kHz();
        // A one-element array so the anonymous source can move the read position forward.
        int[] position = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Copies what is left of the clip and fills the rest of the request with zeros. It
                // always reports the full size, so the recorder never sees an end of stream. For
                // example, with 1000 samples left and a size of 4096, it copies 1000, adds 3096
                // zeros and returns 4096. After that only silence follows.
                int n = Math.max(0, Math.min(size, audio.length - position[0]));
                System.arraycopy(audio, position[0], data, offset, n);
                Arrays.fill(data, offset + n, offset + size, (short) 0);
                position[0] += n;
                return size;
            }
        });
        overlay.findViewById(R.id.start_listen).performClick();
        assertEquals(R.drawable.pause, icon());
        // The recognized English has to reach the overlay already translated.
        Await.until(() -> text.getText().toString().contains("casa"));

        overlay.findViewById(R.id.start_listen).performClick();
        assertEquals(R.drawable.play, icon());
    }

    @Test
    public void recognizerThatCannotStartShowsItsErrorAndDisablesListening() {
        File model = new File(app.getExternalFilesDir(null), "models/model-en-us");
        // The assertTrue also proves that setup had unpacked the English model under the external
        // files directory. Without that file, the recognizer fails when listening starts.
        assertTrue(new File(model, "en-us.lm.bin").delete());
        overlay.findViewById(R.id.start_listen).performClick();
        assertTrue(text.getText().toString().startsWith("Failed to start the recognizer"));
        assertFalse(overlay.findViewById(R.id.start_listen).isEnabled());
    }

    @Test
    public void controlsResizeCollapseAndExpandTheOverlay() {
        float sp = app.getResources().getDisplayMetrics().scaledDensity;
        overlay.findViewById(R.id.size_text_high).performClick();
        // Each click changes the text by 1 sp: one step up gives 19 and two steps down give 17, so
        // the size starts at 18 sp. scaledDensity converts sp to pixels.
        assertEquals(19 * sp, text.getTextSize(), 0.01);
        overlay.findViewById(R.id.size_text_low).performClick();
        overlay.findViewById(R.id.size_text_low).performClick();
        assertEquals(17 * sp, text.getTextSize(), 0.01);

        overlay.findViewById(R.id.hide_show).performClick();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, params.width);
        // Collapsed, the overlay shrinks to its content in the bottom-end corner.
        assertEquals(Gravity.END | Gravity.BOTTOM, params.gravity);
        assertEquals(View.GONE, overlay.findViewById(R.id.show).getVisibility());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.hide).getVisibility());

        overlay.findViewById(R.id.hide).performClick();
        params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        // Expanding gives the full width back and swaps the two controls again.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.show).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.hide).getVisibility());
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time and event time are both now, with no meta state,
        // sent to the overlay root.
        overlay.findViewById(R.id.relativeLayoutParent).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void dragMovesTheOverlayAndATapTogglesTheSettings() {
        View settings = overlay.findViewById(R.id.linear_setting);
        touch(MotionEvent.ACTION_DOWN, 300, 400);
        touch(MotionEvent.ACTION_MOVE, 340, 450);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        // The window moves by the drag offset, 340 − 300 = 40 and 450 − 400 = 50. The assertions
        // assume the window starts at 0, 0.
        assertEquals(40, params.x);
        assertEquals(50, params.y);
        touch(MotionEvent.ACTION_UP, 340, 450);
        // Lifting a finger after a drag does not toggle the settings panel.
        assertEquals(View.GONE, settings.getVisibility());

        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // A down and up at the same point counts as a tap: it shows the settings and leaves the
        // position at 40.
        touch(MotionEvent.ACTION_UP, 10, 10);
        assertEquals(View.VISIBLE, settings.getVisibility());
        assertEquals(40, ((WindowManager.LayoutParams) overlay.getLayoutParams()).x);
    }

    @Test
    public void backOpensTheAppAndCloseRemovesTheOverlay() {
        overlay.findViewById(R.id.back).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // A service has no activity task, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        controller = Robolectric.buildService(SpeechServiceFloating.class).create();
        View second = overlays().get(1);
        second.findViewById(R.id.buttonClose).performClick();
        // Close only asks the service to stop itself. The overlay view is removed when the service
        // is destroyed.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertFalse(overlays().contains(second));
    }
}
