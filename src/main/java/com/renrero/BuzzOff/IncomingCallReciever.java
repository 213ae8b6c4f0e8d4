/*
 * Screens incoming calls from phone-state broadcasts. On RINGING it mutes the ringer and reads the
 * caller number. It then checks the number against the blacklist file, then the not-in-contacts,
 * do-not-call and whitelist rules, and either ends the call, opens AcceptCallActivity after a
 * delay, or unmutes so the call rings normally. On IDLE or OFFHOOK it unmutes, writes a log entry
 * if none was written, may delete the blocked number from the system call log, and resets the
 * per-call flags. Per-call state is kept in static fields so it carries from the ringing broadcast
 * to the one that ends the call, even if each broadcast reaches a new receiver instance.
 */
package com.renrero.BuzzOff;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class IncomingCallReciever extends BroadcastReceiver {

    private static final String TAG = "Phone call";
    /**
     * Last EXTRA_STATE handled; a broadcast repeating it is ignored, so each state change is
     * processed once.
     */
    private static String mLastState;
    /**
     * Per-instance timer that Task cancels before ending the call.
     */
    Timer timer = new Timer();
    /**
     * Set once the caller number has been read for the current ring; cleared by reinit_vars and
     * again after the blacklist lookup.
     */
    private static boolean b_got_number = false;
    private static boolean b_is_recording = false;
    private static boolean b_was_ringing = false;
    /**
     * True while this receiver holds the ringer muted; do_revert_ring_mode unmutes only when it is
     * set, so an unmute is never applied twice.
     */
    private static boolean is_muted = false;
    private static boolean b_vibrate = false;
    /**
     * Guards save_call_log so a call gets at most one log entry until reinit_vars clears it.
     */
    private static boolean b_logged = false;
    private static boolean b_blocked = false;
    private static boolean b_delete_log = false;
    /**
     * Refreshed from preferences by get_caller_blocker_prefs and from the matching list line by
     * check_filter_list.
     */
    static int i_hangup_delay = 4;
    /**
     * Counts ringing calls; being static, it starts from zero again whenever the process is
     * recreated.
     */
    private static int i_usage_counter = 0;

    // Actions on Blocked Calls
    static final int ID_PHONE_HANGUP = 0;
    /**
     * Action codes as stored in list files; preference values are stored one higher, with 0
     * meaning off, which is why onReceive decrements them before use.
     */
    static final int ID_PHONE_PICKUP = 1;
    //Yetkisiz calls icin composite flags
    static final int ID_MATCH_WHOLE_NUMBER = 0;
    /**
     * Rule selectors for get_caller_blocker_prefs and check_filter_list; ID_PHONE_NO_CALLERID
     * shares the value 0 with ID_MATCH_WHOLE_NUMBER, and each method reads the value its own way.
     */
    static final int ID_PHONE_NOT_IN_CONTACTS = 1;
    static final int ID_PHONE_DO_NOT_CALL_LIST = 2;
    static final int ID_PHONE_NOT_IN_WHITELIST = 3;
    static final int ID_PHONE_MATCH_START_POSITION = 4;
    static final int ID_PHONE_NO_CALLERID = 0;
    private static String s_phone_number = "";
    /**
     * Together with is_muted, makes the ringer mute happen once per call; only reinit_vars clears
     * it.
     */
    private static boolean b_call_handled = false;

    /**
     * Context of the latest broadcast, used later by the delayed pickup runnable, the background
     * log task and the helpers.
     */
    static Context g_context;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            g_context = context;
            String state_str = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // A null state also takes the return branch, so the later null check on state never
            // sees null here.
            if (state_str != null && !state_str.equals(mLastState)) {
                mLastState = state_str;
            } else {
                return;
            }
            try {
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                try {
                    // Preference loading errors are swallowed so call handling still continues.
                    utils.get_pref_record(false, context);
                    if (state == null) {
                        return;
                    }
                } catch (Exception e) {

                }
                if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
                    // Call ended or was answered: restore the ringer, finish logging and clear
                    // per-call state.
                    if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        do_revert_ring_mode();
                        // Logs calls that were allowed through, since blocked calls were already
                        // logged while ringing; an empty number means no number was read.
                        if (!b_logged && !s_phone_number.isEmpty()) {
                            save_call_log();
                        }

                        // b_delete_log comes only from a matching blacklist line; for a call with
                        // no caller ID the number used here is the literal "Unknown".
                        if (b_blocked && b_delete_log) {
                            try {
                                Uri CALLLOG_URI = Uri.parse("content://call_log/calls");
                                context.getContentResolver().delete(CALLLOG_URI, "number=?", new String[]{s_phone_number});
                            } catch (Exception e) {

                            }
                        }

                        // Must run after the deletion above, because it clears s_phone_number.
                        reinit_vars();

                    } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        i_usage_counter++;
                        // Example: on the 20th ringing call the counter returns to 0, and the
                        // notification is shown only when utils.b_full_version is false.
                        if (i_usage_counter >= 20) {
                            i_usage_counter = 0;
                            if (!utils.b_full_version) {
                                show_upgrade_notifiation();
                            }
                        }
                        b_was_ringing = true;

                        // Mute the ringer while the caller is being checked
                        if (!is_muted && !b_call_handled) {
                            is_muted = true;
                            b_call_handled = true;
                            try {
                                AudioManager audio = (AudioManager) g_context.getSystemService(Context.AUDIO_SERVICE);
                                // Android M and later mute with ADJUST_MUTE; older releases fall
                                // back to setStreamMute.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    audio.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
                                } else {
                                    audio.setStreamMute(AudioManager.STREAM_RING, true);
                                }
                            } catch (Exception e) {
                            }
                        }

                        if (!b_got_number) {
                            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                            if (number == null || number.isEmpty()) {
                                // The preference is 0 when the rule is off; a value of 1 becomes
                                // ID_PHONE_HANGUP after the decrement, and 2 becomes
                                // ID_PHONE_PICKUP.
                                int action = get_caller_blocker_prefs(ID_PHONE_NO_CALLERID);
                                s_phone_number = "Unknown";
                                if (action > 0) {
                                    do_phone_action(--action);
                                    b_blocked = true;
                                    save_call_log();
                                }
                                b_got_number = true;
                                // The ringer is restored whether or not an action ran, so a
                                // hung-up or unblocked hidden caller leaves the ringer unmuted.
                                do_revert_ring_mode();
                                return;
                            }
                            b_got_number = true;
                            // Only digits are kept, and all later matching and logging use this
                            // form.
                            s_phone_number = utils.stripNonDigits(number);
                            // 1- Check if its in the Black List
                            int action = check_filter_list(s_phone_number, ID_MATCH_WHOLE_NUMBER);
                            // When the default ringtone does not start with utils.s_default_mp3,
                            // screening stops here and the ringer is restored, leaving
                            // b_got_number set.
                            if (!utils.get_default_ringtone(g_context).startsWith(utils.s_default_mp3)) {
                                do_revert_ring_mode();
                                return;
                            }
                            b_got_number = false;
                            // -1 means no enabled blacklist line matched or the file could not be
                            // read, so the preference-based rules are tried in order.
                            if (action == -1) {
                                boolean b_phone_action_done = false;
                                // Not in the black list: check the contacts first
                                action = get_caller_blocker_prefs(ID_PHONE_NOT_IN_CONTACTS);
                                if (action > 0) {
                                    // The contacts rule fires when the digits-only number is not
                                    // found in the contacts lookup.
                                    if (!utils.is_contact_exist(g_context, utils.stripNonDigits(number))) {
                                        do_phone_action(--action);
                                        b_blocked = true;
                                        b_phone_action_done = true;
                                        save_call_log();
                                    }
                                }
                                // Yukarja gerceklesmediyse do not call listesine baksin ondada
                                // gerceklesmediyse whitelist'e baksin ondada yoksa do_revert_ring_mode
                                if (!b_phone_action_done) {
                                    action = get_caller_blocker_prefs(ID_PHONE_DO_NOT_CALL_LIST);
                                    if (action > 0) {

                                        if (is_do_not_call_list(utils.stripNonDigits(number))) {
                                            do_phone_action(--action);
                                            b_blocked = true;
                                            b_phone_action_done = true;
                                            save_call_log();
                                            // Returns before the unmute below; the ringer then
                                            // stays muted until the IDLE or OFFHOOK broadcast
                                            // reverts it.
                                            return;
                                        }

                                    }
                                }

                                if (!b_phone_action_done) {
                                    action = get_caller_blocker_prefs(ID_PHONE_NOT_IN_WHITELIST);
                                    if (action > 0) {
                                        // Any whitelist match comes back as ID_PHONE_PICKUP
                                        // whatever the line's action, so any other result,
                                        // including -1 for an unreadable file, means the caller is
                                        // not whitelisted.
                                        if (check_filter_list(utils.stripNonDigits(number), ID_PHONE_NOT_IN_WHITELIST) != ID_PHONE_PICKUP) {
                                            do_phone_action(--action);
                                            b_blocked = true;
                                            b_phone_action_done = true;
                                            save_call_log();
                                        }
                                    }
                                }
                                // No rule acted, so the ringer is unmuted and the call rings
                                // normally.
                                if (!b_phone_action_done) {
                                    do_revert_ring_mode();
                                }
                                return;
                            }
                            // onayliysa rejectle ya da pick et.
                            do_phone_action(action);
                            b_blocked = true;
                            save_call_log();
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure resets per-call state and unmutes, so a crash in screening never
                // leaves the ringer silenced.
                reinit_vars();
                do_revert_ring_mode();
                e.getMessage();
            }
        }
    }

    /**
     * Clears per-call flags only; is_muted, mLastState, i_hangup_delay and the usage counter are
     * kept.
     */
    void reinit_vars() {
        b_call_handled = false;
        b_vibrate = false;
        b_got_number = false;
        b_logged = false;
        b_blocked = false;
        b_delete_log = false;
        s_phone_number = "";
    }

    /**
     * The first call per call wins; later calls do nothing until reinit_vars clears b_logged.
     */
    void save_call_log() {
        if (!b_logged) {
            b_logged = true;
            // The number and b_blocked are passed as parameters and captured now, since the IDLE
            // broadcast may reset both before the background task runs.
            new SaveCallLogTask().execute(s_phone_number, "" + b_blocked);
        }
    }

    /**
     * Codes other than hangup or pickup do nothing; pickup also needs the ringtone check to pass,
     * and it runs 3000 ms later on the current thread's looper.
     */
    void do_phone_action(int action) {
        if (action == ID_PHONE_HANGUP) {
            end_call();
        } else if (action == ID_PHONE_PICKUP) {
            if (utils.get_default_ringtone(g_context).startsWith(utils.s_default_mp3)) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent i = new Intent(g_context, AcceptCallActivity.class);
                            // NEW_TASK is required to start an activity from a non-activity
                            // context such as a receiver.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            g_context.startActivity(i);
                        } catch (Exception e) {
                        }
                    }
                }, 3000);
                return;
            }
        }
    }

    /**
     * Writes one "name::number::blocked" entry off the main thread, for example
     * "Unknown::5551234::true" for a blocked caller not in contacts.
     */
    private class SaveCallLogTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() { }

        @Override
        protected String doInBackground(final String... params) {
            final String number = params[0];
            String log;
            // "Unknown" is the value onReceive stores when the broadcast carried no caller ID.
            if (!number.equals("Unknown")) {
                boolean found = utils.is_contact_exist(g_context, number);
                if (found) {
                    // The name is read from utils.s_contact_name after the contact lookup
                    // succeeds.
                    log = utils.s_contact_name + "::" + number;
                } else {
                    log = "Unknown::" + number;
                }
            } else {
                log = "Unknown::No Caller ID";
            }
            log += "::" + params[1];
            utils.save_call_log(log);
            return "Executed";

        }

        @Override
        protected void onPostExecute(String result) { }

        @Override
        protected void onProgressUpdate(Void... values) { }
    }

    /**
     * Emulates a headset hook press and release as two ordered broadcasts limited to
     * CALL_PRIVILEGED holders, then restores the ringer.
     */
    void pickup_call() {
        try {
            Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
            Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
            String enforcedPerm = "android.permission.CALL_PRIVILEGED";
            g_context.sendOrderedBroadcast(buttonDown, enforcedPerm);
            g_context.sendOrderedBroadcast(buttonUp, enforcedPerm);
            do_revert_ring_mode();
        } catch (Exception e) {
        }
    }

    /**
     * Cancels the shared timer thread and then ends the call.
     */
    class Task extends TimerTask {
        @Override
        public void run() {
            timer.cancel(); //Terminate the timer thread
            end_call();
        }
    }

    void end_call() {
        try {
            // End the call through the hidden ITelephony interface
            TelephonyManager telephonyManager = (TelephonyManager) g_context.getSystemService(Context.TELEPHONY_SERVICE);
            // getITelephony is looked up on the TelephonyManager's runtime class; setAccessible is
            // needed because the method is not public, and endCall is then called reflectively on
            // the returned interface.
            Method m = telephonyManager.getClass().getDeclaredMethod("getITelephony");
            if (utils.get_default_ringtone(g_context).startsWith(utils.s_default_mp3)) {
                m.setAccessible(true);
                ITelephony telephonyService = (ITelephony) m.invoke(telephonyManager);
                telephonyService.getClass().getMethod("endCall").invoke(telephonyService);
                // The one-second vibration happens only when a matched list line enabled it, and
                // the flag is cleared so it fires once.
                if (b_vibrate) {
                    Vibrator v = (Vibrator) g_context.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(1000);
                    b_vibrate = false;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The flag is cleared before the audio call, so repeated calls are harmless and a failed
     * unmute is not retried.
     */
    void do_revert_ring_mode() {
        if (is_muted) {
            is_muted = false;
            try {
                AudioManager audio = (AudioManager) g_context.getSystemService(Context.AUDIO_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    audio.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0);
                } else {
                    audio.setStreamMute(AudioManager.STREAM_RING, false);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Scans the blacklist, or the whitelist for ID_PHONE_NOT_IN_WHITELIST, line by line, and
     * returns the first matching line's action code or -1 when none matches. Each line holds
     * "::"-separated fields; lines whose disabled field is true are skipped, and the scan stops at
     * the first empty line.
     */
    private int check_filter_list(final String incoming_number, int type) {
        String inName = utils.s_app_folder_path + "/blacklist_callers.txt";
        int action = -1;

        if (type == ID_PHONE_NOT_IN_WHITELIST) {
            inName = utils.s_app_folder_path + "/whitelist_callers.txt";
        }

        File infile = new File(inName);

        try (InputStream instream = new FileInputStream(infile);
             BufferedReader in = new BufferedReader(new InputStreamReader(instream))) {
            String line = in.readLine();
            boolean found = false;
            while (line != null && !line.isEmpty()) {
                String[] items = line.split("::");
                if (items.length > 0 && !Boolean.parseBoolean(items[6])) {
                    // fields: 1 numbers, 2 action, 3 delay, 4 match, 5 vibrate, 6 disabled, 8 delete log
                    String[] numbers = items[1].split(" ");
                    int i_type = Integer.parseInt(items[2]);
                    int i_match = Integer.parseInt(items[4]);

                    for (int i = 0; i < numbers.length; i++) {
                        String number = numbers[i];
                        // "*123" matches numbers ending in 123, and "555*" matches numbers
                        // starting with 555.
                        if (number.startsWith("*")) {
                            number = utils.stripNonDigits(numbers[i]);
                            if (incoming_number.endsWith(number)) {
                                action = i_type;
                                found = true;
                                break;
                            }
                        } else if (number.endsWith("*")) {
                            number = utils.stripNonDigits(numbers[i]);
                            if (incoming_number.startsWith(number)) {
                                action = i_type;
                                found = true;
                                break;
                            }
                        } else {
                            // tam eslesme ya da son rakamlarının eslesmesi bekleniyor
                            if (i_match == ID_MATCH_WHOLE_NUMBER) {
                                //sadece tam eslesme
                                number = utils.stripNonDigits(numbers[i]);
                                if (incoming_number.equals(number)) {
                                    action = i_type;
                                    found = true;
                                    break;
                                }
                            } else {
                                number = utils.stripNonDigits(numbers[i]);
                                // Keeps the last i_match + 4 digits; for example, i_match 2 with
                                // number "5551234567" gives start_pos 10 - 6 = 4 and matches any
                                // number ending in "234567".
                                int start_pos = number.length() - (i_match + 4);
                                if (start_pos < 0) {
                                    start_pos = 0;
                                }
                                String match_number = number.substring(start_pos);
                                if (incoming_number.endsWith(match_number)) {
                                    action = i_type;
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (found) {
                        // A match also loads this line's hangup delay, vibrate and delete-log
                        // settings into the shared static state used later in the call.
                        i_hangup_delay = Integer.parseInt(items[3]);
                        b_vibrate = Boolean.parseBoolean(items[5]);
                        b_delete_log = Boolean.parseBoolean(items[8]);
                        // Whitelist matches report ID_PHONE_PICKUP as a found marker, which
                        // onReceive checks for.
                        if (type == ID_PHONE_NOT_IN_WHITELIST) {
                            action = ID_PHONE_PICKUP;
                        }
                        break;
                    }
                }
                line = in.readLine();
            }
            return action;
        } catch (Exception ex) {
            // A read or parse error, such as a short or non-numeric line, ends the scan and
            // returns the action as it stood, usually -1.
            return action;
        }
    }

    // 0,1,2,3
    private int get_caller_blocker_prefs(int type) {
        int action = -1;
        utils.get_pref_record(false, g_context);

        if (type == ID_PHONE_NO_CALLERID) {
            action = utils.i_nocallerid;
        } else if (type == ID_PHONE_NOT_IN_CONTACTS) {
            action = utils.i_notincontacts;
        } else if (type == ID_PHONE_DO_NOT_CALL_LIST) {
            action = utils.i_donotcalldb;
        } else if (type == ID_PHONE_NOT_IN_WHITELIST) {
            action = utils.i_whiltelist;
        }
        i_hangup_delay = utils.i_hangupdelay;
        return action;
    }

    /**
     * Each line is a suffix pattern, so the line "1234" matches incoming "5551234"; reading stops
     * at the first empty line, and a missing file yields false.
     */
    private boolean is_do_not_call_list(final String incoming_number) {
        String inName = utils.s_app_folder_path + "/do_not_call_list.txt";
        boolean found = false;
        File infile = new File(inName);

        try {
            InputStream instream = new FileInputStream(infile);
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));
            String line = in.readLine();
            while (line != null && !line.isEmpty()) {
                if (incoming_number.endsWith(line)) {
                    found = true;
                    break;
                }
                line = in.readLine();
            }
            in.close();
            return found;
        } catch (Exception ex) {
            return found;
        }
    }

    /**
     * Posts an auto-cancelling notification that opens MainActivity when tapped.
     */
    void show_upgrade_notifiation() {
        Intent notificationIntent = new Intent(g_context, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(g_context, 0, notificationIntent, 0);
        Notification notification = new NotificationCompat.Builder(g_context)
                .setTicker("Buzz Off")
                .setSmallIcon(R.drawable.ic_bell_32x32)
                .setContentTitle("Free Version")
                .setContentText("Please upgrade BuzzOff!")
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();

        NotificationManager notificationManager =
                (NotificationManager) g_context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the current millisecond, 0 to 999, so two notifications can get the same id
        // and the later one replaces the earlier.
        int id = Calendar.getInstance().get(Calendar.MILLISECOND);
        notificationManager.notify(id, notification);
    }
}
