// Replacement for Vosk's model unpacking (not served here): copies an asset folder into the app's external
// files and loads the Model there, off the main thread; the callback runs on the main thread.
package org.vosk.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import org.vosk.Model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageService {
    public interface Callback<R> {
        void onComplete(R result);
    }

    public static void unpack(Context context, String sourcePath, String targetPath,
                              Callback<Model> completeCallback, Callback<IOException> errorCallback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                File target = new File(new File(context.getExternalFilesDir(null), targetPath), sourcePath);
                // This stub copies the whole asset folder on every call. Vosk's own unpack
                // compares the asset's uuid file with the stored copy and skips copying when they
                // match.
                copy(context.getAssets(), sourcePath, target);
                Model model = new Model(target.getAbsolutePath());
                main.post(() -> completeCallback.onComplete(model));
            } catch (IOException e) {
                main.post(() -> errorCallback.onComplete(e));
            }
        }).start();
    }

    private static void copy(AssetManager assets, String path, File target) throws IOException {
        String[] children = assets.list(path);
        if (children.length == 0) {
            target.getParentFile().mkdirs();
            try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
                in.transferTo(out);
            }
            return;
        }
        for (String child : children) {
            copy(assets, path + "/" + child, new File(target, child));
        }
    }
}
