// Replacement for Vosk's model (Vosk is not served for this machine, and no English model for it can be
// had): a folder holding the model of Debian's pocketsphinx-en-us, as unpacked from the asset model-en-us.
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model {
    private static final String[] FILES = {"en-us/mdef", "en-us/means", "en-us/variances", "en-us/sendump",
            "en-us/transition_matrices", "en-us/feat.params", "en-us/noisedict", "en-us.lm.bin", "cmudict-en-us.dict"};
    final String path;

    public Model(String path) throws IOException {
        for (String file : FILES) {
            if (!new File(path, file).isFile()) throw new IOException("Model file missing: " + file);
        }
        this.path = path;
    }
}
