/*
 * Wraps a TextToSpeech engine and sets its locale from the default preferences once the engine
 * finishes initialising. The ok flag records whether construction succeeded and guards speak and
 * shutdown. The get methods pass on engine constants used for voice-data check and install
 * intents.
 */
package ru.calnevia.dreamdiary.activities;

import android.content.Context;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

public class TTSWrapper {

    private TextToSpeech tts;

    private boolean ok;
    
    public TTSWrapper(final Context context, final Context appContext) {
	ok = true;
	try {
	    tts = new TextToSpeech(context, new OnInitListener() {
		@Override
		public void onInit(int status) {
		    // onInit runs asynchronously after construction; a value such as "en_US" splits into
		    // language "en" and country "US", and a value without "_" becomes a language-only
		    // locale.
		    String localeString = PreferenceManager.getDefaultSharedPreferences(appContext).
		    getString("tts_language", "en_US");
		    String[] parts = localeString.split("_");
		    Locale loc = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(localeString);
		    // Any availability result except missing data, including not-supported, leads to
		    // setLanguage.
		    if (TextToSpeech.LANG_MISSING_DATA != tts.isLanguageAvailable(loc))
		    {
			tts.setLanguage(loc);
		    } else {
			Toast.makeText(context, "Sorry, but your language data is missing", Toast.LENGTH_LONG).show();
		    }			
		}
	    });
	} catch (Throwable t) {
	    Log.d("TTSWrapper", "TTS not supported");
	    ok = false;
	}
    }

    public void shutdown() {
	if (ok) {
	    tts.shutdown();
	}
    }

    public boolean isOk() {
	return ok;
    }

    public void speak(String string){
	// ok reflects only construction, not whether initialisation or language setup succeeded.
	if (ok){
	    tts.speak(string, TextToSpeech.QUEUE_FLUSH, null);
	}
    }

    public int getCheckVoiceDataPass(){
	return TextToSpeech.Engine.CHECK_VOICE_DATA_PASS;
    }

    public String getInstallVoiceData(){
	return TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA;
    }

    public String getCheckTtsData(){
	return TextToSpeech.Engine.ACTION_CHECK_TTS_DATA;
    }
}
