// Replacement for Vosk's recognizer (Vosk is not served for this machine): hands 16-bit mono audio on
// to Debian's pocketsphinx and answers in Vosk's JSON, {"partial": ...} and {"text": ...}.
package org.vosk;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import org.json.JSONObject;

import java.io.IOException;

public class Recognizer {
    private final Pointer decoder;
    private boolean inSpeech;
    private String result = "";

    public Recognizer(Model model, float sampleRate) throws IOException {
        // pocketsphinx's frame is 0.025625 s; its FFT must hold one, in a power of two
        int nfft = 1;
        while (nfft < sampleRate * 0.025625f) nfft <<= 1;
        PocketSphinx ps = PocketSphinx.LIB;
        Pointer config = ps.cmd_ln_init(null, ps.ps_args(), 1, "-hmm", model.path + "/en-us",
                "-lm", model.path + "/en-us.lm.bin", "-dict", model.path + "/cmudict-en-us.dict",
                "-samprate", String.valueOf(sampleRate), "-nfft", String.valueOf(nfft), "-logfn", "/dev/null", null);
        decoder = config == null ? null : ps.ps_init(config);
        if (decoder == null) {
            if (config != null) ps.cmd_ln_free_r(config);
            throw new IOException("Failed to start the recognizer with the model in " + model.path);
        }
        ps.ps_start_utt(decoder);
    }

    /** Returns true when this audio ends an utterance, whose text getResult() then gives. */
    public boolean acceptWaveForm(short[] data, int length) {
        PocketSphinx.LIB.ps_process_raw(decoder, data, new NativeLong(length), 0, 0);
        boolean speech = PocketSphinx.LIB.ps_get_in_speech(decoder) != 0;
        boolean ended = inSpeech && !speech;
        inSpeech = speech;
        if (ended) result = endUtterance();
        return ended;
    }

    public String getResult() {
        return "{\"text\": " + JSONObject.quote(result) + "}";
    }

    public String getPartialResult() {
        String hypothesis = PocketSphinx.LIB.ps_get_hyp(decoder, null);
        return "{\"partial\": " + JSONObject.quote(hypothesis == null ? "" : hypothesis) + "}";
    }

    public String getFinalResult() {
        inSpeech = false;
        result = endUtterance();
        return getResult();
    }

    private String endUtterance() {
        PocketSphinx.LIB.ps_end_utt(decoder);
        String hypothesis = PocketSphinx.LIB.ps_get_hyp(decoder, null);
        PocketSphinx.LIB.ps_start_utt(decoder);
        return hypothesis == null ? "" : hypothesis;
    }
}
