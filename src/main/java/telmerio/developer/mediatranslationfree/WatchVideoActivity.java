package telmerio.developer.mediatranslationfree;

import android.os.Bundle;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays the media whose Uri MainActivity2 hands over in the "video" extra.
 */
public class WatchVideoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_video);
        VideoView videoView = findViewById(R.id.video_view);
        videoView.setVideoURI(getIntent().getParcelableExtra("video"));
        videoView.start();
    }
}
