// Replacement for ML Kit's on-device translation (not served here): clients hand English text on to
// Debian's apertium.
package com.google.mlkit.nl.translate;

public class Translation {
    public static Translator getClient(TranslatorOptions options) {
        return new Translator(options);
    }
}
