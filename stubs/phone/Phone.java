// Stand-in for the phone that runs the app, on Robolectric: the README's start command runs
// start(). It has the speech engine report ready, fills the contacts, rings, dials, delivers SMS
// through the manifest's receivers and runs the service that the app starts, as Android would.
// The tests do the phone's part through its static methods.
package phone;

import android.app.ActionBar;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.ToggleButton;

import com.quanovan.app.callsmsnotifier.LocalSpeakService;
import com.quanovan.app.callsmsnotifier.MainActivity;
import com.quanovan.app.callsmsnotifier.NotifierApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    /** Looper tasks run for one broadcast: its delivery, then the speech that it starts. */
    private static final int BROADCAST_TASKS = 4;

    private static LocalSpeakService sService;
    private static int sStartId;
    private static int sPrinted;

    public static NotifierApplication app() {
        return (NotifierApplication) RuntimeEnvironment.getApplication();
    }

    /** The engine reports ready with the default locale supported. */
    public static void engineReady(TextToSpeech tts) {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** What the application's engine has spoken so far. */
    public static List<String> spoken() {
        return shadowOf(app().getTTS()).getSpokenTextList();
    }

    /** The rate or pitch ("rate", "pitch") last set on an engine, as a multiplier. */
    public static float param(TextToSpeech tts, String key) {
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        return params.getInt(key, 100) / 100f;
    }

    /** Registers the phone's contacts, given as NAME=NUMBER,... (may be empty). */
    public static void contacts(String entries) {
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        for (String entry : entries.split(",")) {
            String[] nameNumber = entry.split("=");
            if (nameNumber.length == 2) {
                contacts.mNames.put(nameNumber[1].trim(), nameNumber[0].trim());
            }
        }
    }

    /** Sends PHONE_STATE with a TelephonyManager.EXTRA_STATE_* value and the incoming number. */
    public static void callState(String state, String number) {
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /** Sends NEW_OUTGOING_CALL, as the phone does before it goes off hook for a dialled call. */
    public static void dial(String number) {
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
    }

    /** Delivers SMS_RECEIVED with the SMS-DELIVER PDUs of the text. */
    public static void sms(String number, String body) {
        broadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", (Object[]) pdus(number, body))
                .putExtra("format", "3gpp"));
    }

    /**
     * SMS-DELIVER PDUs of 3GPP TS 23.040 in UCS-2: one for up to 70 characters, else parts of 67
     * characters, each with a concatenation header.
     */
    static byte[][] pdus(String number, String body) {
        int parts = body.length() <= 70 ? 1 : (body.length() + 66) / 67;
        String digits = number.replace("+", "");
        byte[][] pdus = new byte[parts][];
        for (int part = 0; part < parts; part++) {
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            pdu.write(0); // no service centre address
            pdu.write(parts == 1 ? 0x04 : 0x44); // SMS-DELIVER, no more to send, header if in parts
            pdu.write(digits.length());
            pdu.write(number.startsWith("+") ? 0x91 : 0x81);
            for (int i = 0; i < digits.length(); i += 2) { // swapped semi-octets, F pads
                int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
                pdu.write(high << 4 | (digits.charAt(i) - '0'));
            }
            pdu.write(0); // protocol identifier
            pdu.write(0x08); // UCS-2
            pdu.writeBytes(new byte[]{0x62, 0x21, (byte) 0x81, 0x21, 0x43, 0x65, 0x00}); // 26-12-18 12:34:56
            byte[] text = (parts == 1 ? body : body.substring(part * 67, Math.min(body.length(), part * 67 + 67)))
                    .getBytes(StandardCharsets.UTF_16BE);
            if (parts == 1) {
                pdu.write(text.length);
            } else {
                pdu.write(text.length + 6);
                pdu.writeBytes(new byte[]{5, 0, 3, 1, (byte) parts, (byte) (part + 1)});
            }
            pdu.writeBytes(text);
            pdus[part] = pdu.toByteArray();
        }
        return pdus;
    }

    /** Sends a broadcast to the manifest's receivers and runs what it starts for a few tasks. */
    public static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        run(BROADCAST_TASKS);
    }

    /**
     * Runs at most max tasks of the main looper, and after each the service that the app started,
     * stopped or that stopped itself, as Android would. A ringing call's repeats never end, so the
     * looper is never idled to its end while one speaks.
     */
    public static void run(int max) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        runService();
        for (int i = 0; i < max && !looper.isIdle(); i++) {
            looper.runOneTask();
            runService();
        }
    }

    /** The running service, or null. */
    public static LocalSpeakService service() {
        if (sService != null && sService.getApplication() != app()) {
            sService = null; // left from an earlier run of the app
        }
        return sService;
    }

    private static void runService() {
        ShadowApplication shadowApp = shadowOf(app());
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            if (service() == null) {
                sService = Robolectric.buildService(LocalSpeakService.class, intent).create().get();
            }
            sService.onStartCommand(intent, 0, ++sStartId);
        }
        boolean stopped = shadowApp.getNextStoppedService() != null;
        if (service() != null && (stopped || shadowOf(sService).isStoppedBySelf())) {
            sService.onDestroy();
            sService = null;
        }
    }

    /** Opens a tab as TabHost does: its content goes into the tab content frame and is laid out. */
    public static View openTab(TabActivity activity, int index) {
        TabHost tabHost = activity.getTabHost();
        tabHost.setCurrentTab(index);
        ViewGroup frame = activity.findViewById(android.R.id.tabcontent);
        frame.removeAllViews();
        frame.addView(tabHost.getCurrentView());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return tabHost.getCurrentView();
    }

    @Test
    public void start() {
        engineReady(app().getTTS());
        contacts(System.getProperty("contacts", ""));

        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        boolean up = (activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
        System.out.println("Screen: " + activity.getTitle() + (up ? ", action bar with Up" : ""));
        List<TabHost.TabSpec> tabs = ReflectionHelpers.getField(shadowOf(activity.getTabHost()), "tabSpecs");
        for (int i = 0; i < tabs.size(); i++) {
            ShadowTabHost.ShadowTabSpec tab = shadowOf(tabs.get(i));
            System.out.println("Tab " + tab.getIndicatorLabel() + (tab.getIndicatorIcon() != null ? " (icon)" : "") + ":");
            printControls(openTab(activity, i));
        }
        System.out.println("Ad banner: " + (activity.findViewById(com.quanovan.app.callsmsnotifier.R.id.adBottom) != null));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("Permissions asked: " + (asked == null ? "none" : Arrays.toString(asked.requestedPermissions)));

        String call = System.getProperty("call");
        if (call != null) {
            System.out.println("Ringing " + call);
            callState(TelephonyManager.EXTRA_STATE_RINGING, call);
            for (int repeat = 0; repeat < 3; repeat++) {
                printSpoken();
                run(2);
            }
            printSpoken();
            if (System.getProperty("answer") != null) {
                System.out.println("Answered");
                callState(TelephonyManager.EXTRA_STATE_OFFHOOK, call);
                System.out.println("Hung up");
            } else {
                System.out.println("Missed");
            }
            callState(TelephonyManager.EXTRA_STATE_IDLE, call);
            printSpoken();
            System.out.println(service() == null ? "Service stopped" : "Service still running");
        }

        String sms = System.getProperty("sms");
        if (sms != null) {
            String body = System.getProperty("body", "");
            System.out.println("SMS from " + sms + " in " + pdus(sms, body).length + " part(s)");
            sms(sms, body);
            printSpoken();
            System.out.println(service() == null ? "Service stopped itself" : "Service still running");
        }
    }

    private static void printSpoken() {
        List<String> spoken = spoken();
        for (; sPrinted < spoken.size(); sPrinted++) {
            System.out.println("Spoken: \"" + spoken.get(sPrinted) + "\" at rate "
                    + param(app().getTTS(), "rate") + ", pitch " + param(app().getTTS(), "pitch"));
        }
    }

    private static void printControls(View view) {
        if (view instanceof ToggleButton) {
            System.out.println("  toggle: " + ((ToggleButton) view).getText());
        } else if (view instanceof CheckBox) {
            CheckBox box = (CheckBox) view;
            System.out.println("  checkbox " + box.getText() + ": " + (box.isChecked() ? "on" : "off"));
        } else if (view instanceof EditText) {
            EditText edit = (EditText) view;
            System.out.println("  " + edit.getHint() + ": \"" + edit.getText() + "\"");
        } else if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            System.out.println("  " + spinner.getContentDescription() + ": " + spinner.getSelectedItem());
        } else if (view instanceof Button) {
            System.out.println("  button: " + ((Button) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printControls(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
