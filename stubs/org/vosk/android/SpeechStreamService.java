// Replacement for Vosk's stream recognition (not served here): hands a stream of 16-bit little-endian
// mono audio to the Recognizer off the main thread, to its end; results reach the listener on the main
// thread, the last one as the final result.
package org.vosk.android;

import android.os.Handler;
import android.os.Looper;

import org.vosk.Recognizer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SpeechStreamService {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Recognizer recognizer;
    private final InputStream input;
    private final byte[] buffer;
    private Thread thread;
    private volatile boolean running;

    public SpeechStreamService(Recognizer recognizer, InputStream inputStream, float sampleRate) {
        this.recognizer = recognizer;
        this.input = inputStream;
        buffer = new byte[Math.round(sampleRate * 0.2f) * 2];
    }

    public void start(RecognitionListener listener) {
        running = true;
        thread = new Thread(() -> {
            short[] samples = new short[buffer.length / 2];
            try (InputStream in = input) {
                int read;
                while (running && (read = in.readNBytes(buffer, 0, buffer.length)) > 0) {
                    ByteBuffer.wrap(buffer, 0, read).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples, 0, read / 2);
                    SpeechService.accept(recognizer, samples, read / 2, main, listener);
                }
                if (running) {
                    String result = recognizer.getFinalResult();
                    main.post(() -> listener.onFinalResult(result));
                }
            } catch (IOException e) {
                main.post(() -> listener.onError(e));
            }
        });
        thread.start();
    }

    public void stop() {
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
