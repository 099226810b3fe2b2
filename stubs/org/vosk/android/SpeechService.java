// Replacement for Vosk's microphone recognition (not served here): records 16-bit mono audio from
// AudioRecord and hands it to the Recognizer off the main thread; results reach the listener on the
// main thread.
package org.vosk.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import org.vosk.Recognizer;

import java.io.IOException;

public class SpeechService {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Recognizer recognizer;
    private final AudioRecord recorder;
    private final short[] buffer;
    private Thread thread;
    private volatile boolean running;
    private volatile boolean cancelled;

    public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
        this.recognizer = recognizer;
        buffer = new short[Math.round(sampleRate * 0.2f)];
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, (int) sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer.length * 2);
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            throw new IOException("Failed to open the microphone; it may be in use");
        }
    }

    public boolean startListening(RecognitionListener listener) {
        if (thread != null) return false;
        running = true;
        cancelled = false;
        thread = new Thread(() -> {
            recorder.startRecording();
            while (running) {
                int read = recorder.read(buffer, 0, buffer.length);
                if (read < 0) {
                    main.post(() -> listener.onError(new IOException("Error reading the microphone: " + read)));
                    break;
                }
                accept(recognizer, buffer, read, main, listener);
            }
            recorder.stop();
            if (!cancelled) {
                String result = recognizer.getFinalResult();
                main.post(() -> listener.onFinalResult(result));
            }
        });
        thread.start();
        return true;
    }

    /** Hands audio to the recognizer and posts what it says: a result at an utterance's end, else a partial one. */
    static void accept(Recognizer recognizer, short[] samples, int length, Handler main, RecognitionListener listener) {
        if (recognizer.acceptWaveForm(samples, length)) {
            String result = recognizer.getResult();
            main.post(() -> listener.onResult(result));
        } else {
            String partial = recognizer.getPartialResult();
            main.post(() -> listener.onPartialResult(partial));
        }
    }

    /** Stops recording; the listener is given the final result. */
    public boolean stop() {
        return stopRecognition(false);
    }

    /** Stops recording without a final result. */
    public boolean cancel() {
        return stopRecognition(true);
    }

    private boolean stopRecognition(boolean cancel) {
        if (thread == null) return false;
        cancelled = cancel;
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
        return true;
    }

    public void shutdown() {
        recorder.release();
    }
}
