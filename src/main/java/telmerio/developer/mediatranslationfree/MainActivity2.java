/*
 * Variant of the home screen that adds two more entry points beside live translation. The live
 * button takes the same path as HomeActivity: overlay permission on API 23+, an English-to-target
 * translator from the spinner, a model check, then SpeechServiceFloating once
 * downloadModelIfNeeded succeeds. The storage button opens a video picker, and onActivityResult
 * hands the picked URI to WatchVideoActivity under the "video" extra. onCreate fixes the subtitle
 * and transcript file locations; write and fin put a cue into the speech subtitle and register it
 * with the media scanner. Download progress is reported with a toast rather than a progress
 * dialog.
 */
package telmerio.developer.mediatranslationfree;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class MainActivity2 extends AppCompatActivity {
    Intent intent;
    FileOutputStream fileOutputStreamStrSpeech;
    File fileTxtSpeech;
    File fileStrSpeech;
    File fileTxtTranslate;
    File fileStrTranslate;
    TextView moreLang;
    Button live;
    Button storage ;
    Button url ;
    TranslateViewModel viewModel;
    ArrayAdapter<TranslateViewModel.Language> adapter;
    TranslateViewModel.Language languageT;
    Translator translator;
    TranslatorOptions options;
    Spinner spinner;
    /**
     * Field-initializer registration keeps this before the activity starts. On return from overlay
     * settings, a denied grant reopens alertDialogAccept and a granted one re-runs startSpeech,
     * which then reaches the translator setup.
     */
    ActivityResultLauncher<Intent> overlayPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(MainActivity2.this)){
                        alertDialogAccept();
                    }else startSpeech();

                }
            });

    FrameLayout frameAd;
    AdView mAdView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        // The banner view is built in code so that loadBanner can give it an adaptive, width-based
        // size before loading.
        MobileAds.initialize(this);
        frameAd = findViewById(R.id.fram);
        mAdView = new AdView(this);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/BANNER_AD_UNIT_ID");
        frameAd.addView(mAdView);
        loadBanner();
        // mInterstitialAd remains null until this asynchronous load succeeds and is reset to null
        // on failure; the live button checks for null before showing it.
        InterstitialAd.load(MainActivity2.this,"ca-app-pub-0000000000000000/INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }
                });
        // Requests the microphone with code 1. This class has no permission callback of its own,
        // so unlike HomeActivity it does not chain a storage request.
        verifyPermissions();
        viewModel =new TranslateViewModel(getApplication());
        adapter = new ArrayAdapter<>(this, R.layout.spinner_item_row, viewModel.getAvailableLanguages());
        live = findViewById(R.id.live);
        storage  = findViewById(R.id.storage);
        url = findViewById(R.id.url);
        moreLang = findViewById(R.id.more);
        spinner = findViewById(R.id.spinner);
        spinner.setAdapter(adapter);
        moreLang.setOnClickListener(v -> alertDialogApp());
        sharedPreferencesLanguageTo = getSharedPreferences("languageTo",Context.MODE_PRIVATE);
        sharedPreferencesTimeHave = getSharedPreferences("time",Context.MODE_PRIVATE);
       // These lines only build File objects. The speech text file and both translate files sit in
       // the external storage root, and the speech subtitle sits in the public DCIM folder. File
       // joins each child name, leading slash included, onto its parent rather than treating it as
       // an absolute path.
       fileTxtSpeech = new File(
                Environment.getExternalStorageDirectory(),  "/fileSpeech.txt");
        fileStrSpeech = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "/fileSpeech.srt");
        fileTxtTranslate = new File(Environment.getExternalStorageDirectory(), "/fileTranslate.txt");
        fileStrTranslate = new File(Environment.getExternalStorageDirectory(), "/fileTranslate.srt");

        // startSpeech only kicks off asynchronous steps, so a loaded interstitial appears right
        // after it, before the service starts.
        live.setOnClickListener(v -> {
            startSpeech();
            if (mInterstitialAd != null) mInterstitialAd.show(MainActivity2.this);
        });
    storage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new VoskSer(MainActivity2.this);
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            // onActivityResult matches request code 1. This shares its number with the permission
            // request without clashing, because activity results and permission results arrive
            // through different callbacks.
            startActivityForResult(intent, 1);
        }
    });
    url.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new VoskSer(MainActivity2.this).createFiles();
            t();
        }
    });

    }
    public void t (){
    }
    InterstitialAd mInterstitialAd ;

    /**
     * Precondition: fileOutputStreamStrSpeech must already be open on the subtitle file. Writes
     * one SRT cue, index 0, shown from 1.900 s to 6.300 s. getFD().sync() forces the bytes to the
     * device before close, so the scan started by fin reads the finished file. An IOException from
     * any step propagates and skips fin.
     */
    private void write() throws IOException {
        fileOutputStreamStrSpeech.write(("0\n" +
                "00:00:01,900 --> 00:00:06,300\n" +
                "test\n").getBytes());
        fileOutputStreamStrSpeech.flush();
        fileOutputStreamStrSpeech.getFD().sync();
        fileOutputStreamStrSpeech.close();
fin();
    }

    public void fin() {
        // Scanning adds the subtitle to MediaStore so gallery and player apps can list it. The
        // completion listener is empty, so the toast with the path appears without waiting for the
        // scan.
        MediaScannerConnection.scanFile(this, new String[] {fileStrSpeech.getAbsolutePath() }, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
            }
        });
        Toast.makeText(this, fileStrSpeech.getAbsolutePath(),Toast.LENGTH_SHORT).show();
    }

    /**
     * From API 23 overlay permission must be granted first; otherwise the settings screen opens
     * and the flow resumes in overlayPermissionLauncher. Both branches then do the same
     * translator setup.
     */
    private void startSpeech() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (!Settings.canDrawOverlays(this)) {
                intent =  new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                overlayPermissionLauncher.launch(intent);
            }else {
                // The spinner position indexes the adapter, so the chosen Language's code becomes
                // the target of an English-source translator.
                languageT =adapter.getItem(spinner.getSelectedItemPosition());
                options = new TranslatorOptions.Builder()
                        .setSourceLanguage("en")
                        .setTargetLanguage(languageT.getCode())
                        .build();
                translator = Translation.getClient(options);
                // Bound to the activity lifecycle so the lifecycle can close each client created
                // by a press.
                getLifecycle().addObserver(translator);
                // Null means the view model has not produced its list yet and is handled like an
                // absent model: the download dialog appears instead of an immediate start.
                List<String> m = viewModel.availableModels.getValue();
                if (m != null) {
                    if (m.contains(languageT.getCode())){
                        startSer();
                    }
                    else {
                        alertDialogInfo();
                    }

                }else {
                    alertDialogInfo();
                }

            }
        }
        else {
            // Before API 23 no overlay grant is needed, so setup proceeds directly.
            languageT =adapter.getItem(spinner.getSelectedItemPosition());
            options = new TranslatorOptions.Builder()
                    .setSourceLanguage("en")
                    .setTargetLanguage(languageT.getCode())
                    .build();
            translator = Translation.getClient(options);
            getLifecycle().addObserver(translator);
            List<String>m =viewModel.availableModels.getValue();
            if (m != null) {
                if (m.contains(languageT.getCode())){
                    startSer();
                }
                else {
                    alertDialogInfo();
                }

            }else {
                alertDialogInfo();
            }

        }
    }
