/*
 * Creates one process-wide TextToSpeech engine when the application starts and records, in a
 * static flag, whether it came up with the device default language supported. Other code fetches
 * the engine with getTTS and checks isTTSInitialized before speaking.
 */
package com.quanovan.app.callsmsnotifier;

import android.app.Application;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class NotifierApplication extends Application implements TextToSpeech.OnInitListener {
	
	private TextToSpeech mTts;
	
	/**
	 * Static, so onCreate resets it before the new engine reports back.
	 */
	private static boolean mIsTTSInitialized = false;
	
	public TextToSpeech getTTS() {
		return mTts;
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			 
            int result = mTts.setLanguage(Locale.getDefault());
            
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            }
            else {
            	mIsTTSInitialized = true;
            }
        }
	}
	   
	@Override
	public void onCreate() {
		super.onCreate();
		mIsTTSInitialized = false;
		mTts = new TextToSpeech(this, this);
	}
	
	public boolean isTTSInitialized() {
		return mIsTTSInitialized;
	}
}
