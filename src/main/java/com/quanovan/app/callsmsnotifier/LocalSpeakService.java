/*
 * Turns a start intent into a spoken announcement. It reads the tab kind and voice preferences,
 * resolves the phone number to a contact name or grouped digits, builds the sentence, and speaks
 * it through the application-wide TextToSpeech engine. If the engine is not ready yet, a handler
 * polls every 500 ms until it is. For calls, the utterance listener queues the same text again
 * after each finish until StopSpeak sets mStop, which onDestroy does. SMS and test announcements
 * stop the service after one utterance.
 */
package com.quanovan.app.callsmsnotifier;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;

public class LocalSpeakService extends Service {

    private TTSHandler mTTSHandler;
    /**
     * Written by speakToUser and StopSpeak and read in the utterance listener's callback, hence
     * volatile. It starts true so nothing repeats before the first speak.
     */
    private volatile boolean mStop = true;

    private int mWhichTab = ConstantUtil.ACTIVE_TAB_CALL;
    private String mStringToSpeak = null;

    private String mStringBeforeCallerName = "";
    private String mStringAfterCallerName = "Calling";
    private boolean mCallSpeakRepeat = true;

    private String mStringBeforeSMSSenderName = "SMS from";
    private String mStringAfterSMSSenderName = "";
    private boolean mReadSMSContent = true;
    private String mSMSContent = "";

    private float mSpeechRate = 1.0f;
    private float mSpeechPitch = 1.0f;

    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();

        mTTSHandler = new TTSHandler();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // A START_STICKY restart can deliver a null intent, which carries no number to announce,
        // so the service stops instead.
        if(startIntent == null) {
            stopSelf();
        }
        else {
            handleData(startIntent);
        }

