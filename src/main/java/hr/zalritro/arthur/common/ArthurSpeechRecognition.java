/*
 * Wraps Android's SpeechRecognizer so that callers start one recognition at a time and poll its
 * progress and text as plain integers and strings. initialize asks for the microphone permission
 * and then sends an ordered broadcast to the chosen recognizer to learn which languages it
 * supports, recording the outcome in the init status. start maps a requested locale onto that
 * language list, builds a free-form recognize intent and begins listening. The listener callbacks
 * then move the task status through IDLE, RECORDING, PROCESSING and DONE or ERROR, and store the
 * top hypothesis for result(). The base listener's flags are cleared by reset and armed on
 * readiness, and they decide which speech callbacks reach the subclass hooks.
 */
package hr.zalritro.arthur.common;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import hr.zalritro.arthur.common.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

public class ArthurSpeechRecognition {
    private final Context mContext;
    private SpeechRecognizer mSpeechRecognizer;
    /**
     * Polled through status(); written by start() and by the listener callbacks, which arrive
     * asynchronously.
     */
    private VoiceRecognitionTaskStatus mStatus;
    /**
     * Holds the highest-ranked hypothesis; it is null before the first session and is set to ""
     * when speech begins.
     */
    private String mResult;
    private VoiceRecognitionInitStatus mInitStatus = VoiceRecognitionInitStatus.UNDETERMINED;
    /**
     * Stays null until a LanguageDetailsReceiver is created; while it is null, matchLanguage
     * passes the requested locale through unchanged.
     */
    private ArrayList<String> mLocales;

    /**
     * The onReadyForSpeech and onError overrides call super, so the base class flags are armed and
     * checked before this class's own status logic runs.
     */
    private final BaseRecognitionListener mListener = new BaseRecognitionListener() {
        @Override
        public void onPartialResults(Bundle partialResults) {
            Logger.debug(ArthurSpeechRecognition.this, "onPartialResults");
            ArrayList<String> alResults = partialResults
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Only the first entry is kept; a missing or empty list leaves the previous partial
            // text in place.
            if (alResults != null && alResults.size() != 0) {
                mResult = alResults.get(0);
                Logger.debug(ArthurSpeechRecognition.this, "partial result: " + mResult);
            }
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            super.onReadyForSpeech(params);
            Logger.debug(ArthurSpeechRecognition.this, "onReadyForSpeech");
            mStatus = VoiceRecognitionTaskStatus.IDLE;
        }

        @Override
        public void onBeginning() {
            Logger.debug(ArthurSpeechRecognition.this, "onBeginningOfSpeech");
            mStatus = VoiceRecognitionTaskStatus.RECORDING;

            // Cleared so that result() returns "" rather than the previous session's text until a
            // partial result arrives.
            mResult = "";
        }

        @Override
        public void onResults(Bundle results) {
            Logger.debug(ArthurSpeechRecognition.this, "onResults");

            ArrayList<String> alResults = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if ((alResults != null) && (alResults.size() != 0)) {
                mResult = alResults.get(0);
                // Clearing doError means any later onError no longer reaches onFailed, so a
                // finished session is not cancelled or marked ERROR afterwards.
                doError = false;
            }

            // DONE is set even when the list is empty; result() then still holds the last partial
            // text or "".
            mStatus = VoiceRecognitionTaskStatus.DONE;
        }

        @Override
        public void onError(int error) {
            super.onError(error);
            Logger.error(ArthurSpeechRecognition.this, "onError: " + ArthurSpeechRecognition.diagnoseErrorCode(error) + " | mStatus = " + mStatus);
            // Covers errors that the base class does not forward. For example, an error after
            // start() but before onReadyForSpeech finds doError cleared by reset() and mStatus set
            // to IDLE by start(), so only this line marks the task ERROR.
            if (mStatus == VoiceRecognitionTaskStatus.IDLE)
                mStatus = VoiceRecognitionTaskStatus.ERROR;
        }

        @Override
        public void onEnd() {
            Logger.debug(ArthurSpeechRecognition.this, "onEndOfRecognition");
            // PROCESSING lasts until onResults or an error; because the base class never clears
            // doEndOfSpeech, this runs on every onEndOfSpeech in a session.
            mStatus = VoiceRecognitionTaskStatus.PROCESSING;
        }

        @Override
        public void onFailed(int error) {
            Logger.error(ArthurSpeechRecognition.this, "onRecognitionError: " + diagnoseErrorCode(error));
            // Cancels the session so that no further callbacks from it change the state.
            mSpeechRecognizer.cancel();
            mStatus = VoiceRecognitionTaskStatus.ERROR;
        }
    };

    public ArthurSpeechRecognition(Context context) {
        mContext = context;
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        mStatus = VoiceRecognitionTaskStatus.IDLE;
        // One listener instance is registered once and reused across every start() call; reset()
        // is what separates the sessions.
        mSpeechRecognizer.setRecognitionListener(mListener);
    }

