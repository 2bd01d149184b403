/*
 * Hosts a three-tab screen for calls, SMS and settings whose widgets read their starting values
 * from SharedPref and write every change straight back, so any component reading the same keys
 * sees new settings without a separate save step. The TabHost asks createTabContent for each tab's
 * view. The call and SMS tabs share loadLayoutView, which only swaps preference keys and defaults.
 * The settings tab builds two spinners and a TextToSpeech engine used for a test phrase. onCreate
 * also loads a banner and an interstitial ad and requests runtime permissions not yet granted, and
 * the options menu offers a permissions entry while any is still missing.
 */
package com.quanovan.app.callsmsnotifier;

import android.Manifest;
import android.app.ActionBar;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends TabActivity implements TabHost.TabContentFactory, TextToSpeech.OnInitListener {

    protected static final String TAG = "callsmsnotifier";
    /**
     * Labels for both spinners; the selected position (0, 1 or 2) is what gets stored, and
     * getVoiceSpeedPitch later maps it to a multiplier.
     */
    private static final String[] mStrings = { "Slow", "Normal", "Fast" };
    private AdView mAdViewBottom;
    private AdRequest mAdRequest;
    private InterstitialAd mInterstitialAd;

    public static final int MULTIPLE_PERMISSIONS = 1;
    private static final String MY_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    /**
     * Checked in two places: checkPermissions requests the missing ones at startup, and
     * onPrepareOptionsMenu shows the permission item while any is still denied.
     */
    private String[] mPermissions = new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECEIVE_SMS
    };

    /**
     * Created only when the settings tab content is built, so until then speakToUser does nothing.
     */
    private TextToSpeech mTts = null;

    /**
     * Shared by both spinners; the tag set in createTabContent picks the key, so any spinner not
     * tagged as the speech-rate one saves to the pitch key. The stored value is the list position,
     * not the rate itself.
     */
    private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i,
                                   long l) {
            if(adapterView.getTag().toString().equalsIgnoreCase("speechratespinner")) {
                SharedPref.saveIntValueInSharedPref(getApplicationContext(), i, SharedPref.SETTINGS_VOICE_SPEED_SHARED_PREF_KEY);
            }
            else {
                SharedPref.saveIntValueInSharedPref(getApplicationContext(), i, SharedPref.SETTINGS_VOICE_PITCH_SHARED_PREF_KEY);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_main);

        // Every tab uses this activity as its content factory, so the tags tab1, tab2 and tab3
        // must match the names createTabContent compares.
        TabHost tabHost = getTabHost();

        // Call tab
        TabSpec callSpec = tabHost.newTabSpec("tab1");
        callSpec.setIndicator("Call");
        callSpec.setContent(this);
        tabHost.addTab(callSpec);

        // Sms tab
        TabSpec smsSpec = tabHost.newTabSpec("tab2");
        smsSpec.setIndicator("SMS", getResources().getDrawable(R.drawable.ic_launcher));
        smsSpec.setContent(this);
        tabHost.addTab(smsSpec);

        // Setting tab
        TabSpec settingsSpec = tabHost.newTabSpec("tab3");
        settingsSpec.setIndicator("Settings");
        settingsSpec.setContent(this);
        tabHost.addTab(settingsSpec);

        // Must follow setContentView because loadAd looks up the banner view in the inflated
        // layout.
        loadAd();

        // Any permission still denied after this prompt is offered again through the options menu
        // item.
        checkPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the activity lifecycle to the banner; the null check covers the case where
        // loadAd has not assigned it.
        if(mAdViewBottom != null) {
            mAdViewBottom.pause();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if(mAdViewBottom != null) {
            mAdViewBottom.resume();
        }
    }


    @Override
    public View createTabContent(String tabName) {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView sv = null;
        if(tabName.equalsIgnoreCase("tab1")) {
            sv = (ScrollView)li.inflate(R.layout.calltablayout, null);
            loadLayoutView(sv, true);
        }
        else if(tabName.equalsIgnoreCase("tab2")) {
            sv = (ScrollView)li.inflate(R.layout.smstablayout, null);
            loadLayoutView(sv, false);
        }
        else {
            mTts = new TextToSpeech(this, this);
            sv = (ScrollView)li.inflate(R.layout.settingstablayout, null);

            Spinner s1 = sv.findViewById(R.id.speechratespinner);
            s1.setTag("speechratespinner");
            ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, mStrings);
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            s1.setAdapter(adapter1);
            s1.setOnItemSelectedListener(mOnItemSelectedListener);
            // Position 1 (Normal) is the default when nothing is stored. The listener is attached
            // before the selection is restored, so the selection callback may write the restored
            // position back; that rewrite stores the same value.
            s1.setSelection(SharedPref.getIntValueFromSharedPref(getApplicationContext(), 1, SharedPref.SETTINGS_VOICE_SPEED_SHARED_PREF_KEY), true);

            Spinner s2 = sv.findViewById(R.id.speechpicthspinner);
            s2.setTag("speechpicthspinner");
            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, mStrings);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            s2.setAdapter(adapter2);
            s2.setOnItemSelectedListener(mOnItemSelectedListener);
            s2.setSelection(SharedPref.getIntValueFromSharedPref(getApplicationContext(), 1, SharedPref.SETTINGS_VOICE_PITCH_SHARED_PREF_KEY), true);

            Button testButton = sv.findViewById(R.id.testspeak);
            testButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    speakToUser("Voice Testing");
                }
            });
        }
        return sv;
    }

    /**
     * Both tab layouts must contain the same four view ids; isCallViewLayout only chooses keys and
     * defaults. Example: on the SMS tab the before-text defaults to "SMS from" and the after-text
     * to empty, while the call tab has an empty before-text and "Calling" after. The checkbox maps
     * to the repeat-caller-name key on the call tab but to the read-message-content key on the SMS
     * tab.
     */
    private void loadLayoutView(ScrollView sv, final boolean isCallViewLayout) {
        ToggleButton tb = sv.findViewById(R.id.button_call_speak);
        boolean value = SharedPref.getBooleanValueFromSharedPref(getApplicationContext(), true, (isCallViewLayout)? SharedPref.CALL_SPEAK_CALLER_NAME_SHARED_PREF_KEY : SharedPref.SMS_READ_SENDER_NAME_SHARED_PREF_KEY);
        // The stored state is applied before the listener is attached, so restoring it does not
        // trigger a save.
        tb.setChecked(value);
        tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                SharedPref.saveBooleanValueInSharedPref(getApplicationContext(), isChecked, (isCallViewLayout)? SharedPref.CALL_SPEAK_CALLER_NAME_SHARED_PREF_KEY : SharedPref.SMS_READ_SENDER_NAME_SHARED_PREF_KEY);
            }
        });

        EditText callbeforetexteditbox = sv.findViewById(R.id.callbeforetexteditbox);
        String beforeText = SharedPref.getStringValueFromSharedPref(getApplicationContext(), (isCallViewLayout)? "" : "SMS from", (isCallViewLayout)? SharedPref.CALL_TEXT_BEFORE_CALLER_NAME_SHARED_PREF_KEY : SharedPref.SMS_TEXT_BEFORE_CALLER_NAME_SHARED_PREF_KEY);
        // setText runs before the watcher is added, so loading the stored text does not write it
        // back.
        callbeforetexteditbox.setText(beforeText);
        callbeforetexteditbox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saves after every edit, so the stored value always matches the box, including an
                // empty string when the box is cleared.
                SharedPref.saveStringValueInSharedPref(getApplicationContext(), s.toString(), (isCallViewLayout)? SharedPref.CALL_TEXT_BEFORE_CALLER_NAME_SHARED_PREF_KEY : SharedPref.SMS_TEXT_BEFORE_CALLER_NAME_SHARED_PREF_KEY);
            }
        });

        EditText callaftertexteditbox = sv.findViewById(R.id.callaftertexteditbox);
        String afterText = SharedPref.getStringValueFromSharedPref(getApplicationContext(), (isCallViewLayout)? "Calling" : "", (isCallViewLayout)? SharedPref.CALL_TEXT_AFTER_CALLER_NAME_SHARED_PREF_KEY : SharedPref.SMS_TEXT_AFTER_CALLER_NAME_SHARED_PREF_KEY);
        callaftertexteditbox.setText(afterText);
        callaftertexteditbox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                SharedPref.saveStringValueInSharedPref(getApplicationContext(), s.toString(), (isCallViewLayout)? SharedPref.CALL_TEXT_AFTER_CALLER_NAME_SHARED_PREF_KEY : SharedPref.SMS_TEXT_AFTER_CALLER_NAME_SHARED_PREF_KEY);
            }
        });

        // Toggles default to true on both tabs when no value has been saved yet.
        CheckBox speakRepeat = sv.findViewById(R.id.speakRepeat);
        boolean checked = SharedPref.getBooleanValueFromSharedPref(getApplicationContext(), true, (isCallViewLayout)? SharedPref.CALL_REPEAT_CALLER_NAME_SHARED_PREF_KEY : SharedPref.SMS_READ_MESSAGE_CONTENT_SHARED_PREF_KEY);
        speakRepeat.setChecked(checked);
        speakRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0,
                                         boolean isChecked) {
                SharedPref.saveBooleanValueInSharedPref(getApplicationContext(), isChecked, (isCallViewLayout)? SharedPref.CALL_REPEAT_CALLER_NAME_SHARED_PREF_KEY : SharedPref.SMS_READ_MESSAGE_CONTENT_SHARED_PREF_KEY);
            }
        });
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {

            int result = mTts.setLanguage(Locale.getDefault());

            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            }
            else {
                speakToUser(null);
            }
        }
    }

    /**
     * Reads rate and pitch from preferences on every call, so a spinner change applies to the next
     * test without recreating the engine. QUEUE_FLUSH drops anything still being spoken. Nothing
     * is spoken before the settings tab has created mTts.
     */
    private void speakToUser(String message) {
        if(message != null && mTts != null) {
            float mSpeechRate = getVoiceSpeedPitch(SharedPref.getIntValueFromSharedPref(getApplicationContext(), 1, SharedPref.SETTINGS_VOICE_SPEED_SHARED_PREF_KEY));
            float mSpeechPitch = getVoiceSpeedPitch(SharedPref.getIntValueFromSharedPref(getApplicationContext(), 1, SharedPref.SETTINGS_VOICE_PITCH_SHARED_PREF_KEY));
            //Set Tts pitch according to the saved setting.
            mTts.setPitch(mSpeechPitch);

            //Set Tts speech rate according to the saved setting.
            mTts.setSpeechRate(mSpeechRate);

            mTts.speak(message, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Maps a spinner position to a TextToSpeech multiplier where 1.0 is normal: 0 gives 0.5, 1
     * gives 1.0 and 2 gives 2.0. Any other position falls back to 1.0.
     */
    private float getVoiceSpeedPitch(int position) {
        float value = 1.0f;
        switch(position){
            case 0:
                value = 0.5f;
                break;

            case 1:
                value = 1.0f;
                break;

            case 2:
                value = 2.0f;
                break;
        }
        return value;
    }

    @Override
    protected void onDestroy() {
        if(mAdViewBottom != null) {
            mAdViewBottom.destroy();
        }
        // Stops and shuts down the engine to release it; nulling the field afterwards makes any
        // later speakToUser call a no-op.
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }
        mTts = null;
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_layout_menu, menu);
        return true;
    }

    /**
     * Runs each time the menu is prepared, so the permissions item appears while at least one
     * listed permission is denied and hides once all are granted.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_permission);
        boolean showPermissionMenu = false;
        for(String p : mPermissions) {
            if(ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                showPermissionMenu = true;
                break;
            }
        }
        if(showPermissionMenu) {
            item.setVisible(true);
        }
        else {
            item.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch returns true, including unmatched ids, so no selection reaches the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_share:
                ConstantUtil.startShare(this);
                break;
            case R.id.action_rate:
                ConstantUtil.rateApp(this);
                break;
            case R.id.action_permission:
                launchPermissionSettingsApp();
                break;
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The Up button enabled in onCreate closes this activity.
                finish();
                break;
        }
        return true;
    }

    /**
     * Banner and interstitial share one AdRequest, and the listener shows the interstitial as soon
     * as it reports loaded.
     */
    private void loadAd() {
        mAdViewBottom = findViewById(R.id.adBottom);
        mAdRequest = new AdRequest.Builder().build();
        mAdViewBottom.loadAd(mAdRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(MY_AD_UNIT_ID);
        mInterstitialAd.loadAd(mAdRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                displayInterstitial();
            }
        });
    }

    public void displayInterstitial() {
        // Shows the ad only when the interstitial exists and reports itself loaded; otherwise
        // nothing happens.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * Collects only the permissions not yet granted and asks for them in one prompt under
     * MULTIPLE_PERMISSIONS. For example, if only READ_CONTACTS is denied, the request array holds
     * just that one entry. Returns true when nothing is missing and false when a request was
     * started.
     */
    private boolean checkPermissions() {
        int result;
        List<String> listPermissionsNeeded = new ArrayList<String>();
        for(String p : mPermissions) {
            result = ContextCompat.checkSelfPermission(this, p);
            if(result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if(!listPermissionsNeeded.isEmpty()){
            ActivityCompat.requestPermissions(this,listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * Shows an explanatory toast, then opens the system details screen for this package, where the
     * user can grant permissions by hand. NO_HISTORY and EXCLUDE_FROM_RECENTS keep that screen out
     * of the back stack and the recents list.
     */
    private void launchPermissionSettingsApp() {
        String toastmessage = "This application requires the Contact, Phone and SMS Permission. Please enable it from Permissions screen";
        Toast toast = Toast.makeText(this, toastmessage, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
        Intent i = new Intent();
        i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivityForResult(i, 0);
    }
}
