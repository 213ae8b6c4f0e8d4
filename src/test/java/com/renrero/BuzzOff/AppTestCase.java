package com.renrero.BuzzOff;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts each test from a new app folder, and joins the screens as the app and the system do. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	Application app;

	@Before
	public void resetApp() {
		app = RuntimeEnvironment.getApplication();
		// Settings live in statics, which outlive a test.
		utils.i_nocallerid = utils.i_notincontacts = utils.i_donotcalldb = utils.i_whiltelist = 0;
		utils.i_hangupdelay = 4;
		utils.b_format_number = false;
		utils.l_last_timestamp = 0;
		utils.get_pref_record(false, app);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
	}

	File file(String name) {
		return new File(utils.s_app_folder_path, name);
	}

	void write(String name, String... lines) throws Exception {
		Files.write(file(name).toPath(), Arrays.asList(lines));
	}

	List<String> read(String name) throws Exception {
		return Files.readAllLines(file(name).toPath());
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that the manifest names for the launcher, as a phone's launcher does. */
	MainActivity startMain() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
		intent.setClassName(app, info.activityInfo.name);
		return (MainActivity) Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
	}

	/** The next activity that the app asked to start, which must be of type. */
	Intent nextStarted(Class<? extends Activity> type) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("started " + intent);
		return intent;
	}

	/** Starts the next activity that the app asked for, as the system would. */
	<T extends Activity> T startNext(Class<T> type) {
		T activity = Robolectric.buildActivity(type, nextStarted(type)).setup().get();
		idle();
		return activity;
	}

	/** Hands the result of started back to the activity that asked for it. */
	void returnResult(Activity from, Activity started) {
		shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
		idle();
	}

	/** Selects tab i of the main screen and gives the list that its page shows. */
	ListView page(MainActivity main, int i, int list_id) {
		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(i).select();
		idle();
		return (ListView) main.findViewById(list_id);
	}

	/** Each row of the list as "title description". */
	List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.title)).getText() + " " + ((TextView) row.findViewById(R.id.description)).getText());
		}
		return rows;
	}

	/** The positive button of the alert on screen. */
	void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Clicks the view that shows text, as a finger would. */
	void clickText(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		idle();
	}

	void tapRow(ListView list, int i) {
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}
}
