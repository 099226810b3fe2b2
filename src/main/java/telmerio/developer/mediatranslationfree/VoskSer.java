/*
 * Transcribes a bundled audio asset on the device and appends the recognized sentences as
 * subtitle-style blocks to a file in external storage. Callers construct it with a context and
 * then call createFiles. That method creates four files if they are missing, opens append streams
 * and calls initModel, and the model callback starts recognizeFile. The recognizer then reports
 * back through the listener methods. Each onResult appends a block through saveFiles.
 * onFinalResult closes the streams and asks the media scanner to index the speech file.
 */
package telmerio.developer.mediatranslationfree;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechStreamService;
import org.vosk.android.StorageService;

public class VoskSer implements RecognitionListener {
     /**
      * Null until the unpack callback in initModel stores the loaded model.
      */
     Model model;
    private SpeechStreamService speechStreamService;
    /**
     * Only the speech SRT writer is ever created. saveFiles and onFinalResult both depend on it.
     */
    OutputStreamWriter outWriterFileTxtSpeech, outWriterFileStrSpeech,
            outWriterFileTxtTranslate, outWriterFileStrTranslate;
    File fileTxtSpeech, fileStrSpeech, fileTxtTranslate, fileStrTranslate;
    FileOutputStream fileOutputStreamTxtSpeech, fileOutputStreamStrSpeech,
            fileOutputStreamTxtTranslate, fileOutputStreamStrTranslate;
    Context context;

    /**
     * This must run before any recognition result arrives, because it opens the writer that
     * saveFiles uses and then starts model loading. Of the four files, only the SRT speech file
     * gets a writer. If the files cannot be opened, the error shows as a toast and nothing starts.
     */
    public void createFiles() {
        fileTxtSpeech = new File(Environment.getExternalStorageDirectory(), "/fileSpeech.txt");
        fileStrSpeech = new File(Environment.getExternalStorageDirectory(), "/fileSpeech.srt");
        fileTxtTranslate = new File(Environment.getExternalStorageDirectory(), "/fileTranslate.txt");
        fileStrTranslate = new File(Environment.getExternalStorageDirectory(), "/fileTranslate.srt");
        // A creation failure here is only printed. The stream opening below still runs, and it
        // reports a missing file as a toast.
        if (!fileStrSpeech.exists()) {

            try {
                fileStrSpeech.createNewFile();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!fileTxtSpeech.exists()) {

            try {
                fileTxtSpeech.createNewFile();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!fileStrTranslate.exists()) {

            try {
                fileStrTranslate.createNewFile();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!fileTxtTranslate.exists()) {

            try {
                fileTxtTranslate.createNewFile();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // Append mode keeps the text from earlier runs, so each run adds blocks after the
            // existing ones.
            fileOutputStreamTxtSpeech = new FileOutputStream(fileTxtSpeech, true);
            fileOutputStreamStrSpeech = new FileOutputStream(fileStrSpeech, true);

            fileOutputStreamTxtTranslate = new FileOutputStream(fileTxtTranslate, true);
            fileOutputStreamStrTranslate = new FileOutputStream(fileStrTranslate, true);

            outWriterFileStrSpeech = new OutputStreamWriter(fileOutputStreamStrSpeech);

        } catch (
                FileNotFoundException e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        initModel();
    }

    public VoskSer(Context context) {
        this.context = context;
    }


    /**
     * This toggles stream recognition. Any IOException is shown as a toast and leaves the service
     * null, so the next call tries again.
     */
    public void recognizeFile() {
        // A running stream is stopped and cleared. Otherwise a new recognizer is built from the
        // loaded model.
        if (this.speechStreamService != null) {
            this.speechStreamService.stop();
            this.speechStreamService = null;
        } else {
            try {
                // The recognizer and the stream service are both given 48000 Hz. The two rates
                // must agree.
                Recognizer rec = new Recognizer(this.model, 48000.0f);
                InputStream ais = context.getAssets().open(
                        "test.mp3");
                // Skips the first 44 bytes of the asset before streaming. If skip returns fewer,
                // the call fails with an IOException and is reported as a toast.
                if (ais.skip(44L) != 44L) throw new IOException("File too short");
                this.speechStreamService = new SpeechStreamService(rec, ais, 48000.0f);
                // Results are delivered back to this object's listener methods.
                this.speechStreamService.start(this);
            } catch (IOException e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }


    public void initModel() {
        StorageService.unpack(this.context, "model-en-us", "models",
                (model) -> {
                    // A successful unpack starts recognition at once, so there is no separate
                    // start call.
                    this.model = model;
                    recognizeFile();

                },
                (exception) -> {
                    Toast.makeText(this.context, " Failed to unpack the model" + exception.getMessage(), Toast.LENGTH_SHORT).show();

                });
    }

    /**
     * Builds one block as a blank line, the index, the timing line and the text. For example, 1,
     * "a --> b" and "hello" give "\n1\na --> b\nhello\n".
     */
    private void saveFiles(int s, String editStartTime, String text) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\n" + s + "\n");
        stringBuilder.append(editStartTime + "\n");
        stringBuilder.append(text + "\n");

        System.out.println("ppppppppppppppppppppppppp \n" + "\n \n" + (s + "\n" + editStartTime + "\n" + text + "\n" + text + "\n"));
        try {

            outWriterFileStrSpeech.append(stringBuilder.toString());
            // Flushes the writer, then the stream, then syncs the descriptor, so each block
            // reaches storage before the next result arrives.
            outWriterFileStrSpeech.flush();
            fileOutputStreamStrSpeech.flush();

            fileOutputStreamStrSpeech.getFD().sync();


        } catch (IOException e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }


    @Override
    public void onResult(String hypothesis) {
        try {
            JSONObject jsonObject = new JSONObject(hypothesis);

            // The recognizer result is JSON. Only its "text" field is written, while the toast
            // shows the raw JSON.
            saveFiles(1, "editStartTime --> editEndTime", jsonObject.getString("text"));


            Toast.makeText(context, hypothesis, Toast.LENGTH_LONG).show();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFinalResult(String hypothesis) {
        try {
            // The parsed final hypothesis is discarded, so its text is never written.
            new JSONObject(hypothesis);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {

            // Closing the writer also closes the speech SRT stream beneath it. The other three
            // streams are closed explicitly.
            outWriterFileStrSpeech.close();

            fileOutputStreamStrSpeech.close();
            fileOutputStreamTxtSpeech.close();
            fileOutputStreamTxtTranslate.close();
            fileOutputStreamStrTranslate.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        fin();


    }

    @Override
    public void onPartialResult(String hypothesis) {

    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onTimeout() {

    }

    public void showFilePath() {

        Toast.makeText(context, "" + fileStrSpeech.getAbsolutePath(), Toast.LENGTH_SHORT).show();
    }

    public void fin() {

        // Registers the SRT file with the media scanner so other apps can find it. The callback
        // only logs the scanned path.
        MediaScannerConnection.scanFile(this.context, new String[]{fileStrSpeech.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.d("sa", path);
            }
        });

    }

}