    /**
     * Turns SpeechRecognizer error constants into log text; any code not listed gets the generic
     * message.
     */
    private static String diagnoseErrorCode(int errorCode) {
        String errorMessage;
        switch (errorCode) {
            case SpeechRecognizer.ERROR_AUDIO:
                errorMessage = "Audio recording error";
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                errorMessage = "Client side error";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                errorMessage = "Insufficient permissions";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                errorMessage = "Network error";
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                errorMessage = "Network timeout";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                errorMessage = "No match";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                errorMessage = "RecognitionService busy";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                errorMessage = "error from server";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                errorMessage = "No speech input";
                break;
            default:
                errorMessage = "Didn't understand, please try again.";
                break;
        }
        return errorMessage;
    }

    class LanguageDetailsReceiver extends BroadcastReceiver {
        public LanguageDetailsReceiver() {
            // Replaces any earlier list with an empty one. If the broadcast then supplies no
            // languages, matchLanguage finds no match and start() falls back to en-US.
            mLocales = new ArrayList<>();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Passing true creates an empty bundle when there are no result extras, so the
            // containsKey checks below never see null.
            Bundle results = getResultExtras(true);

            if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
                String pref = results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
                Logger.debug(ArthurSpeechRecognition.this, "language preference: " + pref);
            }
            if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
                // The stored list can be null if the key maps to null; the log line then reports
                // 0.
                mLocales = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                Logger.debug(ArthurSpeechRecognition.this, "number of languages: " + (mLocales == null ? 0 : mLocales.size()));
            }

