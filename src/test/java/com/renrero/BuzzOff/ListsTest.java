package com.renrero.BuzzOff;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class ListsTest extends AppTestCase {

	EditCallBlockerActivity addFrom(MainActivity main, int fab_id) {
		main.findViewById(fab_id).performClick();
		return startNext(EditCallBlockerActivity.class);
	}

	void fill(Activity editor, String name, String phone) {
		((EditText) editor.findViewById(R.id.et_filter_name)).setText(name);
		((EditText) editor.findViewById(R.id.et_phone)).setText(phone);
	}

	/** The check mark: saves, closes, and the tab that opened the editor reloads. */
	void save(MainActivity main, Activity editor) {
		shadowOf(editor).clickMenuItem(android.R.id.home);
		assertTrue(editor.isFinishing());
		returnResult(main, editor);
	}

	@Test
	public void whitelistEntryIsAddedRenamedAndDeleted() throws Exception {
		write("whitelist_callers.txt", "Ann Lee::5550102::0::5::6::false::false::default::false");
		MainActivity main = startMain();
		ListView list = page(main, 1, R.id.call_whitelist_view);

		EditCallBlockerActivity editor = addFrom(main, R.id.fab_whitelist);
		assertEquals(View.GONE, editor.findViewById(R.id.rlayout_mode).getVisibility());
		fill(editor, "Bob", "5550103");
		save(main, editor);
		assertEquals(asList("Ann Lee 5550102", "Bob 5550103"), rows(list));

		tapRow(list, 1);
		editor = startNext(EditCallBlockerActivity.class);
		assertEquals("5550103", ((EditText) editor.findViewById(R.id.et_phone)).getText().toString());
		fill(editor, "Bobby", "5550104");
		save(main, editor);
		assertEquals(asList("Ann Lee 5550102", "Bobby 5550104"), rows(list));
		assertEquals("a renamed entry replaces its line", asList("Ann Lee::5550102::0::5::6::false::false::default::false",
				"Bobby::5550104::0::5::6::false::false::default::false"), read("whitelist_callers.txt"));

		tapRow(list, 0);
		editor = startNext(EditCallBlockerActivity.class);
		MenuBuilder menu = new MenuBuilder(editor);
		editor.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_soundprofile_delete).isVisible());
		shadowOf(editor).clickMenuItem(R.id.action_soundprofile_delete);
		confirm();
		returnResult(main, editor);
		assertEquals(asList("Bobby 5550104"), rows(list));
		assertEquals(asList("Bobby::5550104::0::5::6::false::false::default::false"), read("whitelist_callers.txt"));
	}

	@Test
	public void blacklistEntryKeepsItsOptionsAndADisabledOneIsListedAsDisabled() throws Exception {
		write("blacklist_callers.txt", "Office::5550100::0::5::0::false::false::default::false");
		MainActivity main = startMain();
		ListView list = page(main, 2, R.id.call_blocker_blacklist_view);

		EditCallBlockerActivity editor = addFrom(main, R.id.fab_blacklist);
		assertEquals(View.GONE, editor.findViewById(R.id.rlayout_wallpaper).getVisibility());
		assertEquals(View.GONE, editor.findViewById(R.id.rlayout_delay).getVisibility());
		fill(editor, "Survey", "5550150 *777");
		((Spinner) editor.findViewById(R.id.spinner_sms_block_type)).setSelection(1);
		idle();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.rlayout_delay).getVisibility());
		((Spinner) editor.findViewById(R.id.spinner_hangup_delay)).setSelection(2);
		((Spinner) editor.findViewById(R.id.spinner_match_number)).setSelection(0);
		((Switch) editor.findViewById(R.id.cbox_vibrate)).setChecked(true);
		((Switch) editor.findViewById(R.id.cbox_delete_log)).setChecked(true);
		save(main, editor);

		editor = addFrom(main, R.id.fab_blacklist);
		fill(editor, "Pest", "5550180");
		editor.findViewById(R.id.cbox_disable).performClick();
		assertEquals(View.GONE, editor.findViewById(R.id.rlayouts).getVisibility());
		save(main, editor);

		assertEquals(asList("Office 5550100", "Pest Disabled", "Survey 5550150 *777"), rows(list));
		assertEquals(asList("Office::5550100::0::5::0::false::false::default::false", "Survey::5550150 *777::1::2::0::true::false::default::true",
				"Pest::5550180::0::5::6::false::true::default::false"), read("blacklist_callers.txt"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void lookupFillsNameAndNumbersAndAPickedPhotoShowsInTheRow() throws Exception {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		MainActivity main = startMain();
		ListView list = page(main, 1, R.id.call_whitelist_view);
		EditCallBlockerActivity editor = addFrom(main, R.id.fab_whitelist);

		for (String id : new String[]{"8", "7"}) {
			shadowOf(editor).clickMenuItem(R.id.action_lookup);
			Intent pick = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)));
		}
		assertEquals("Ann Lee", ((EditText) editor.findViewById(R.id.et_filter_name)).getText().toString());
		assertEquals("5550103 5550102", ((EditText) editor.findViewById(R.id.et_phone)).getText().toString());

		File photo = new File(app.getCacheDir(), "face.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		clickText(editor, "Select photo");
		Intent picker = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", picker.getAction() + " " + picker.getType());
		shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		save(main, editor);

		String saved = utils.s_app_folder_path + "/photos/Ann_Lee.png";
		assertEquals(asList("Ann Lee::5550103 5550102::0::5::6::false::false::" + saved + "::false"), read("whitelist_callers.txt"));
		ImageView row_photo = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.img);
		assertEquals(96, ((BitmapDrawable) row_photo.getDrawable()).getBitmap().getWidth());

		write("photos/Ann_Lee.png", "not an image");
		row_photo = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.img);
		assertEquals("a photo that doesn't decode shows the icon", R.drawable.ic_phone, shadowOf(row_photo.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void fourthEntryShowsTheTrialAlertWhoseOkClosesIt() throws Exception {
		write("whitelist_callers.txt", "Ann Lee::5550102::0::5::6::false::false::default::false",
				"Bob::5550103::0::5::6::false::false::default::false", "Cat::5550104::0::5::6::false::false::default::false");
		MainActivity main = startMain();
		page(main, 1, R.id.call_whitelist_view);

		main.findViewById(R.id.fab_whitelist).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This is the trial version.  You can only add 3 contacts.  Please upgrade to the full version.", shadowOf(alert).getMessage());
		Button ok = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("OK " + View.VISIBLE, ok.getText() + " " + ok.getVisibility());
		ok.performClick();
		idle();
		assertFalse(alert.isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void emptyFilterNameIsRefusedAndTheFileStaysAsItWas() throws Exception {
		write("whitelist_callers.txt", "Ann Lee::5550102::0::5::6::false::false::default::false", "Bob::5550103::0::5::6::false::false::default::false");
		MainActivity main = startMain();
		tapRow(page(main, 1, R.id.call_whitelist_view), 1);
		EditCallBlockerActivity editor = startNext(EditCallBlockerActivity.class);
		fill(editor, " ", "5550199");

		shadowOf(editor).clickMenuItem(android.R.id.home);
		assertEquals("Enter a filter name.", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		assertEquals(asList("Ann Lee::5550102::0::5::6::false::false::default::false", "Bob::5550103::0::5::6::false::false::default::false"), read("whitelist_callers.txt"));
	}

	@Test
	public void numbersShowFormattedOnlyWithTheFormatSetting() throws Exception {
		write("whitelist_callers.txt", "A::+15551234567::0::5::6::false::false::default::false", "B::5551234567::0::5::6::false::false::default::false",
				"C::5550103::0::5::6::false::false::default::false", "D::+4420123::0::5::6::false::false::default::false");
		utils.b_format_number = true;
		utils.get_pref_record(true, app);
		assertEquals(asList("A 1-555-123-4567", "B 555-123-4567", "C 5550103", "D +4420123"), rows(page(startMain(), 1, R.id.call_whitelist_view)));

		utils.b_format_number = false;
		utils.get_pref_record(true, app);
		assertEquals(asList("A +15551234567", "B 5551234567", "C 5550103", "D +4420123"), rows(page(startMain(), 1, R.id.call_whitelist_view)));
	}
}
