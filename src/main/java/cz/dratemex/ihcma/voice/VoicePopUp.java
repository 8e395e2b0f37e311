/*
 * Runs as a started service that keeps a microphone button in a floating window at the bottom end
 * of the screen for as long as the service lives. onCreate makes one SpeechRecognizer, whose
 * callbacks come back to this service, and adds the button; onDestroy releases both. A tap starts
 * a free-form recognition. The button stays half transparent from readiness until a result or an
 * error, and results are broadcast only to this app's own package.
 */
package cz.dratemex.ihcma.voice;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Floating microphone button over the screen while an activity runs (started and stopped by
 * ActivityRoot). A tap listens through SpeechRecognizer; the heard phrases go out in the broadcast
 * "VOICE_ACTION" with the extra "results_recognition", best first.
 */
public class VoicePopUp extends Service implements RecognitionListener, View.OnClickListener {
    private WindowManager mWindowManager;
    private ImageView mButton;
    private SpeechRecognizer mRecognizer;

    @Override
    public IBinder onBind(Intent intent) {
        // No binder is returned, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        mRecognizer.setRecognitionListener(this);
        mButton = new ImageView(this);
        mButton.setImageResource(android.R.drawable.ic_btn_speak_now);
        mButton.setOnClickListener(this);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mWindowManager.addView(mButton, params);
    }

    @Override
    public void onDestroy() {
        mRecognizer.destroy();
        mWindowManager.removeView(mButton);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        mRecognizer.startListening(intent);
    }

    @Override
    public void onResults(Bundle results) {
        mButton.setAlpha(1f);
        ArrayList<String> words = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // setPackage keeps the broadcast inside this app; if the bundle holds no results, the
        // extra is sent as null.
        sendBroadcast(new Intent("VOICE_ACTION").setPackage(getPackageName())
                .putStringArrayListExtra(SpeechRecognizer.RESULTS_RECOGNITION, words));
    }

    /** The button is dimmed while listening. */
    @Override
    public void onReadyForSpeech(Bundle params) {
        mButton.setAlpha(0.5f);
    }

    @Override
    public void onError(int error) {
        // An error only restores the button and sends no broadcast, so receivers hear nothing for
        // that tap.
        mButton.setAlpha(1f);
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
