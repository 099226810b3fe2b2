/*
 * Keeps the list of target languages and the codes of translation models already downloaded, for
 * screens that let the user pick a language. The constructor queries the model manager at once.
 * Each download, whether it succeeds or fails, queries it again. Every query publishes a fresh
 * list of codes through the LiveData.
 */
package telmerio.developer.mediatranslationfree;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The languages English can be translated into, and the codes of those whose models are on the
 * device. The list is loaded when the view model is made and again after each download.
 */
public class TranslateViewModel extends AndroidViewModel {
    private final RemoteModelManager modelManager = RemoteModelManager.getInstance();
    /**
     * Replaced whole on each successful fetch. It stays null until the first fetch succeeds, and a
     * failed fetch keeps the previous list.
     */
    final MutableLiveData<List<String>> availableModels = new MutableLiveData<>();

    public TranslateViewModel(@NonNull Application application) {
        super(application);
        fetchDownloadedModels();
    }

    List<Language> getAvailableLanguages() {
        List<Language> languages = new ArrayList<>();
        for (String code : TranslateLanguage.getAllLanguages()) {
            languages.add(new Language(code));
        }
        return languages;
    }

    void downloadLanguage(Language language) {
        // Listens for completion rather than success, so a failed download still refreshes the
        // list, and observers get it unchanged.
        modelManager.download(new TranslateRemoteModel.Builder(language.getCode()).build())
                .addOnCompleteListener(task -> fetchDownloadedModels());
    }

    private void fetchDownloadedModels() {
        modelManager.getDownloadedModels(TranslateRemoteModel.class).addOnSuccessListener(models -> {
            List<String> codes = new ArrayList<>();
            for (TranslateRemoteModel model : models) {
                codes.add(model.getLanguage());
            }
            // setValue needs the main thread, which is where task listeners added without an
            // executor run.
            availableModels.setValue(codes);
        });
    }

    /**
     * A target language; the spinner shows its name.
     */
    static class Language {
        private final String code;

        Language(String code) {
            this.code = code;
        }

        String getCode() {
            return code;
        }

        @NonNull
        @Override
        public String toString() {
            // Built from the language code alone, so "af" is shown as "Afrikaans" in the device's
            // display locale.
            return new Locale(code).getDisplayName();
        }
    }
}
