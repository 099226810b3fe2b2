/*
 * Builds WatchVideoActivity with a content Uri in the "video" extra. Through the VideoView shadow
 * it checks that this Uri was set and that playback was started.
 */
package telmerio.developer.mediatranslationfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class WatchVideoActivityTest {
    @Test
    public void playsTheGivenVideo() {
        Uri media = Uri.parse("content://media/external/video/media/7");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchVideoActivity.class).putExtra("video", media);
        WatchVideoActivity activity = Robolectric.buildActivity(WatchVideoActivity.class, intent).setup().get();
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.video_view));
        // The shadow keeps the Uri as a string, so it is compared through toString.
        assertEquals(media.toString(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }
}
