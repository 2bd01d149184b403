/*
 * Launches MainActivity under Robolectric and checks what it shows and does. The checks cover its
 * title, action bar, three tabs and banner, and the permission request made at start-up. They also
 * cover the share, rate, permission and Up menu items, and the Call, SMS and Settings tab
 * controls. Those controls save each change to SharedPref and show it again in a freshly launched
 * activity. Controls are reached through Phone.openTab, which places a tab's content in the tab
 * frame and lays it out.
 */
package com.quanovan.app.callsmsnotifier;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import phone.Phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The package name that the share text, the store link and the app-settings link are built
     * from.
     */
    private static final String PACKAGE = "com.quanovan.app.callsmsnotifier";

    /**
     * Order matters: the launch test compares this with the activity's request element by element,
     * and the granted test grants exactly these.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECEIVE_SMS};

    private MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible, so its tabs, menu
        // and permission request are all in place.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The options menu as the window builds and prepares it when it is opened. */
    private Menu optionsMenu(MainActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void launchShowsTabsBannerAndAsksForMissingPermissions() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertEquals("Call SMS Notifier", activity.getTitle().toString());
        assertTrue(activity.getActionBar().isShowing());
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The shadow keeps the added tabs in a private field, which is read by reflection to check
        // their labels and icons.
        List<TabHost.TabSpec> tabs = ReflectionHelpers.getField(shadowOf(activity.getTabHost()), "tabSpecs");
        assertEquals(3, tabs.size());
        assertEquals("Call", shadowOf(tabs.get(0)).getIndicatorLabel());
        assertEquals("SMS", shadowOf(tabs.get(1)).getIndicatorLabel());
        assertTrue(shadowOf(tabs.get(1)).getIndicatorIcon() != null);
        assertEquals("Settings", shadowOf(tabs.get(2)).getIndicatorLabel());
        assertTrue(activity.findViewById(R.id.adBottom) instanceof AdView);
        // With nothing granted, the whole list is requested at launch.
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // With the permissions missing, the menu shows the permission item.
        assertTrue(optionsMenu(activity).findItem(R.id.action_permission).isVisible());

        // Walks the rest of the lifecycle, including a second resume, so an exception in any of
        // these callbacks fails the test.
        controller.pause().resume().pause().stop().destroy();
    }

    @Test
    public void allPermissionsGrantedAsksNothingAndHidesPermissionItem() {
        // The permissions are granted before launch, so the check the activity makes at start-up
        // finds all of them.
        shadowOf(Phone.app()).grantPermissions(PERMISSIONS);
        MainActivity activity = launch();

        // No request is made at all, not even an empty one.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(optionsMenu(activity).findItem(R.id.action_permission).isVisible());
    }

    @Test
    public void optionsMenuSharesRatesOpensPermissionSettingsAndGoesUp() {
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);

        // The share item wraps an ACTION_SEND intent in a chooser; the inner intent is read from
        // EXTRA_INTENT.
        shadow.clickMenuItem(R.id.action_share);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The share text is the subject string, a newline, and the store page address built from
        // the package name.
        assertEquals(activity.getString(R.string.share_app_subject)
                        + "\nhttps://play.google.com/store/apps/details?id=" + PACKAGE,
                share.getStringExtra(Intent.EXTRA_TEXT));

        shadow.clickMenuItem(R.id.action_rate);
        Intent rate = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + PACKAGE, rate.getDataString());

        // The permission item shows a toast and opens this app's details screen in the system
        // settings.
        shadow.clickMenuItem(R.id.action_permission);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Permission"));
        Intent settings = shadow.getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + PACKAGE, settings.getDataString());

        // The Up button in the action bar finishes the activity.
        shadow.clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callAndSmsTabsSaveEachChangeUnderTheirKeysAndShowItAgain() {
        // For each tab, the keys for the speak toggle, the text before the name, the text after
        // it, and the repeat or read-content check box, in the same order as the controls changed
        // below.
        String[][] keys = {
                {SharedPref.CALL_SPEAK_CALLER_NAME_SHARED_PREF_KEY, SharedPref.CALL_TEXT_BEFORE_CALLER_NAME_SHARED_PREF_KEY,
                        SharedPref.CALL_TEXT_AFTER_CALLER_NAME_SHARED_PREF_KEY, SharedPref.CALL_REPEAT_CALLER_NAME_SHARED_PREF_KEY},
                {SharedPref.SMS_READ_SENDER_NAME_SHARED_PREF_KEY, SharedPref.SMS_TEXT_BEFORE_CALLER_NAME_SHARED_PREF_KEY,
                        SharedPref.SMS_TEXT_AFTER_CALLER_NAME_SHARED_PREF_KEY, SharedPref.SMS_READ_MESSAGE_CONTENT_SHARED_PREF_KEY}};
        // The default texts before and after the name: "" and "Calling" on Call, "SMS from" and ""
        // on SMS.
        String[][] defaults = {{"", "Calling"}, {"SMS from", ""}};
        for (int tab = 0; tab < 2; tab++) {
            // Both tabs use the same view ids, so one loop drives them, and each pass launches a
            // fresh activity.
            View view = Phone.openTab(launch(), tab);
            assertEquals(defaults[tab][0], ((EditText) view.findViewById(R.id.callbeforetexteditbox)).getText().toString());
            assertEquals(defaults[tab][1], ((EditText) view.findViewById(R.id.callaftertexteditbox)).getText().toString());
            ((ToggleButton) view.findViewById(R.id.button_call_speak)).performClick();
            ((EditText) view.findViewById(R.id.callbeforetexteditbox)).setText("Hey " + tab);
            ((EditText) view.findViewById(R.id.callaftertexteditbox)).setText("is here " + tab);
            ((CheckBox) view.findViewById(R.id.speakRepeat)).performClick();

            // Read with the opposite default, true, so a false result proves the click saved false
            // rather than the key being absent.
            assertFalse(SharedPref.getBooleanValueFromSharedPref(Phone.app(), true, keys[tab][0]));
            // Read with a null default, so only a value saved from the edit box can match.
            assertEquals("Hey " + tab, SharedPref.getStringValueFromSharedPref(Phone.app(), null, keys[tab][1]));
            assertEquals("is here " + tab, SharedPref.getStringValueFromSharedPref(Phone.app(), null, keys[tab][2]));
            assertFalse(SharedPref.getBooleanValueFromSharedPref(Phone.app(), true, keys[tab][3]));

            // A second launch must show the saved values, so the tab reads them back when it is
            // built.
            View again = Phone.openTab(launch(), tab);
            assertFalse(((ToggleButton) again.findViewById(R.id.button_call_speak)).isChecked());
            assertEquals("Hey " + tab, ((EditText) again.findViewById(R.id.callbeforetexteditbox)).getText().toString());
            assertEquals("is here " + tab, ((EditText) again.findViewById(R.id.callaftertexteditbox)).getText().toString());
            // One click turned the toggle and the box off, so both start checked by default.
            assertFalse(((CheckBox) again.findViewById(R.id.speakRepeat)).isChecked());
        }
    }

    @Test
    public void settingsSpinnersSaveTheirPositionsAndTestSpeaksAtThem() {
        // Index 2 is the Settings tab.
        View view = Phone.openTab(launch(), 2);
        Spinner rate = view.findViewById(R.id.speechratespinner);
        Spinner pitch = view.findViewById(R.id.speechpicthspinner);
        assertEquals("Normal", rate.getSelectedItem());
        assertEquals("Normal", pitch.getSelectedItem());
        // The saved values are these positions, 2 and 0, not the labels shown.
        rate.setSelection(2);
        pitch.setSelection(0);
        // The selection callbacks run from the main looper, so the looper is advanced before the
        // saved values are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Read with a default of 1, which matches neither expected value, so each assertion proves
        // a position was saved.
        assertEquals(2, SharedPref.getIntValueFromSharedPref(Phone.app(), 1, SharedPref.SETTINGS_VOICE_SPEED_SHARED_PREF_KEY));
        assertEquals(0, SharedPref.getIntValueFromSharedPref(Phone.app(), 1, SharedPref.SETTINGS_VOICE_PITCH_SHARED_PREF_KEY));

        view = Phone.openTab(launch(), 2);
        // A fresh activity restores position 2, which shows as "Fast".
        assertEquals("Fast", ((Spinner) view.findViewById(R.id.speechratespinner)).getSelectedItem());
        // The engine created most recently, found after the new launch, is the one the test button
        // speaks through.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        Phone.engineReady(tts);
        view.findViewById(R.id.testspeak).performClick();
        assertEquals(Arrays.asList("Voice Testing"), shadowOf(tts).getSpokenTextList());
        // Phone.param reads the rate and pitch stored as whole percents in the engine's parameters
        // and divides by 100, so position 2 gave a rate of 2.0 and position 0 a pitch of 0.5.
        assertEquals(2.0f, Phone.param(tts, "rate"), 0);
        assertEquals(0.5f, Phone.param(tts, "pitch"), 0);
    }
}
