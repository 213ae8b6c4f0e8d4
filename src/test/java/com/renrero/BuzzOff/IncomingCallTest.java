package com.renrero.BuzzOff;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class IncomingCallTest extends AppTestCase {
	static int i_ended;

	/** The phone's telephony service as the platforms that the app was written for have it, with endCall(). */
	public static class OldTelephony extends ITelephony.Default {
		public boolean endCall() {
			i_ended++;
			return true;
		}

		@Override
		public IBinder asBinder() {
			return new Binder();
		}
	}

	/** Stands in for the phone's call log, which the app deletes numbers from. */
	public static class CallLogProvider extends ContactsProvider {
		static List<String> numbers;

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			assertEquals("content://call_log/calls number=?", uri + " " + selection);
			int size = numbers.size();
			numbers.removeIf(number -> number.equals(args[0]));
			return size - numbers.size();
		}
	}

	@Before
	public void setUpPhone() throws Exception {
		i_ended = 0;
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowServiceManager.addBinderService(Context.TELEPHONY_SERVICE, ITelephony.class, new OldTelephony());
		// The receiver keeps the call's state in statics, which outlive a test.
		for (String name : new String[]{"mLastState", "is_muted", "i_usage_counter"}) {
			Field field = IncomingCallReciever.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("mLastState") ? null : field.getType() == int.class ? (Object) 0 : false);
		}
		call(EXTRA_STATE_IDLE, null);
		// Robolectric's clock starts near 0, a phone's far past the 3 s in which the app logs one call.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
	}

	/** Sends the phone's PHONE_STATE broadcast to whichever receiver the manifest registers. */
	void call(String state, String number) {
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
		if (number != null)
			intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		app.sendBroadcast(intent);
		idle();
	}

	/** A call from number that rings, then ends; true when the phone hung up on it. */
	boolean ring(String number) {
		int i_before = i_ended;
		call(EXTRA_STATE_RINGING, number);
		call(EXTRA_STATE_IDLE, null);
		// The app logs at most one call in 3 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return i_ended > i_before;
	}

	/** The call log without the times. */
	List<String> calls() throws Exception {
		List<String> calls = new ArrayList<>();
		for (String line : read("calllog.txt"))
			calls.add(line.substring(0, line.lastIndexOf("::")));
		return calls;
	}

	void rules(int i_nocallerid, int i_notincontacts, int i_donotcalldb, int i_whitelist) {
		utils.i_nocallerid = i_nocallerid;
		utils.i_notincontacts = i_notincontacts;
		utils.i_donotcalldb = i_donotcalldb;
		utils.i_whiltelist = i_whitelist;
		utils.get_pref_record(true, app);
	}

	boolean ringerMuted() {
		return ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_RING);
	}

	@Test
	public void blacklistHangsUpOnWholeNumbersLastDigitsAndWildcards() throws Exception {
		write("blacklist_callers.txt",
				"Office::5550100 5550111::0::5::0::true::false::default::false",
				"Agency::02125551234::0::5::1::false::false::default::false",
				"Toll free::800*::0::5::0::false::false::default::false",
				"Robocalls::*777::0::5::6::false::false::default::false",
				"Old friend::5550999::0::5::0::false::true::default::false");

		call(EXTRA_STATE_RINGING, "555-0111");
		assertEquals(1, i_ended);
		assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertTrue(ringerMuted());
		call(EXTRA_STATE_IDLE, null);
		assertFalse(ringerMuted());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse("whole number only", ring("15550100"));
		assertTrue(ring("+90 212 555 1234"));
		assertTrue(ring("8005550142"));
		assertTrue(ring("5551234777"));
		assertFalse("disabled", ring("5550999"));

		assertEquals(asList("Unknown::5550111::true", "Unknown::15550100::false", "Unknown::902125551234::true",
				"Unknown::8005550142::true", "Unknown::5551234777::true", "Unknown::5550999::false"), calls());
	}

	@Test
	public void noCallerIdRuleHangsUp() throws Exception {
		rules(1, 0, 0, 0);
		assertTrue(ring(null));
		assertEquals(asList("Unknown::No Caller ID::true"), calls());
	}

	@Test
	public void notInContactsRuleHangsUpOnStrangers() throws Exception {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		rules(0, 1, 0, 0);
		assertFalse(ring("5550102"));
		assertTrue(ring("5550177"));
		assertEquals(asList("Ann Lee::5550102::false", "Unknown::5550177::true"), calls());
	}

	@Test
	public void doNotCallListRuleHangsUpOnListedNumbers() throws Exception {
		write("do_not_call_list.txt", "8005550100", "8885550111");
		rules(0, 0, 1, 0);
		assertTrue(ring("18885550111"));
		assertFalse(ring("5550102"));
		assertEquals(asList("Unknown::18885550111::true", "Unknown::5550102::false"), calls());
	}

	@Test
	public void notInWhitelistRuleLetsOnlyTheWhitelistRing() throws Exception {
		write("whitelist_callers.txt", "Ann Lee::5550102::0::5::6::false::false::default::false", "Bob::5550103::0::5::6::false::false::default::false");
		rules(0, 0, 0, 1);
		assertFalse(ring("5550103"));
		assertTrue(ring("5550177"));
		assertEquals(asList("Unknown::5550103::false", "Unknown::5550177::true"), calls());
	}

	@Test
	public void callThatNoRuleStopsRingsAndIsLoggedAtIdle() throws Exception {
		write("blacklist_callers.txt", "Office::5550100::0::5::0::false::false::default::false", "Toll free::800*::0::5::0::false::false::default::false");
		call(EXTRA_STATE_RINGING, "5550142");
		assertFalse(ringerMuted());
		assertFalse(file("calllog.txt").exists());
		call(EXTRA_STATE_IDLE, null);
		assertEquals(asList("Unknown::5550142::false"), calls());
		assertEquals(0, i_ended);
	}

	@Test
	public void anInstallThatFailsTheSignatureCheckStopsNoCallAndLetsItRing() throws Exception {
		write("blacklist_callers.txt", "Office::5550100::0::5::0::false::false::default::false");
		String s_signature = utils.s_default_mp3;
		utils.s_default_mp3 = "another signature";
		try {
			call(EXTRA_STATE_RINGING, "5550100");
			assertEquals(0, i_ended);
			assertFalse(ringerMuted());
		} finally {
			utils.s_default_mp3 = s_signature;
		}
	}

	@Test
	public void pickUpAndHangUpAnswersThenHangsUpAfterTheDelay() throws Exception {
		write("blacklist_callers.txt", "Survey::5550150::1::0::0::true::false::default::false", "Office::5550100::0::5::0::false::false::default::false");
		call(EXTRA_STATE_RINGING, "5550150");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertEquals(null, shadowOf(app).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		AcceptCallActivity accept = Robolectric.buildActivity(AcceptCallActivity.class, nextStarted(AcceptCallActivity.class)).create().get();

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		KeyEvent down = sent.get(sent.size() - 2).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		KeyEvent up = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		assertEquals(KeyEvent.KEYCODE_HEADSETHOOK + " " + KeyEvent.ACTION_DOWN + " " + KeyEvent.ACTION_UP, down.getKeyCode() + " " + down.getAction() + " " + up.getAction());
		assertTrue(accept.isFinishing());
		call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		assertEquals("hangs up after the delay, not before", 0, i_ended);
		for (int i = 0; i < 100 && i_ended == 0; i++)
			Thread.sleep(50);
		assertEquals(1, i_ended);
		call(EXTRA_STATE_IDLE, null);
		assertEquals(asList("Unknown::5550150::true"), calls());
	}

	@Test
	public void blockedEntryWithDeleteLogLeavesThePhonesCallLog() throws Exception {
		CallLogProvider.numbers = new ArrayList<>(asList("5550170", "5550180", "5550170"));
		Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
		write("blacklist_callers.txt", "Spam::5550170::0::5::0::false::false::default::true", "Pest::5550180::0::5::0::false::false::default::false");
		assertTrue(ring("5550170"));
		assertTrue(ring("5550180"));
		assertEquals(asList("5550180"), CallLogProvider.numbers);
	}

	@Test
	public void everyTwentiethCallPostsTheUpgradeNotice() throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 1; i < 20; i++)
			ring("55501" + (10 + i));
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
		ring("5550130");
		Notification notice = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aSecondNotificationOpensTheAppWithItsOwnExtra() throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		utils.show_notifiation(app, 1, "Buzz Off", "first", R.drawable.ic_bell_32x32, "first");
		utils.show_notifiation(app, 2, "Buzz Off", "second", R.drawable.ic_bell_32x32, "second");
		Notification second = shadowOf(manager).getNotification(2);
		assertEquals("second", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("extra_tag"));
	}
}
