// Replacement for ML Kit's translator options (not served here): the target language code; English is
// the only source that the apertium pairs used here translate from.
package com.google.mlkit.nl.translate;

public class TranslatorOptions {
    final String targetLanguage;

    private TranslatorOptions(String targetLanguage) {
        this.targetLanguage = targetLanguage;
    }

    public static class Builder {
        private String targetLanguage;

        public Builder setSourceLanguage(String sourceLanguage) {
            return this;
        }

        public Builder setTargetLanguage(String targetLanguage) {
            this.targetLanguage = targetLanguage;
            return this;
        }

        public TranslatorOptions build() {
            return new TranslatorOptions(targetLanguage);
        }
    }
}