        return START_STICKY;
    }

    private void handleData(Intent startIntent) {

        // A missing tab extra falls back to the call tab.
        mWhichTab = startIntent.getIntExtra(ConstantUtil.INTENT_EXTRA_ACTIVE_TAB_FLAG, ConstantUtil.ACTIVE_TAB_CALL);

        loadSharedPrefData(mWhichTab);

        if (mWhichTab == ConstantUtil.ACTIVE_TAB_CALL) {
            String phoneNum = startIntent.getStringExtra(ConstantUtil.INTENT_EXTRA_PHONE_NUM_FLAG);
            String contactName = getContactName(this, phoneNum);
            // A null name means the lookup produced nothing speakable, so the service ends without
            // speaking.
            if(contactName == null) {
                stopSelf();
                return;
            }

            // With the default prefs, a contact named Alex gives " Alex Calling", where the
            // leading space comes from the empty prefix.
            mStringToSpeak = mStringBeforeCallerName + " " + contactName + " " + mStringAfterCallerName;
        }
        else if(mWhichTab == ConstantUtil.ACTIVE_TAB_SMS) {

            String phoneNum = startIntent.getStringExtra(ConstantUtil.INTENT_EXTRA_PHONE_NUM_FLAG);
            String contactName = getContactName(this, phoneNum);
            if(contactName == null) {
                stopSelf();
                return;
            }

            mStringToSpeak = mStringBeforeSMSSenderName + " " + contactName + " " + mStringAfterSMSSenderName;
            if(mReadSMSContent) {
                mSMSContent = startIntent.getStringExtra(ConstantUtil.INTENT_EXTRA_SMS_BODY_FLAG);
                // The body goes on a new line with a period added, so with the defaults the result
                // is "SMS from Alex " followed by a newline and "See you.".
                mStringToSpeak += "\n" + mSMSContent + ".";
            }

        }
        else { //ACTIVE_TAB_TEST
            mStringToSpeak = "voice testing";
        }

        // The engine lives in NotifierApplication and may still be initializing when the intent
        // arrives. In that case the text waits in mStringToSpeak for TTSHandler to pick it up.
        if(((NotifierApplication)getApplication()).isTTSInitialized()) {
            speakToUser(mStringToSpeak);
        }
        else {
            mTTSHandler.sendEmptyMessageDelayed(0, 500);
        }
    }

    private void loadSharedPrefData(int whichTab) {

        int speedPosition = SharedPref.getIntValueFromSharedPref(getApplicationContext(), 1,
                SharedPref.SETTINGS_VOICE_SPEED_SHARED_PREF_KEY);
        mSpeechRate = getVoiceSpeedPitch(speedPosition);

        int pitchPosition = SharedPref.getIntValueFromSharedPref(getApplicationContext(), 1,
                SharedPref.SETTINGS_VOICE_PITCH_SHARED_PREF_KEY);
        mSpeechPitch = getVoiceSpeedPitch(pitchPosition);

        // Branches on the field that handleData set just before this call, so only the current
        // tab's strings are reloaded, while rate and pitch are reloaded every time.
        if(mWhichTab == ConstantUtil.ACTIVE_TAB_CALL) {

            mStringBeforeCallerName = SharedPref.getStringValueFromSharedPref(getApplicationContext(), "",
                    SharedPref.CALL_TEXT_BEFORE_CALLER_NAME_SHARED_PREF_KEY);

            mStringAfterCallerName = SharedPref.getStringValueFromSharedPref(getApplicationContext(), "Calling",
                    SharedPref.CALL_TEXT_AFTER_CALLER_NAME_SHARED_PREF_KEY);

            mCallSpeakRepeat = SharedPref.getBooleanValueFromSharedPref(getApplicationContext(), true,
                    SharedPref.CALL_REPEAT_CALLER_NAME_SHARED_PREF_KEY);
        }
        else if(mWhichTab == ConstantUtil.ACTIVE_TAB_SMS) {

            mStringBeforeSMSSenderName = SharedPref.getStringValueFromSharedPref(getApplicationContext(), "SMS from",
                    SharedPref.SMS_TEXT_BEFORE_CALLER_NAME_SHARED_PREF_KEY);

            mStringAfterSMSSenderName = SharedPref.getStringValueFromSharedPref(getApplicationContext(), "",
                    SharedPref.SMS_TEXT_AFTER_CALLER_NAME_SHARED_PREF_KEY);

            mReadSMSContent = SharedPref.getBooleanValueFromSharedPref(getApplicationContext(), true,
                    SharedPref.SMS_READ_MESSAGE_CONTENT_SHARED_PREF_KEY);
        }

    }

    /**
     * Maps the stored setting position to a multiplier: 0 gives 0.5, 2 gives 2.0, and 1 or any
     * other value gives the normal 1.0.
     */
    private float getVoiceSpeedPitch(int position) {
        float value = 1.0f;

        switch (position) {
            case 0:
                value = 0.5f;
                break;
            case 2:
                value = 2.0f;
                break;
            default:
                break;
        }

        return value;
    }

    @Override
    public void onDestroy() {

        // Sets mStop and detaches the listener first, so the repeat path in onDone cannot queue
        // another utterance after stop() clears the queue.
        StopSpeak();

        TextToSpeech mTts = ((NotifierApplication)getApplication()).getTTS();

        if(mTts != null) {
            mTts.stop();
        }
        // Drops any pending readiness poll so the handler does not speak after the service is
        // gone.
        mTTSHandler.removeMessages(0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        LocalSpeakService getService() {
            // Return this instance of LocalService so clients can call public methods
            return LocalSpeakService.this;
        }
    }

    private UtteranceProgressListener mUtteranceProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            // Only call announcements repeat; the other kinds end the service after their single
            // utterance.
            if(mWhichTab == ConstantUtil.ACTIVE_TAB_SMS || mWhichTab == ConstantUtil.ACTIVE_TAB_TEST) {
                stopSelf();
                return;
            }

            // repeat the caller announcement until speaking is stopped
            if(!mStop && mCallSpeakRepeat){

                try {
                    // Pauses 500 ms between repetitions, blocking whichever thread delivered
                    // onDone.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                HashMap<String, String> params = new HashMap<String, String>();
                // speakToUser uses the text itself as the utterance ID, so passing utteranceId
                // back as the text replays the same sentence.
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);

                TextToSpeech mTts = ((NotifierApplication)getApplication()).getTTS();
                // StopSpeak may have run during the pause; it holds the same lock.
                synchronized (LocalSpeakService.this) {
                    if(mTts != null && !mStop) {
                        mTts.setOnUtteranceProgressListener(mUtteranceProgressListener);
                        // QUEUE_ADD appends after anything already queued, unlike the QUEUE_FLUSH
                        // used for the first utterance.
                        mTts.speak(utteranceId, TextToSpeech.QUEUE_ADD, params);
                    }
                }

            }
        }

        @Override
        public void onError(String utteranceId) {

        }
    };


    private class TTSHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Clears duplicate polls so at most one readiness check is pending at a time.
            mTTSHandler.removeMessages(0);

            if(((NotifierApplication)getApplication()).isTTSInitialized()) {
                speakToUser(mStringToSpeak);
            }
            else {
                mTTSHandler.sendEmptyMessageDelayed(0, 500);
            }
        }
    }

    //get contact name from contacts
    private String getContactName(Context context, String phoneNumber) {

        // Starts empty rather than null, so a null cursor yields an empty name, which handleData
        // still speaks with its prefix and suffix.
        String contact_name="";
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor cursor = null;

        try{

            // Uri.encode escapes characters such as + so that the number fits as one path segment
            // of the filter URI.
            Uri contact_uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            cursor =	context.getContentResolver().query(contact_uri, projection, null, null, null);

            if (cursor != null) {
                if(cursor.moveToFirst()) {
                    contact_name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                }

                // With no matching contact, the number is split into groups of five for speaking;
                // for example, 5551234567 becomes "55512 34567 " and 1234567 becomes "12345 67 ".
                if(contact_name == null || contact_name.length() == 0) {//caller id, spoken in groups of 5 digits
                    for(int i=0;i<phoneNumber.length(); i+=5) {
                        int subEndIndex = i + 5;
                        if(subEndIndex >= phoneNumber.length())
                            subEndIndex = phoneNumber.length();

                        contact_name += phoneNumber.substring(i, subEndIndex);
                        contact_name += " ";
                    }
                }
            }

        }catch(Exception e) {
        }finally {
            // Closing in finally releases the cursor even when the lookup or the digit grouping
            // throws, since the catch swallows every exception.
            if(cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        return contact_name;
    }

    //speak to user
    public void speakToUser(String text){

        TextToSpeech mTts = ((NotifierApplication)getApplication()).getTTS();

        // Does nothing while the shared engine is unavailable; clearing mStop here is what enables
        // repetition in onDone.
        if(text != null && mTts != null) {
            mStop = false;

            mTts.setPitch(mSpeechPitch);
            mTts.setSpeechRate(mSpeechRate);

            mTts.setOnUtteranceProgressListener(mUtteranceProgressListener);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, text);
            // QUEUE_FLUSH discards whatever was still queued, so a new announcement cuts off any
            // earlier one.
            mTts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
        }
    }

    //stop voice func
    public synchronized void StopSpeak(){
        // Synchronized with the block in onDone, so once this returns, a repetition that was
        // waiting on the lock sees mStop and cannot start.
        mStop = true;

        TextToSpeech mTts = ((NotifierApplication)getApplication()).getTTS();

        if (mTts != null) {
            mTts.setOnUtteranceProgressListener(null);
        }
    }
}