private void downloadDic() {
        // The view model's download starts first. startSer then calls downloadModelIfNeeded for
        // the same pair and proceeds only if that task succeeds. Progress shows in the toast and
        // the notification bar.
        viewModel.downloadLanguage(languageT);
    Toast.makeText(this, "Download progress on the notification bar",Toast.LENGTH_LONG).show();
    startSer();
    }
    SharedPreferences sharedPreferencesLanguageTo;
    SharedPreferences sharedPreferencesTimeHave;
    SharedPreferences.Editor editorLanguageTo;
    /**
     * A failed download shows its error as a toast and leaves the user on this screen. Only
     * success saves "langTo", starts the service and finishes.
     */
    private void startSer() {
        translator.downloadModelIfNeeded()
                .addOnFailureListener(exception -> {
                    Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
                })
                .addOnSuccessListener(unused -> {
                    editorLanguageTo =sharedPreferencesLanguageTo.edit();
                    editorLanguageTo.putString("langTo",languageT.getCode());
                    editorLanguageTo.apply();
                }).addOnCompleteListener(task -> {
            // Navigation lives in the completion listener: only a successful task starts the
            // floating speech service and finishes, so a failure leaves the screen ready for a
            // retry.
            if (task.isSuccessful()) {
                startService(new Intent(MainActivity2.this,SpeechServiceFloating.class));
                finish();
            }
        });

    }

    private void verifyPermissions() {
if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
    String recordAudioPermission = Manifest.permission.RECORD_AUDIO;
    // The guard is needed because checkSelfPermission exists only from API 23.
    int hasRecordAudioPermission = this.checkSelfPermission(recordAudioPermission);
    if (hasRecordAudioPermission != PackageManager.PERMISSION_GRANTED) {
        this.requestPermissions(new String[] {recordAudioPermission},
                1);
    }
}
    }
    private void alertDialogApp() {
        AlertDialog.Builder  builder = new AlertDialog.Builder(this)
                .setTitle("Media Translation Pro \n")
                .setMessage("high quality\nspeed translate\ntranslate from and to +50 language\nbest price 5.99$ for two hours")
                .setPositiveButton("download now", (dialog, which) -> downloadApp());
        builder.show();

    }
    private void downloadApp() {
        // Tries the store app first and falls back to the store web page when no activity handles
        // the market scheme. NO_HISTORY keeps the store screen off the back stack.
        Uri uri = Uri.parse("market://details?id=telmerio.developer.mediatranslation");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=telmerio.developer.mediatranslation")));
        }

    }
    private void loadBanner() {
        AdRequest adRequest =new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        mAdView.setAdSize(adSize);
        mAdView.loadAd(adRequest);
    }
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;
        // Converts pixels to dp, e.g. 1440 px at density 3.5 gives 411.4, truncated to 411.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (adWidthPixels / density));
    }
    /**
     * Confirming starts downloadDic; dismissing leaves everything unchanged.
     */
    private void alertDialogInfo() {
        AlertDialog.Builder  builder = new AlertDialog.Builder(this)
                .setTitle("Download Dictionary")
                .setMessage(" the only first time you need to download dictionary language but next time you can use with offline" +
                        "\n " +
                        "\n-For best results " +
                        "\n * turn the volume up or put on the headphones\n" +
                        "* No noise in the area and in the clip\n" +
                        "* Do not use this service with other applications that use a microphone\n")

                .setPositiveButton("download dictionary", (dialog, which) -> downloadDic());
        builder.show();

    }
    /**
     * Only shown from the launcher callback, after startSpeech has stored the overlay settings
     * request in intent, so the button reopens that screen.
     */
    private void alertDialogAccept() {
        AlertDialog.Builder  builder = new AlertDialog.Builder(this)
                .setTitle("Important Approval")
                .setMessage("To use the application, you must give permission to work")

                .setPositiveButton("Go To Accept", (dialog, which) -> overlayPermissionLauncher.launch(intent));
        builder.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed pick with code 1 is handled; a cancelled pick returns RESULT_CANCELED
        // and does nothing. data.getData() is the chosen video's content URI, passed on as a
        // Parcelable extra.
        if (requestCode==1&&resultCode==RESULT_OK) {
            Intent nextScreen = new Intent(MainActivity2.this,WatchVideoActivity.class);
            nextScreen.putExtra( "video",data.getData());
            startActivity(nextScreen);
        }
    }
}
