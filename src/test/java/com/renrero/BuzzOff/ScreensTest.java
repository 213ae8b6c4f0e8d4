package com.renrero.BuzzOff;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

public class ScreensTest extends AppTestCase {
	static final String[] CALLS = {"Unknown::5550101::true::2026-12-01 09:15:00 AM", "Ann Lee::5550102::false::2026-12-02 06:30:00 PM",
			"Unknown::No Caller ID::false::2026-12-03 08:00:00 AM"};

	/** Stands in for the phone's SD card documents: creates the folders that the app asks for. */
	public static class CardDocumentsProvider extends ContactsProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
			assertTrue(method + " " + name, new File(System.getenv("EXTERNAL_STORAGE"), name).mkdir());
			Bundle out = new Bundle();
			out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(extras.getParcelable("uri"), "primary:" + name));
			return out;
		}
	}

	String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	/** Waits for the toast that the copying thread posts when it is done: the latest, once more than shown are. */
	String toastAfter(int shown) throws Exception {
		for (int i = 0; i < 250 && ShadowToast.shownToastCount() <= shown; i++) {
			Thread.sleep(20);
			idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void callLogListsNewestFirstAndDeletesOnlyTheTappedCall() throws Exception {
		write("calllog.txt", CALLS);
		MainActivity main = startMain();
		ListView list = page(main, 0, R.id.call_log_view);
		assertEquals(asList("Unknown No Caller ID", "Ann Lee 5550102", "Unknown 5550101"), rows(list));

		tapRow(list, 1);
		Dialog details = ShadowDialog.getLatestDialog();
		assertEquals("Ann Lee 5550102 2026-12-02 06:30:00 PM", text(details, R.id.txt_msg_title) + " " + text(details, R.id.txt_msg_descr) + " " + text(details, R.id.txt_msg_descr2));
		details.findViewById(R.id.but_delete).performClick();

		assertFalse(details.isShowing());
		assertEquals(asList("Unknown No Caller ID", "Unknown 5550101"), rows(list));
		assertEquals(asList(CALLS[0], CALLS[2]), read("calllog.txt"));
	}

	@Test
	public void blockCallerFromTheCallLogAddsABlacklistEntry() throws Exception {
		write("calllog.txt", CALLS);
		MainActivity main = startMain();
		ListView list = page(main, 0, R.id.call_log_view);
		for (int i : new int[]{0, 2}) {
			tapRow(list, i);
			assertEquals("blocked or no caller ID", View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.but_block_caller).getVisibility());
			ShadowDialog.getLatestDialog().findViewById(R.id.but_close).performClick();
		}

		tapRow(list, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.but_block_caller).performClick();
		EditCallBlockerActivity editor = startNext(EditCallBlockerActivity.class);
		assertEquals("Ann Lee", ((EditText) editor.findViewById(R.id.et_filter_name)).getText().toString());
		shadowOf(editor).clickMenuItem(android.R.id.home);

		assertEquals(asList("Ann Lee::5550102::0::5::6::false::false::default::false"), read("blacklist_callers.txt"));
		assertEquals(asList("Ann Lee 5550102"), rows(page(main, 2, R.id.call_blocker_blacklist_view)));
	}

	@Test
	public void settingsShowTheSavedRulesAndBackSavesAndReloadsTheTabs() throws Exception {
		utils.i_nocallerid = 2;
		utils.i_hangupdelay = 7;
		utils.get_pref_record(true, app);
		write("whitelist_callers.txt", "Ann Lee::5551234567::0::5::6::false::false::default::false", "Bob::5550103::0::5::6::false::false::default::false");
		MainActivity main = startMain();
		ListView list = page(main, 1, R.id.call_whitelist_view);

		shadowOf(main).clickMenuItem(R.id.action_settings);
		PrefsCallBlockerActivity settings = startNext(PrefsCallBlockerActivity.class);
		assertEquals(2, ((Spinner) settings.findViewById(R.id.spinner_no_callerid)).getSelectedItemPosition());
		assertEquals(7, ((Spinner) settings.findViewById(R.id.spinner_hangup_delay)).getSelectedItemPosition());
		((Spinner) settings.findViewById(R.id.spinner_do_not_call)).setSelection(1);
		((Spinner) settings.findViewById(R.id.spinner_whitelist)).setSelection(2);
		((Switch) settings.findViewById(R.id.cbox_format_number)).setChecked(true);
		pressBack(settings);

		String[] saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "BuzzOff_prefs.txt").toPath())).split("::");
		assertEquals("2 0 1 7 2 true", saved[1] + " " + saved[2] + " " + saved[3] + " " + saved[4] + " " + saved[5] + " " + saved[11]);
		assertEquals(asList("Ann Lee 555-123-4567", "Bob 5550103"), rows(list));
	}

	@Test
	public void settingsHelpAndTheDoNotCallListEditor() throws Exception {
		MainActivity main = startMain();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		PrefsCallBlockerActivity settings = startNext(PrefsCallBlockerActivity.class);
		shadowOf(settings).clickMenuItem(R.id.action_help);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("► No Caller ID means the incoming call has no caller ID."));

		clickText(settings, "Edit Do Not Call List");
		confirm();
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT + " " + Uri.fromFile(file("do_not_call_list.txt")) + " text/*", edit.getAction() + " " + edit.getData() + " " + edit.getType());

		// A phone with no text editor.
		shadowOf(app).checkActivities(true);
		clickText(settings, "Edit Do Not Call List");
		confirm();
		assertEquals("No editor found.  Try installing a file manager.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backupCopiesTheAppFolderToTheSdCardAndRestoreBringsItBack() throws Exception {
		File card = new File(System.getenv("EXTERNAL_STORAGE"));
		File copy = new File(card, "BuzzOff");
		if (copy.exists())
			for (String name : new String[]{"photos/Ann_Lee.png", "photos", "whitelist_callers.txt", "calllog.txt", ""})
				new File(copy, name).delete();
		write("calllog.txt", CALLS);
		write("whitelist_callers.txt", "Ann Lee::5550102::0::5::6::false::false::default::false", "Bob::5550103::0::5::6::false::false::default::false");
		file("photos").mkdir();
		write("photos/Ann_Lee.png", "picture");
		MainActivity main = startMain();
		ListView list = page(main, 1, R.id.call_whitelist_view);

		shadowOf(main).clickMenuItem(R.id.action_backup);
		BackupRestoreActivity backup = startNext(BackupRestoreActivity.class);
		assertEquals(card.getPath(), ((Spinner) backup.findViewById(R.id.spinner_type)).getSelectedItem());
		backup.findViewById(R.id.but_backup).performClick();
		confirm();
		ShadowDialog.getLatestDialog().findViewById(R.id.but_ok).performClick();
		Intent picker = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		Robolectric.setupContentProvider(CardDocumentsProvider.class, "com.android.externalstorage.documents");
		Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:");
		int shown = ShadowToast.shownToastCount();
		shadowOf(backup).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		assertEquals("Backup Completed.", toastAfter(shown));
		assertEquals(3, backup.barProgressDialog.getMax());
		assertEquals(3, backup.barProgressDialog.getProgress());
		assertEquals(read("calllog.txt"), Files.readAllLines(new File(copy, "calllog.txt").toPath()));
		assertEquals(asList("picture"), Files.readAllLines(new File(copy, "photos/Ann_Lee.png").toPath()));

		// The folder picker's answer is kept: the next backup asks for nothing.
		shown = ShadowToast.shownToastCount();
		backup.findViewById(R.id.but_backup).performClick();
		confirm();
		assertEquals("Backup Completed.", toastAfter(shown));
		assertNull(shadowOf(app).getNextStartedActivity());

		// The backup on the card, as another phone left it.
		Files.write(new File(copy, "whitelist_callers.txt").toPath(), asList("Cat::5550104::0::5::6::false::false::default::false"));
		shown = ShadowToast.shownToastCount();
		backup.findViewById(R.id.but_restore).performClick();
		confirm();
		assertEquals("Restore Completed.", toastAfter(shown));
		pressBack(backup);
		returnResult(main, backup);
		assertEquals(asList("Cat 5550104"), rows(list));
		assertEquals(asList(CALLS), read("calllog.txt"));
	}

	/** Names path as the SD card, as the phone's EXTERNAL_STORAGE does; gives the card it named before. */
	@SuppressWarnings("unchecked")
	String useCard(String path) throws Exception {
		Map<String, String> env = System.getenv();
		Field field = env.getClass().getDeclaredField("m");
		field.setAccessible(true);
		return ((Map<String, String>) field.get(env)).put("EXTERNAL_STORAGE", path);
	}

	@Test
	public void backupWithNoSdCardDisablesBothButtons() throws Exception {
		String card = useCard(new File("target/storage").getAbsolutePath());
		try {
			MainActivity main = startMain();
			shadowOf(main).clickMenuItem(R.id.action_backup);
			BackupRestoreActivity backup = startNext(BackupRestoreActivity.class);
			assertFalse(backup.findViewById(R.id.but_backup).isEnabled());
			assertFalse(backup.findViewById(R.id.but_restore).isEnabled());
		} finally {
			useCard(card);
		}
	}

	@Test
	public void backupThatCannotWriteToTheCardReportsAnError() throws Exception {
		write("calllog.txt", CALLS);
		// The folder picker was answered before.
		Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:");
		utils.save_uri(tree);
		app.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// A card that was taken out after it was listed: its BuzzOff folder can't be made.
		String card = useCard(new File("target/removed/sdcard").getAbsolutePath());
		try {
			MainActivity main = startMain();
			shadowOf(main).clickMenuItem(R.id.action_backup);
			BackupRestoreActivity backup = startNext(BackupRestoreActivity.class);
			int shown = ShadowToast.shownToastCount();
			backup.findViewById(R.id.but_backup).performClick();
			confirm();
			assertEquals("Error in Backup.", toastAfter(shown + 1));
			assertTrue(ShadowToast.showedToast("Error creating folder."));

			// A file stands where the card's BuzzOff folder goes, so calllog.txt can't be written.
			File blocked = new File("target/blocked/sdcard");
			blocked.mkdirs();
			Files.write(new File(blocked, "BuzzOff").toPath(), asList("not a folder"));
			useCard(blocked.getAbsolutePath());
			shadowOf(main).clickMenuItem(R.id.action_backup);
			backup = startNext(BackupRestoreActivity.class);
			shown = ShadowToast.shownToastCount();
			backup.findViewById(R.id.but_backup).performClick();
			confirm();
			assertEquals("Error in Backup.", toastAfter(shown));
		} finally {
			useCard(card);
		}
	}

	@Test
	public void settingsAreSavedAndReadWithNoExternalStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
		MainActivity main = startMain();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		PrefsCallBlockerActivity settings = startNext(PrefsCallBlockerActivity.class);
		((Spinner) settings.findViewById(R.id.spinner_hangup_delay)).setSelection(7);
		pressBack(settings);
		shadowOf(main).clickMenuItem(R.id.action_settings);
		assertEquals(7, ((Spinner) startNext(PrefsCallBlockerActivity.class).findViewById(R.id.spinner_hangup_delay)).getSelectedItemPosition());
	}

	@Test
	public void aboutLinksStoreButtonsAndOk() throws Exception {
		MainActivity main = startMain();
		shadowOf(main).clickMenuItem(R.id.action_about);
		AboutActivity about = startNext(AboutActivity.class);
		for (int id : new int[]{R.id.textViewWebsite, R.id.email_text}) {
			Spanned link = (Spanned) ((TextView) about.findViewById(id)).getText();
			assertTrue(link.getSpans(0, link.length(), URLSpan.class)[0].getURL().matches("https://www.example.com|mailto:support@mail.example"));
		}

		// A phone without the store.
		shadowOf(app).checkActivities(true);
		clickText(about, "Google Play");
		assertEquals("Google Play not installed", ShadowToast.getTextOfLatestToast());
		shadowOf(app).checkActivities(false);
		clickText(about, "Add review");
		assertEquals("market://details?id=com.renrero.BuzzOff", shadowOf(app).getNextStartedActivity().getData().toString());

		clickText(about, "OK");
		assertTrue(about.isFinishing());
		shadowOf(main).clickMenuItem(R.id.action_about);
		pressBack(startNext(AboutActivity.class));
	}
}
