// Part of the speech replacement (Vosk is not served for this machine): the calls into Debian's
// libpocketsphinx3 that Recognizer makes, through JNA.
package org.vosk;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

interface PocketSphinx extends Library {
    PocketSphinx LIB = Native.load("pocketsphinx", PocketSphinx.class);

    Pointer ps_args();

    Pointer cmd_ln_init(Pointer inout, Pointer definitions, int strict, Object... nameValuePairs);

    int cmd_ln_free_r(Pointer config);

    Pointer ps_init(Pointer config);

    int ps_start_utt(Pointer decoder);

    int ps_process_raw(Pointer decoder, short[] data, NativeLong samples, int noSearch, int fullUtterance);

    byte ps_get_in_speech(Pointer decoder);

    String ps_get_hyp(Pointer decoder, IntByReference score);

    int ps_end_utt(Pointer decoder);
}
