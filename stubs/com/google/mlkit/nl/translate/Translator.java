// Replacement for ML Kit's translator (not served here): hands English text on to Debian's apertium off
// the main thread; its tasks complete on the main thread. It closes itself when its lifecycle ends.
package com.google.mlkit.nl.translate;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.RemoteModelManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Translator implements Closeable, LifecycleEventObserver {
    private static final Executor APERTIUM = Executors.newSingleThreadExecutor();
    private final TranslatorOptions options;
    private volatile boolean closed;

    Translator(TranslatorOptions options) {
        this.options = options;
    }

    public Task<String> translate(String text) {
        return Tasks.call(APERTIUM, () -> {
            if (closed) throw new IllegalStateException("Translator is closed");
            String mode = model().getModelName();
            ProcessBuilder builder = new ProcessBuilder("apertium", "-u", mode);
            builder.environment().put("LC_ALL", "C.UTF-8");
            Process process = builder.redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (OutputStream in = process.getOutputStream()) {
                in.write(text.getBytes(StandardCharsets.UTF_8));
            }
            // Output is trimmed, so whitespace around the text does not come back, and a non-zero
            // apertium exit fails the task. ML Kit's own translator runs no external process.
            String translated = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (process.waitFor() != 0) throw new IOException("apertium failed for " + mode);
            return translated;
        });
    }

    public Task<Void> downloadModelIfNeeded() {
        return RemoteModelManager.getInstance().download(model());
    }

    private TranslateRemoteModel model() {
        return new TranslateRemoteModel.Builder(options.targetLanguage).build();
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) close();
    }
}