            // GRANTED is set whenever the broadcast completes, even if neither key was present.
            mInitStatus = VoiceRecognitionInitStatus.GRANTED;
        }
    }

    /**
     * The answer arrives asynchronously in the final receiver, so the init status stays
     * UNDETERMINED until onReceive runs.
     */
    private void getLanguageDetails() {

        Intent voiceDetailsIntent = getVoiceDetailsIntent();
        if (voiceDetailsIntent == null) {
            Logger.error(this, "There is no activity to recognize speech!");
            mInitStatus = VoiceRecognitionInitStatus.LIMITED;
            return;
        }

        BroadcastReceiver receiver = new LanguageDetailsReceiver();
        mContext.sendOrderedBroadcast(voiceDetailsIntent, null,
                receiver, null,
                Activity.RESULT_OK, null, null);
    }

    /**
     * Requests the free-form language model and partial results; the latter is what makes
     * onPartialResults fire.
     */
    private static Intent getRecognizeIntent(String locale) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, AppClass.getInstance().getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        return intent;
    }

    /**
     * True when at least one activity handles ACTION_RECOGNIZE_SPEECH.
     */
    public static boolean isSpeechAvailable(Context context) {
        PackageManager pacMan = context.getPackageManager();
        Intent sttIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        List<ResolveInfo> resInf = pacMan.queryIntentActivities(sttIntent, 0);
        return (resInf != null && resInf.size() > 0);
    }

    private Intent getVoiceDetailsIntent() {
        Intent detailsIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

        String serviceComponent = null;
        String servicePackage = null;

        // Returning null makes getLanguageDetails report LIMITED.
        if (list.size() == 0) {
            return null;
        }
        // The first recognizer is taken, unless the Google search app is also installed
        for (ResolveInfo ri : list) {
            String pn = ri.activityInfo.packageName;

            // The first entry always sets servicePackage; the branch below handles the rest.
            if (servicePackage != null) {
                if (pn.equals("com.google.android.googlequicksearchbox")) {
                    Bundle metaData = ri.activityInfo.metaData;
                    if (metaData != null) {
                        // The "android.speech.DETAILS" meta-data names the class that answers the
                        // language-details broadcast.
                        serviceComponent = metaData.getString("android.speech.DETAILS");
                    }
                    servicePackage = pn;
                }
            } else {
                servicePackage = pn;
                Bundle metaData = ri.activityInfo.metaData;
                if (metaData != null) {
                    serviceComponent = metaData.getString("android.speech.DETAILS");
                }
            }
        }

        detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        // With both names known, the broadcast goes to that exact component; otherwise it is
        // limited to the package only.
        if (servicePackage != null && serviceComponent != null) {
            detailsIntent.setComponent(new ComponentName(servicePackage, serviceComponent));
        } else {
            detailsIntent.setPackage(servicePackage);
        }

        return detailsIntent;
    }

    /**
     * Returns the supported tag that matches the locale exactly, or else the last tag where one
     * string contains the other, or null if none matches.
     */
    private String matchLanguage(String locale) {
        if (mLocales == null) {
            return locale;
        }

        // Hyphenates the input so that "en_US" can match a tag written as "en-US".
        locale = locale.replace('_', '-');

        String closest = null;

        // For example, "en" against ["en-GB", "en-US"] matches both by containment and returns
        // "en-US"; "hr-HR" against the same list returns null.
        for (String language : mLocales) {
            if (locale.equals(language)) {
                Logger.debug(this, "language supported: " + locale);
                closest = language;
                break;
            }
            if (locale.contains(language) || language.contains(locale)) {
                Logger.debug(this, locale + " similar to  " + language);
                closest = language;
            }
        }

        return closest;
    }

    public int initStatus() {
        return mInitStatus.id;
    }

    /**
     * Resets the state first, so a repeated call reports UNDETERMINED until the permission result
     * and the broadcast come back.
     */
    public void initialize() {
        mInitStatus = VoiceRecognitionInitStatus.UNDETERMINED;
        String[] permission = {Manifest.permission.RECORD_AUDIO};
        PermissionUtils.requestPermissions(mContext, permission, (permissions, grantResults) -> {
            // Only one permission is requested, so the first grant result decides the outcome.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLanguageDetails();
            } else {
                mInitStatus = VoiceRecognitionInitStatus.DENIED;
            }
        });
    }

    /**
     * Supported languages joined with ";", or "" before any list exists.
     */
    public String locales() {
        return mLocales == null ? "" : TextUtils.join(";", mLocales);
    }

    public String result() {
        return mResult;
    }

    public void start(String language) {
        String closestLocale = matchLanguage(language);
        // A null match leads to recognition in en-US rather than failing.
        if (closestLocale == null) {
            closestLocale = "en-US";
            Logger.error(this, "Locale " + language + " not found, falling back to " + closestLocale);
        }

        mStatus = VoiceRecognitionTaskStatus.IDLE;
        Intent intent = ArthurSpeechRecognition.getRecognizeIntent(closestLocale);
        // Clears the flags left by the previous session; onReadyForSpeech arms them again.
        mListener.reset();
        mSpeechRecognizer.startListening(intent);
    }

    public int status() {
        return mStatus.id;
    }

    /**
     * Stops recording but lets the recognizer deliver onEndOfSpeech and results as usual.
     */
    public void stop() {
        mSpeechRecognizer.stopListening();
    }

    /**
     * Uses the three flags to pass each recognizer callback to the abstract hooks only when the
     * current session allows it.
     */
    abstract static class BaseRecognitionListener implements RecognitionListener {
        protected boolean doBeginningOfSpeech;
        protected boolean doError;
        protected boolean doEndOfSpeech;

        public abstract void onBeginning();
        public abstract void onEnd();
        public abstract void onFailed(int error);

        /**
         * Called before each startListening so that callbacks arriving before readiness do not
         * reach the hooks.
         */
        public void reset() {
            doError = false;
            doEndOfSpeech = false;
            doBeginningOfSpeech = false;
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            // Arms all three flags once the recognizer is ready; until then, errors and speech
            // events are ignored here.
            doError = true;
            doBeginningOfSpeech = true;
            doEndOfSpeech = true;
        }

        @Override
        public void onBeginningOfSpeech() {
            Logger.debug(this, "onBeginningOfSpeech: doEndOfSpeech: " + doEndOfSpeech);
            Logger.debug(this, "onBeginningOfSpeech: doError: " + doError);
            Logger.debug(this, "onBeginningOfSpeech: doBeginningOfSpeech: " + doBeginningOfSpeech);
            if (doBeginningOfSpeech) {
                // Disarmed at once, so onBeginning runs at most once per session even if speech
                // begins again.
                doBeginningOfSpeech = false;
                onBeginning();
            }
        }

        @Override
        public void onEndOfSpeech() {
            Logger.debug(this, "onEndOfSpeech: doEndOfSpeech: " + doEndOfSpeech);
            Logger.debug(this, "onEndOfSpeech: doError: " + doError);
            Logger.debug(this, "onEndOfSpeech: doBeginningOfSpeech: " + doBeginningOfSpeech);
            if (doEndOfSpeech) {
                onEnd();
            }
        }

        @Override
        public void onError(int error) {
            Logger.warning(this, "onError: doEndOfSpeech: " + doEndOfSpeech);
            Logger.warning(this, "onError: doError: " + doError);
            Logger.warning(this, "onError: doBeginningOfSpeech: " + doBeginningOfSpeech);
            if (doError) {
                onFailed(error);
            }
        }

        /**
         * Callbacks with no effect on status or result.
         */
        @Override public void onRmsChanged(float rmsdB) { }
        @Override public void onBufferReceived(byte[] buffer) { }
        @Override public void onEvent(int eventType, Bundle params) { }
    }


    /**
     * Callers see only these ids through status(), so changing a number changes what they receive.
     */
    public enum VoiceRecognitionTaskStatus {
        IDLE(0),
        RECORDING(1),
        PROCESSING(2),
        DONE(3),
        ERROR(4);

        public final int id;

        VoiceRecognitionTaskStatus(int id) {
            this.id = id;
        }
    }

    /**
     * Exposed only as ids through initStatus(); initialize, getLanguageDetails and the receiver
     * choose among DENIED, UNDETERMINED, LIMITED and GRANTED.
     */
    public enum VoiceRecognitionInitStatus {
        UNAVAILABLE(0),
        DENIED(1),
        UNDETERMINED(2),
        LIMITED(3),
        GRANTED(4);

        public final int id;

        VoiceRecognitionInitStatus(int id) {
            this.id = id;
        }
    }

}
