package com.renrero.BuzzOff;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

public class MainActivityTest extends AppTestCase {

	/** The README's start command: the launcher's start, saved as target/screens/main.png. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void launcherStartsThreeTabsEachShowingItsOwnList() throws Exception {
		write("calllog.txt", "Unknown::5550101::true::2026-12-01 09:15:00 AM", "Ann Lee::5550102::false::2026-12-02 06:30:00 PM");
		write("whitelist_callers.txt", "Ann Lee::5550102::0::5::6::false::false::default::false", "Bob::5550103::0::5::6::false::false::default::false");
		write("blacklist_callers.txt", "Telemarketer::5550199::0::5::6::false::false::default::false", "Robocalls::*777::1::5::6::false::true::default::false");

		MainActivity main = startMain();

		TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
		assertEquals(3, tabs.getTabCount());
		for (int i = 0; i < 3; i++)
			assertEquals(MainActivity.s_tab_tiles[i], tabs.getTabAt(i).getText().toString());
		assertEquals(asList("Ann Lee 5550102", "Bob 5550103"), rows(page(main, 1, R.id.call_whitelist_view)));
		assertEquals(asList("Robocalls Disabled", "Telemarketer 5550199"), rows(page(main, 2, R.id.call_blocker_blacklist_view)));
		assertEquals(asList("Ann Lee 5550102", "Unknown 5550101"), rows(page(main, 0, R.id.call_log_view)));

		View screen = main.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/main.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
