// Replacement for ML Kit's model manager (not served here): a translation model can be downloaded when
// Debian's apertium has its pair installed; a download is recorded in the app's no-backup files.
package com.google.mlkit.common.model;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class RemoteModelManager {
    private static final File APERTIUM_MODES = new File("/usr/share/apertium/modes");
    private static final RemoteModelManager INSTANCE = new RemoteModelManager();

    public static RemoteModelManager getInstance() {
        return INSTANCE;
    }

    public Task<Void> download(TranslateRemoteModel model) {
        if (!new File(APERTIUM_MODES, model.getModelName() + ".mode").isFile()) {
            return Tasks.forException(new IOException("No apertium pair " + model.getModelName()));
        }
        try {
            new File(downloads(), model.getLanguage()).createNewFile();
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Set<TranslateRemoteModel>> getDownloadedModels(Class<TranslateRemoteModel> type) {
        Set<TranslateRemoteModel> models = new HashSet<>();
        for (String language : downloads().list()) {
            models.add(new TranslateRemoteModel.Builder(language).build());
        }
        return Tasks.forResult(models);
    }

    /** ML Kit is handed no context, so the running application's is taken. */
    private static File downloads() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            File dir = new File(context.getNoBackupFilesDir(), "translate_models");
            dir.mkdirs();
            return dir;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
