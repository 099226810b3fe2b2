// Replacement for ML Kit's language list (not served here): the languages English can be translated
// into; a model can be downloaded only for those whose apertium pair is installed.
package com.google.mlkit.nl.translate;

import java.util.Arrays;
import java.util.List;

public class TranslateLanguage {
    public static List<String> getAllLanguages() {
        return Arrays.asList(("af ar be bg bn ca cs cy da de el eo es et fa fi fr ga gl gu he hi hr ht hu id"
                + " is it ja ka kn ko lt lv mk mr ms mt nl no pl pt ro ru sk sl sq sv sw ta te th tl tr uk ur vi zh")
                .split(" "));
    }
}
