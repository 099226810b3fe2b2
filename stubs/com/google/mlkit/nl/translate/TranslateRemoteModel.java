// Replacement for ML Kit's translation model (not served here): the model for a language is Debian's
// apertium pair from English into it, named as apertium names its mode ("eng-spa" for "es").
package com.google.mlkit.nl.translate;

import java.util.Locale;

public class TranslateRemoteModel {
    private final String language;

    private TranslateRemoteModel(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    public String getModelName() {
        return "eng-" + new Locale(language).getISO3Language();
    }

    public static class Builder {
        private final String language;

        public Builder(String language) {
            this.language = language;
        }

        public TranslateRemoteModel build() {
            return new TranslateRemoteModel(language);
        }
    }
}
