/*
 * Shows a draggable overlay window that listens to the microphone, transcribes English speech on
 * the device and displays each partial transcript translated into a target language read from
 * preferences. onCreate builds the translator, adds the overlay, wires the click and touch
 * handlers, and then starts unpacking the speech model. The start button stays disabled until the
 * model callback fires. After that, each tap toggles the recognizer through recognizeMicrophone,
 * and every non-empty partial hypothesis flows through onPartialResult into showTranslated, which
 * updates the text view asynchronously. Status strings such as "Ready" go through the same
 * translator. onDestroy stops recognition, closes the translator and removes the overlay.
 */
package telmerio.developer.mediatranslationfree;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;
import org.vosk.android.StorageService;

public class SpeechServiceFloating extends Service implements View.OnClickListener, RecognitionListener {

    SharedPreferences sharedPreferencesLanguageTo;
    private static final int STATE_START = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_DONE = 2;
    private static final int STATE_MIC = 4;
    private Translator translator;
    TranslatorOptions options;
    boolean listening = true;
    /**
     * Text size in sp for the transcript view, starting at 18. Each size button changes it by one
     * before applying it, so the first tap on the larger button gives 19.
     */
    int sizeText = 18;
    /**
     * Tracks whether the settings row is visible. It starts true, and the drag handler flips it on
     * every touch release.
     */
    private boolean hideShow = true;

    private Model model;
    private SpeechService speechService;


    private TextView speechToText;
    private ImageView startListening;
    private View mFloatingView;
    private WindowManager mWindowManager;

    ImageView hide;
    RelativeLayout relativeTextTranslation;
    RelativeLayout show;
    LinearLayout relativeSetting;
    int LAYOUT_FLAG;

    /**
     * Shared by the drag handler and the two layout buttons. Those buttons replace it with a new
     * object, so a later drag starts from the new object's x and y.
     */
    WindowManager.LayoutParams params;

    public SpeechServiceFloating() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPreferencesLanguageTo = getSharedPreferences("languageTo", MODE_PRIVATE);
        // The source language is fixed to English to match the English model unpacked below. The
        // target comes from the "langTo" preference.
        options = new TranslatorOptions.Builder()
                .setSourceLanguage("en")
                .setTargetLanguage(sharedPreferencesLanguageTo.getString("langTo", null))
                .build();
        translator =
                Translation.getClient(options);

        mFloatingView = LayoutInflater.from(this).inflate(R.layout.floating_view, null);
        // API 26 and later need TYPE_APPLICATION_OVERLAY for a window drawn over other apps. Older
        // versions use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // The window is full width and as tall as its content. FLAG_NOT_FOCUSABLE keeps key input
        // with the app underneath while the overlay is shown.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);


        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mWindowManager.addView(mFloatingView, params);
        speechToText = mFloatingView.findViewById(R.id.speech_to_text);
        hide = mFloatingView.findViewById(R.id.hide);
        relativeTextTranslation = mFloatingView.findViewById(R.id.translate_layout);
        relativeSetting = mFloatingView.findViewById(R.id.linear_setting);
        show = mFloatingView.findViewById(R.id.show);
        startListening = mFloatingView.findViewById(R.id.start_listen);
        mFloatingView.findViewById(R.id.buttonClose).setOnClickListener(this);
        mFloatingView.findViewById(R.id.start_listen).setOnClickListener(this);
        mFloatingView.findViewById(R.id.size_text_low).setOnClickListener(this);
        mFloatingView.findViewById(R.id.hide_show).setOnClickListener(this);
        mFloatingView.findViewById(R.id.hide).setOnClickListener(this);
        mFloatingView.findViewById(R.id.size_text_high).setOnClickListener(this);
        mFloatingView.findViewById(R.id.back).setOnClickListener(this);
        mFloatingView.findViewById(R.id.relativeLayoutParent).setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Records where the window and the finger were at the start of the
                        // gesture. Returning true claims the gesture, so the later MOVE and UP
                        // events reach this listener.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();


                        return true;

                    case MotionEvent.ACTION_UP:
                        // Every release toggles the settings row, including the release at the end
                        // of a drag.
                        if (hideShow) {
                            relativeSetting.setVisibility(View.GONE);
                            hideShow = false;


                        } else {
                            relativeSetting.setVisibility(View.VISIBLE);
                            hideShow = true;
                        }
                        // falls through to move the view to the final position

                    case MotionEvent.ACTION_MOVE:

                        // The new position is the start position plus the finger's total
                        // displacement. For example, a start x of 100 with a raw x going from 300
                        // to 350 gives x = 150.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);

