/*
 * Home screen of the free translator: it shows a banner and an interstitial ad, a spinner of
 * target languages from TranslateViewModel, and a button that starts live translation. Pressing
 * the button runs startSpeech. On API 23+ that first goes through the overlay-permission settings
 * screen via overlayPermissionLauncher, then builds an English-to-target ML Kit translator. If the
 * target model is already listed as available, startSer runs at once; otherwise alertDialogInfo
 * offers downloadDic first. Once downloadModelIfNeeded succeeds, the code is saved under "langTo",
 * SpeechServiceFloating starts and the activity finishes. The fields intent, languageT and
 * translator are shared between these steps, so startSpeech must set them before the dialogs or
 * callbacks read them.
 */
package telmerio.developer.mediatranslationfree;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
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

import java.util.List;

public class HomeActivity extends AppCompatActivity  {
    Intent intent;
    TextView moreLang;
    Button live;
    TranslateViewModel viewModel;
    ArrayAdapter<TranslateViewModel.Language> adapter;
    TranslateViewModel.Language languageT;
    Translator translator;
    TranslatorOptions options;
    Spinner spinner;
    /**
     * Registered in a field initializer so that registration happens before the activity starts,
     * as the Activity Result API requires. When the user returns from the overlay settings screen,
     * a permission that is still missing shows alertDialogAccept, which can relaunch the same
     * screen. A granted one re-enters startSpeech, which now takes the translator branch.
     */
    ActivityResultLauncher<Intent> overlayPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(HomeActivity.this)){
                        alertDialogAccept();
                    }else startSpeech();

                }
            });
    FrameLayout frameAd;
    AdView mAdView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // The banner is created in code rather than in the layout, so loadBanner can give it an
        // adaptive size from the screen width before the first load.
        MobileAds.initialize(this);
        frameAd = findViewById(R.id.fram);
        mAdView = new AdView(this);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/BANNER_AD_UNIT_ID");
        frameAd.addView(mAdView);
        loadBanner();
        // Loading is asynchronous: mInterstitialAd stays null until onAdLoaded and is set back to
        // null on failure, so the live button shows an ad only when one is ready.
        InterstitialAd.load(HomeActivity.this,"ca-app-pub-0000000000000000/INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(),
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
        // Asks for microphone access up front; the answer arrives in onRequestPermissionsResult
        // under request code 1.
        verifyPermissions();
        viewModel =new TranslateViewModel(getApplication());
        // Spinner positions follow the order of this list, which startSpeech relies on when it
        // maps the selected position back to a Language.
        adapter = new ArrayAdapter<>(this, R.layout.spinner_item_row, viewModel.getAvailableLanguages());
        live = findViewById(R.id.live);
        moreLang = findViewById(R.id.more);
        spinner = findViewById(R.id.spinner);
        spinner.setAdapter(adapter);
        moreLang.setOnClickListener(v -> alertDialogApp());
        sharedPreferencesLanguageTo = getSharedPreferences("languageTo",Context.MODE_PRIVATE);
        // startSpeech only starts asynchronous work (a settings screen, a dialog or a model
        // download), so a loaded interstitial is shown right after it, before the service starts.
        live.setOnClickListener(v -> {
            startSpeech();
            if (mInterstitialAd != null) mInterstitialAd.show(HomeActivity.this);
        });
        // Built once here but shown only by downloadDic; startSer dismisses it when the download
        // task ends either way.
        progressDialog =new ProgressDialog(this);
        progressDialog.setTitle("downloading dictionary");
        progressDialog.setMessage("please wait... \n Download progress on the notification bar");
        progressDialog.setCanceledOnTouchOutside(false);
    }
    InterstitialAd mInterstitialAd ;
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
            // Reads the current spinner selection on every press, e.g. picking a language whose
            // code is "de" builds an English-to-"de" translator.
            languageT =adapter.getItem(spinner.getSelectedItemPosition());
            options = new TranslatorOptions.Builder()
                    .setSourceLanguage("en")
                    .setTargetLanguage(languageT.getCode())
                    .build();
            translator = Translation.getClient(options);
            // Tying the client to this activity's lifecycle lets the lifecycle close it; each
            // press creates and registers a fresh client.
            getLifecycle().addObserver(translator);
            // A null value means the list has not been loaded yet, and it is treated like a
            // missing model, so the user gets the download dialog instead of an immediate start.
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
    else {
        // Below API 23, overlays need no runtime grant, so this branch goes straight to the same
        // translator setup and model check.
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
        // The view model's download starts first, then startSer calls downloadModelIfNeeded for
        // the same model; the progress dialog stays up until that task finishes.
        viewModel.downloadLanguage(languageT);
        progressDialog.show();
        startSer();
    }
    SharedPreferences sharedPreferencesLanguageTo;
    SharedPreferences.Editor editorLanguageTo;
    /**
     * Only a successful model check saves the chosen code under "langTo", starts the service and
     * finishes. On failure the dialog closes, the error shows as a toast and the user stays on
     * this screen.
     */
    private void startSer() {
        translator.downloadModelIfNeeded()
                .addOnFailureListener(exception -> {
                    // startSer is also reached from startSpeech without this dialog, so it is
                    // dismissed only when it is showing.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
                })
                .addOnSuccessListener(unused -> {

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    editorLanguageTo =sharedPreferencesLanguageTo.edit();
                    editorLanguageTo.putString("langTo",languageT.getCode());
                    editorLanguageTo.apply();
                }).addOnCompleteListener(task -> {
            // Success and failure listeners run independently of this one. Only a successful task
            // leaves the activity, so after a failure the spinner stays available for another try.
            if (task.isSuccessful()) {
                startService(new Intent(HomeActivity.this,SpeechServiceFloating.class));
                finish();
            }
        });

    }
    ProgressDialog progressDialog;
    private void verifyPermissions() {
if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
    String recordAudioPermission = Manifest.permission.RECORD_AUDIO;
    // checkSelfPermission exists only from API 23, hence the guard; earlier versions grant
    // manifest permissions at install.
    int hasRecordAudioPermission = this.checkSelfPermission(recordAudioPermission);
    if (hasRecordAudioPermission != PackageManager.PERMISSION_GRANTED) {
        this.requestPermissions(new String[] {recordAudioPermission},
                1);
    }
}
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:  {
                // An empty grantResults array means the request was cancelled. A granted
                // microphone chains a storage read request under code 3, which has no case here,
                // so its answer is not acted on.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if (this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                3);
                    }}
                }
            }
        }
    }
    private void alertDialogApp() {
        AlertDialog.Builder  builder = new AlertDialog.Builder(HomeActivity.this)
                .setTitle("Media Translation Pro \n")
                .setMessage("high quality\nspeed translate\ntranslate from and to +50 language\nbest price 5.99$ for two hours")
                .setPositiveButton("download now", (dialog, which) -> downloadApp());
        builder.show();

    }
    private void downloadApp() {
        // Opens the Pro listing in the store app. Without an app that handles the market scheme,
        // ActivityNotFoundException switches to the store's web page. NO_HISTORY keeps the store
        // screen off the back stack.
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
        // Set the adaptive ad size on the ad view.
        mAdView.setAdSize(adSize);
        mAdView.loadAd(adRequest);
    }
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        // Width in dp is pixels divided by density, e.g. 1080 px at density 2.75 gives 392.7,
        // which the cast truncates to 392.
        float adWidthPixels = outMetrics.widthPixels;

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (adWidthPixels / density));
    }
    private void alertDialogInfo() {
        // The dialog only offers the download; dismissing it leaves the user on this screen with
        // no download task started.
        AlertDialog.Builder  builder = new AlertDialog.Builder(HomeActivity.this)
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
     * Shown only from the launcher callback, after startSpeech has set intent to the overlay
     * settings request, so the button relaunches that same screen.
     */
    private void alertDialogAccept() {
        AlertDialog.Builder  builder = new AlertDialog.Builder(HomeActivity.this)
                .setTitle("Important Approval")
                .setMessage("To use the application, you must give permission to work")

                .setPositiveButton("Go To Accept", (dialog, which) -> overlayPermissionLauncher.launch(intent));
        builder.show();

    }
}
