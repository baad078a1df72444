/*
 * Keeps one process-wide text-to-speech engine behind synchronized static accessors; the default
 * engine wraps Android's TextToSpeech. initialize() starts the engine asynchronously. Only after
 * the init callback succeeds does status() report 1 and the executor exist, so a voice can be
 * chosen and play() called. play() runs two scheduled stages: it takes audio focus, then after a
 * plugin-supplied delay it speaks the text, rewritten to SSML when the voice supports phonetic
 * markup. stop(), focus loss and the utterance callbacks all end in abandonAudioFocus(), and the
 * shared currentPrompt field is how each stage learns it was cancelled.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import util.AudioFocusHelper;
import hr.zalritro.arthur.common.plugins.Plugins;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ArthurTTS {
	/**
	 * The one shared engine. setTtsInstance replaces it and killEngine clears it; each destroys
	 * the previous engine first.
	 */
	private static TtsEngine mInstance;

	/**
	 * Creates the default engine lazily but does not call initialize(); the caller must, before
	 * status() can become 1.
	 */
	public static synchronized TtsEngine instance(Context context) {
		if (mInstance == null) {
			mInstance = new AndroidTtsEngine(context);
		}
		return mInstance;
	}
	public static synchronized boolean isInitialized() {
		// True only after the init callback reported success: status() is 0 while pending and -1
		// after an error.
		return (mInstance != null && mInstance.status() == 1);
	}
	/**
	 * Destroys and clears the engine so the next instance() call builds a fresh, uninitialized
	 * one.
	 */
	public static synchronized void killEngine(Context context) {
		if (mInstance != null) {
			mInstance.destroy();
			mInstance = null;
		}
	}
	/**
	 * Passing null only destroys the current engine, and the next instance() call then creates a
	 * default engine again.
	 */
	public static synchronized void setTtsInstance(TtsEngine instance) {
		if (mInstance != null) {
			mInstance.destroy();
		}
		mInstance = instance;
	}


	static class AndroidTtsEngine extends UtteranceProgressListener
			implements TtsEngine, AudioManager.OnAudioFocusChangeListener {
		/**
		 * One regex rewrite that toSSML applies with String.replaceAll, in list order; the pattern
		 * may use groups that the replacement refers to as $1.
		 */
		static class SsmlRule {
			final String pattern;
			final String replacement;
			SsmlRule (String pattern, String replacement) {
				this.pattern = pattern;
				this.replacement = replacement;
			}
		}

		private final Context context;

		/**
		 * 0 while init is pending, 1 on success, -1 on error. It is volatile so that status() on
		 * any thread sees the value the init callback wrote.
		 */
		private volatile int initStatus = 0;
		// -1 means no audio focus is currently held
		private int focusResult = -1;
		private TextToSpeech tts;
		private AudioFocusHelper audioFocus;
		private AudioFocusHelper.FocusRequest focusRequest;
		/**
		 * ISO3 to ISO2 code tables, built together once by initCountryCodeMapping and used only
		 * when a voice locale is not already two-letter.
		 */
		private HashMap<String,String> countryCodes;
		private HashMap<String,String> languageCodes;
		/**
		 * The most recently scheduled play() stage. Null means nothing is pending, and the stages
		 * treat null as a cancel; it is read and written only through the synchronized accessors.
		 */
		private ScheduledFuture<?> currentPrompt;
		/**
		 * Static, so every engine instance shares one executor. It is created on a successful init
		 * and shut down in destroy().
		 */
		private static ScheduledExecutorService executor;
		/**
		 * Per-utterance volume from 0 to 1, set by setVolume; for example, 80 percent becomes 0.8.
		 */
		private float volume = 1.0f;
		private int engineFlags;
		private boolean phoneticsEnabled;
		private final ArrayList<SsmlRule> ssmlRules = new ArrayList<>();

		private AndroidTtsEngine(Context context) {
			this.context = context;
		}

		/**
		 * Always clears the prompt, even when no focus is held. The early return on -1 means the
		 * plugin release and the system focus abandon happen once per grant.
		 */
		private void abandonAudioFocus() {
			setCurrentPrompt(null);
			if (focusResult == -1)
				return;
			Plugins.getInstance().release();
			focusResult = -1;
			if (focusRequest != null) {
				audioFocus.abandon(focusRequest);
				focusRequest = null;
			}
		}

		/**
		 * A still-pending stage is cancelled with interruption, and focus is released. A stage
		 * that already finished only has the prompt cleared, and focus is then released by the
		 * onDone, onError or onStop callback.
		 */
		private void cancelPlay() {
			ScheduledFuture<?> prompt = getCurrentPrompt();
			if (prompt == null)
				return;
			if ((!prompt.isCancelled()) && (!prompt.isDone())) {
				Logger.info(this, "TTS: cancelling");
				prompt.cancel(true);
				abandonAudioFocus();
			} else {
				Logger.info(this, "TTS: cancelled = " + prompt.isCancelled());
				setCurrentPrompt(null);
			}
		}

		/**
		 * Resets both flags and then picks a dictionary: the voice feature selects the "lhp"
		 * phoneme alphabet, and three default engine names select "xsampa". Any other voice leaves
		 * phoneticsEnabled false, so toSSML passes text through and the old rules are not applied.
		 */
		private void checkPhonetics(Voice voice) {
			engineFlags = 0;
			phoneticsEnabled = false;

			if (voice.getFeatures().contains("com.parrot.tts:supportsLnhplus")) {
				phoneticsEnabled = true;
				fillLHPToSSMLDictionary();
				engineFlags = 1;
			} else {
				String engine = tts.getDefaultEngine();
				switch (engine) {
					case "com.svox.pico": // FALLTHRU
					case "com.ivona.tts":
					case "com.svox.classic":
						engineFlags = 1;
						phoneticsEnabled = true;
						fillSampaToSSMLDictionary();
				}
			}
		}

		/**
		 * Maps the TextToSpeech language-availability codes to readable text; any other code
		 * yields "Unknown error".
		 */
		private static String describeResult(int rc) {
			switch (rc) {
				case TextToSpeech.LANG_NOT_SUPPORTED: return "Language Not Supported";
				case TextToSpeech.LANG_MISSING_DATA: return "Missing Voice Data";
				case TextToSpeech.LANG_AVAILABLE: return "Language Available";
				case TextToSpeech.LANG_COUNTRY_AVAILABLE: return "Language Country Available";
				case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE: return "Language Country Variant Available";
			}

			return "Unknown error";
		}

		private void fillLHPToSSMLDictionary() {
			ssmlRules.clear();
			// In Java regex \e matches the ESC character (27). The reluctant .*? pairs each start
			// marker with the nearest end marker, so ESC\tn=spell\ABC ESC\tn=normal\ becomes
			// <say-as interpret-as="characters">ABC</say-as>.
			ssmlRules.add(new SsmlRule("\\e\\\\tn=spell\\\\(.*?)\\e\\\\tn=normal\\\\", "<say-as interpret-as=\"characters\">$1</say-as>"));
			ssmlRules.add(new SsmlRule("\\e\\\\tn=address\\\\(.*?)\\e\\\\tn=normal\\\\", "<say-as interpret-as=\"address\">$1</say-as>"));
			// Text between two ESC/+ markers becomes a self-closing phoneme element with that text
			// as its pronunciation.
			ssmlRules.add(new SsmlRule("\\e/\\+(.*?)\\e/\\+", "<phoneme alphabet=\"lhp\" ph=\"$1\"/>"));
			// Runs after the tag rules, and the lookahead leaves existing "&amp;" alone, so it is
			// not escaped twice.
			ssmlRules.add(new SsmlRule("&(?!amp;)","&amp;"));
		}

		/**
		 * Same rules as the LHP dictionary, except that phonemes are tagged with the "xsampa"
		 * alphabet.
		 */
		private void fillSampaToSSMLDictionary() {
			ssmlRules.clear();
			ssmlRules.add(new SsmlRule("\\e\\\\tn=spell\\\\(.*?)\\e\\\\tn=normal\\\\", "<say-as interpret-as=\"characters\">$1</say-as>"));
			ssmlRules.add(new SsmlRule("\\e\\\\tn=address\\\\(.*?)\\e\\\\tn=normal\\\\", "<say-as interpret-as=\"address\">$1</say-as>"));
			ssmlRules.add(new SsmlRule("\\e/\\+(.*?)\\e/\\+", "<phoneme alphabet=\"xsampa\" ph=\"$1\"/>"));
			ssmlRules.add(new SsmlRule("&(?!amp;)","&amp;"));
		}

		/**
		 * "female" is tested before "male" because it contains "male". For example, "en-x-female"
		 * gives F, not M. Matching is case-sensitive, and U means no marker was found.
		 */
		private String genderFromName(String name) {
			if (name.contains("female")) return "F";
			if (name.contains("SMTf"))   return "F";
			if (name.contains("male"))   return "M";
			if (name.contains("SMTm"))   return "M";
			return "U";
		}

		/**
		 * Returns the highest-quality acceptable voice. Among equal qualities the first one seen
		 * wins, and Set iteration order is unspecified. It returns null if the engine is not
		 * ready, has no voice list, or no voice matches.
		 */
		private Voice getBestVoiceForLanguage(String voiceRequirements) {
			TextToSpeech tts = this.tts;
			if (tts == null) {
				Logger.warn(this, "getBestVoiceForLanguage: TTS is not initialized yet");
				return null;
			}
			Set<Voice> voiceSet = tts.getVoices();
			if (voiceSet == null)
				return null;

			Voice bestVoice = null;
			for (Voice voice : voiceSet) {
				if (voiceAcceptable(voice, voiceRequirements)) {
					Logger.debug(this, "Found TTS voice - name: " + voice.getName() + " quality " + voice.getQuality());
					if (bestVoice == null || voice.getQuality() > bestVoice.getQuality()) {
						bestVoice = voice;
					}
				}
			}
			return bestVoice;
		}

		/**
		 * Exact, case-sensitive name match on the first hit; null if absent or the engine is not
		 * ready.
		 */
		private Voice getVoiceByName(String name) {
			TextToSpeech tts = this.tts;
			if (tts == null) {
				Logger.warn(this, "getVoiceByName: TTS is not initialized yet");
				return null;
			}
			Set<Voice> voiceSet = tts.getVoices();
			if (voiceSet == null)
				return null;
			Voice bestVoice = null;
			for (Voice voice : voiceSet) {
				if (voice.getName().equals(name)) {
					bestVoice = voice;
					break;
				}
			}
			return bestVoice;
		}

		private void initCountryCodeMapping() {
			// Checking one map is enough because both maps are always built together here.
			if (countryCodes != null)
				return;
			String Countries[] = Locale.getISOCountries();
			countryCodes = new HashMap<String, String>();
			for (String iso2: Countries) {
				Locale locale = new Locale("", iso2);
				// Keys are ISO3 codes, for example "HRV" maps to "HR" and, in the language table,
				// "hrv" maps to "hr".
				countryCodes.put(locale.getISO3Country().toUpperCase(), locale.getCountry());
			}
			String[] Languages = Locale.getISOLanguages();
			languageCodes = new HashMap<String, String>();
			for (String iso2: Languages) {
				Locale locale = new Locale(iso2, "");
				languageCodes.put(locale.getISO3Language(), locale.getLanguage());
			}
		}

		/**
		 * The engine is not usable when this returns; readiness is signalled only through
		 * initStatus in the callback.
		 */
		private void initializeEngine(Context context) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			audioFocus = AudioFocusHelper.create(audioManager);
			// The callback runs later, so initStatus stays 0 until then. The executor exists
			// only after a successful init, and play() depends on it.
			tts = new TextToSpeech(context, status -> {
				Logger.log("TTS onInit " + status);
				switch (status) {
					case TextToSpeech.ERROR:
						tts = null;
						initStatus = -1;
						break;
					default:
						if (tts != null) {
							tts.setOnUtteranceProgressListener(AndroidTtsEngine.this);
							executor = Executors.newSingleThreadScheduledExecutor();
						}
						initStatus = 1;
						break;
				}
			});
		}

		/**
		 * True when cancel(true) interrupted the executor thread, or when stop() or
		 * abandonAudioFocus() cleared the prompt.
		 */
		private boolean interrupted() {
			return Thread.currentThread().isInterrupted() || (getCurrentPrompt() == null);
		}

		/**
		 * A locale of en and US gives "en-US", or "en_US" when needsUnderscore is set. A locale
		 * with language "eng" and country "USA" goes through the tables and also gives "en-US".
		 */
		private String iso2language(Locale voiceLoc, boolean needsUnderscore) {
			String separator = needsUnderscore ? "_" : "-";
			// Just in case; most voice Locales will be 2-letter already
			if (voiceLoc.getCountry().length() == 2 && voiceLoc.getLanguage().length() == 2) {
				return voiceLoc.getLanguage() + separator + voiceLoc.getCountry().toUpperCase(); // Ex: $lang$-$CC$
			} else {
				initCountryCodeMapping();
				String iso3lang = voiceLoc.getISO3Language();             // iso3 language
				String iso3country = voiceLoc.getISO3Country();           // iso3 Country
				// Try to convert iso3 language to iso2 language. Some iso3 codes don't have a mapping.
				String iso2lang = languageCodes.get(iso3lang);
				if (iso2lang == null || iso2lang.isEmpty())  // Fall back to iso3 if no mapping exists.
					iso2lang = iso3lang;
				// Try to convert iso3 Country to iso2 Country. Some iso3 codes don't have a mapping.
				String iso2country = countryCodes.get(iso3country);
				if (iso2country == null || iso2country.isEmpty()) // Fall back to iso3 if no mapping exists.
					iso2country = iso3country;
				return iso2lang + separator + iso2country;
			}
		}

		/**
		 * script is a BCP 47 tag. When the voice language has three letters, the tag's ISO3 forms
		 * are compared instead. "en" matches any English voice, while "en-GB" rejects an en_US
		 * voice.
		 */
		private boolean localesMatch(String script, Voice voice) {
			Locale scriptLoc = Locale.forLanguageTag(script);
			Locale voiceLoc = voice.getLocale();
			String voCountry = voiceLoc.getCountry();
			String voLang = voiceLoc.getLanguage();
			boolean isIso3code = (voLang.length() == 3);
			boolean result = false;

			String scCountry = isIso3code ? scriptLoc.getISO3Country() : scriptLoc.getCountry();
			String scLang = isIso3code ? scriptLoc.getISO3Language() : scriptLoc.getLanguage();
			boolean langMatch = voLang.equalsIgnoreCase(scLang);

			if (scCountry.length() == 0) {  // Undefined country; ignore it.
				result = langMatch;
			} else {
				result = voCountry.equalsIgnoreCase(scCountry) && langMatch;
			}

			return result;
		}

		/**
		 * The plugin's type is stored as focusResult first, and system focus is requested only
		 * when that type equals AUDIOFOCUS_REQUEST_GRANTED. Any other plugin type is returned
		 * unchanged, and play() then goes on to speak unless that value is -1.
		 */
		private int requestAudioFocus() {
			focusResult = Plugins.getInstance().getType();
			if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
				return focusResult;

			focusRequest = audioFocus.request(this, Plugins.getInstance().getVolume(), AudioManager.STREAM_MUSIC);
			return focusRequest.result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? AudioManager.AUDIOFOCUS_REQUEST_GRANTED: -1;
		}

		private void setupAudio() {
			// Attributes (speech content, navigation-guidance usage) are set only on API 26 and
			// later; earlier versions keep the engine defaults.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				tts.setAudioAttributes(new AudioAttributes.Builder()
					.setLegacyStreamType(Plugins.getInstance().getVolume())
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
					.build()
				);
		}

		private String toSSML(Voice voice, String text) {
			// Text is returned unchanged unless phonetics are enabled and it contains an ESC
			// character.
			if (!phoneticsEnabled || (text.indexOf((char)27) == -1))
				return text;
			// Everything from the first U+FDD2 character onward is dropped before the rules run.
			int idx = text.indexOf((char)0xFDD2);
			if (idx != -1)
				text = text.substring(0, idx);

			for (SsmlRule r : ssmlRules)
				text = text.replaceAll(r.pattern, r.replacement);

			// The result is wrapped in a speak root whose xml:lang uses the hyphen form, for
			// example "en-US".
			String response = String.format(Locale.US, "<speak xml:lang=\"%s\" version=\"1.0\" >%s</speak>", iso2language(voice.getLocale(), false), text);
			Logger.debug(this, response);
			return response;
		}

		private boolean voiceAcceptable(Voice voice, String voiceRequirements) {
			// Offline voices only, of Voice.QUALITY_LOW or better, whose locale matches.
			return !voice.isNetworkConnectionRequired() && voice.getQuality() >= Voice.QUALITY_LOW && localesMatch(voiceRequirements, voice);
		}

		@Override
		public void destroy() {
			// The field is read once into a local so the null check and the shutdown act on the
			// same object. The executor is shut down only when an engine existed, which interrupts
			// any running stage.
			TextToSpeech tts = this.tts;
			if (tts != null) {
				tts.shutdown();
				this.tts = null;
				if (executor != null)
					executor.shutdownNow();
				executor = null;
			}
		}

		synchronized ScheduledFuture<?> getCurrentPrompt() {
			return currentPrompt;
		}

		@Override
		public int getEngineFlags() {
			return engineFlags;
		}

		@Override
		public void initialize() {
			initializeEngine(context);
		}

		@Override
		public boolean initializeVoice(String voiceRequirements, int nameEncoded) {
			Voice voice = getBestVoiceForLanguage(voiceRequirements);
			if (voice == null)
				return false;
			Logger.debug(this, "TTS initializeVoice: " + voice.getName() + " quality " + voice.getQuality());
			checkPhonetics(voice);
			setupAudio();
			tts.setVoice(voice);
			return true;
		}

		@Override
		public boolean initializeVoiceByName(String requestedName) {
			// Expects exactly three comma-separated parts, as in one listVoices entry such as
			// "name,en_US,F". Only the name is used for the lookup.
			String[] parts = requestedName.split(",");
			if (parts.length != 3) {
				Logger.warn(this, "TTS initializeVoiceByName not found " + requestedName);
				return false;
			}
			Logger.debug(this, "TTS initializeVoiceByName: name=" + parts[0] + " lang=" + parts[1] + " gender=" + parts[2]);
			Voice voiceByName = getVoiceByName(parts[0]);
			if (voiceByName == null)
				return false;
			Logger.debug(this, "TTS initializeVoiceByName- voice found, quality= " + voiceByName.getQuality());
			checkPhonetics(voiceByName);
			setupAudio();
			tts.setVoice(voiceByName);
			return true;
		}

		@Override
		public boolean isPlaying() {
			// True while the engine speaks or while a play() stage is still stored.
			return tts.isSpeaking() || (getCurrentPrompt() != null);
		}

		@Override
		public boolean isVoiceSupported(String voiceRequirements, int nameSupported) {
			return getBestVoiceForLanguage(voiceRequirements) != null;
		}

		/**
		 * Returns entries "voiceName,lang_CC,G" joined by ';', with one best voice per language
		 * and gender. Their order is unspecified because a Hashtable is used, and the result is an
		 * empty string when there is no voice list.
		 */
		@Override
		public String listVoices(String voiceRequirements) {
			Set<Voice> voiceSet = tts.getVoices();
			if (voiceSet == null)
				return "";

			Hashtable<String, Voice> voices = new Hashtable<>();
			for (Voice voice : voiceSet) {
				if (voiceAcceptable(voice, voiceRequirements)) {
					Logger.debug(this, "TTS listVoices - name: " + voice.getName() + " quality " + voice.getQuality());
					String languageGender = iso2language(voice.getLocale(), true) + "," + genderFromName(voice.getName());
					// Keep only the best quality voice per language and gender
					Voice known = voices.get(languageGender);
					if (known == null || voice.getQuality() > known.getQuality())
						voices.put(languageGender, voice);
				}
			}

			StringBuilder res = new StringBuilder();
			for (Map.Entry<String, Voice> voice : voices.entrySet()) {
				if (res.length() > 0)
					res.append(';');
				res.append(voice.getValue().getName());
				res.append(",");
				res.append(voice.getKey());
			}
			return res.toString();
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			// Permanent and transient losses both stop speech; other focus changes are ignored.
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_LOSS:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					stop();
					break;
			}
		}

		@Override
		public void onDone(String utteranceId) {
			Logger.info(this, "done");
			// Releases focus and clears the prompt once the utterance finishes.
			abandonAudioFocus();
		}

		@Override
		public void onError(String utteranceId) {
			Logger.info(this, "error");
			// Same cleanup as onDone, so focus is not kept after a failed utterance.
			abandonAudioFocus();
		}

		@Override
		public void onStart(String utteranceId) {
			Logger.info(this, "started");
		}

		@Override
		public void onStop(String utteranceId, boolean interrupted) {
			Logger.info(this, "stop: interrupted = " + interrupted);
			// stop() clears the prompt, so a prompt set here was scheduled by a later play() and
			// keeps its focus.
			if (getCurrentPrompt() == null)
				abandonAudioFocus();
		}

		@Override
		public synchronized void play(String text) {
			// Replaces the current speech rather than queueing behind it.
			if (isPlaying())
				stop();

			// Two stages on the single-thread executor. First focus is requested, then speech
			// starts after the plugin's state value in milliseconds. Each stage rechecks
			// interrupted() because stop() may run in between. The lock makes the first stage's
			// check wait until its future is stored.
			setCurrentPrompt(executor.schedule(() -> {
				// -1 means the system refused focus, so nothing is spoken.
				if (requestAudioFocus() == -1) {
					return;
				}
				if (interrupted())
					return;

				// The plugin's state value is used as the delay, in milliseconds, before speaking.
				int state = Plugins.getInstance().getState();

				setCurrentPrompt(executor.schedule(() -> {
					if (interrupted())
						return;
					Bundle params = new Bundle();
					params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
					String ssml = toSSML(tts.getVoice(), text);
					// QUEUE_ADD is used with a fixed utterance id; the callbacks ignore the id.
					tts.speak(ssml, TextToSpeech.QUEUE_ADD, params, "Arthur");
					Logger.debug(this, "TTS: " + ssml);
				}, state, TimeUnit.MILLISECONDS));
			}, 0, TimeUnit.MILLISECONDS));
		}

		/**
		 * Synchronized with play(), so a stage storing its follow-up waits until play() has stored
		 * the first future.
		 */
		synchronized void setCurrentPrompt(ScheduledFuture<?> prompt) {
			currentPrompt = prompt;
		}

		@Override
		public void setVolume(int percent) {
			// Integer percent is divided as a float, so 50 gives 0.5; the value is not clamped.
			volume = percent / 100.0f;
		}

		@Override
		public int status() {
			return initStatus;
		}

		@Override
		public void stop() {
			// Halts the engine first, then cancels any pending stage; the engine must already
			// exist.
			tts.stop();
			cancelPlay();
		}
	}

}