                        mWindowManager.updateViewLayout(mFloatingView, params);
                        return true;
                }
                // Other actions, such as a cancel, are not consumed.
                return false;
            }


        });

        // Shows the waiting text and disables the start button before the asynchronous model
        // unpack begins.
        setUiState(STATE_START);
        initModel();


    }


    @Override
    public void onDestroy() {

        super.onDestroy();
        // speechService is non-null only while listening, so recognition is stopped only if it is
        // running.
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
        }
        translator.close();
        if (mFloatingView != null) {                //It checks if any view is attached to window manager or not
            mWindowManager.removeView(mFloatingView); // If any view attached to window manager it will remove that view
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {


            case R.id.back:
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
                // stopSelf then leads to onDestroy, which removes the overlay.
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                stopSelf();
                break;
            case R.id.hide:
                hide.setVisibility(View.GONE);
                show.setVisibility(View.VISIBLE);
                // Switches to the full-width layout with the default gravity, showing the "show"
                // control in place of "hide".
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        LAYOUT_FLAG,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

                mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                mWindowManager.updateViewLayout(mFloatingView, params);


                break;
            case R.id.hide_show:
                show.setVisibility(View.GONE);
                hide.setVisibility(View.VISIBLE);
                // Switches to a compact window sized to its content and anchored to the bottom end
                // corner of the screen.
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        LAYOUT_FLAG,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.END | Gravity.BOTTOM;
                mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                mWindowManager.updateViewLayout(mFloatingView, params);

                break;

            case R.id.start_listen:
                // recognizeMicrophone chooses between start and stop by whether speechService is
                // null, not by this flag.
                listening = !listening;
                recognizeMicrophone();
                break;

            case R.id.size_text_high:

                speechToText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ++sizeText);

                break;


            case R.id.size_text_low:

                speechToText.setTextSize(TypedValue.COMPLEX_UNIT_SP, --sizeText);


                break;

            case R.id.buttonClose:
                stopSelf();
                break;

        }
    }

    /**
     * This disables the start button. Only the model becoming ready enables it, so after a failed
     * unpack or recognizer start it stays disabled.
     */
    private void setErrorState(String message) {
        speechToText.setText(message);
        startListening.setEnabled(false);
    }

    private void setUiState(int state) {
        switch (state) {

            // The start state disables the button until the model is ready. The ready state
            // re-enables it.
            case STATE_START:
                startListening.setEnabled(false);
                showTranslated("Please wait");
                break;
            case STATE_READY:
                startListening.setEnabled(true);
                showTranslated("Ready");
                break;
            // The done state changes nothing in the UI. Any value not listed throws.
            case STATE_DONE:
                break;
            case STATE_MIC:

                showTranslated("listens");
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + state);
        }
    }

    /**
     * The model stays null until the unpack callback runs, and only then does the UI report Ready
     * and enable the start button.
     */
    private void initModel() {
        // Unpacks the "model-en-us" asset into "models" and loads it. Only then does the success
        // callback store the model.
        StorageService.unpack(this, "model-en-us", "models",
                (model) -> {
                    this.model = model;
                    setUiState(STATE_READY);
                },
                (exception) -> setErrorState("Failed to unpack the model" + exception.getMessage()));
    }


    /**
     * Only partial hypotheses are displayed, so full and final results are ignored.
     */
    @Override
    public void onResult(String hypothesis) {
    }

    @Override
    public void onFinalResult(String hypothesis) {
    }

    @Override
    public void onPartialResult(String hypothesis) {
        try {
            JSONObject jsonObject = new JSONObject(hypothesis);

            // Empty partial strings are skipped, which keeps the last shown text on screen between
            // utterances. Malformed JSON is printed and ignored.
            if (!jsonObject.getString("partial").equals("")) {
                showTranslated(jsonObject.getString("partial"));

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onError(Exception e) {

        // The error message is passed through the translator like any other text.
        showTranslated(e.getMessage());


    }

    @Override
    public void onTimeout() {
    }

    private void recognizeMicrophone() {
        // Stopping clears the field, so the next tap builds a fresh recognizer and audio service.
        if (speechService != null) {
            setUiState(STATE_DONE);
            speechService.stop();
            speechService = null;

            startListening.setImageResource(R.drawable.play);
        } else {
            setUiState(STATE_MIC);
            try {
                // Reached from a tap only after the model callback has enabled the button, so the
                // model is loaded by then. The recognizer and the microphone service use the same
                // 16000 Hz sample rate.
                Recognizer rec = new Recognizer(model, 16000.0f);
                speechService = new SpeechService(rec, 16000.0f);
                speechService.startListening(this);
            } catch (IOException e) {

                setErrorState(e.getMessage());
            }

            startListening.setImageResource(R.drawable.pause);
        }


    }


    private void showTranslated(String text) {
        // Translation runs asynchronously. Only a successful result updates the view, so a failed
        // translation leaves the previous text in place.
        translator.translate(text).addOnSuccessListener(
                translatedText ->
                        speechToText.setText(translatedText));

    }


}
