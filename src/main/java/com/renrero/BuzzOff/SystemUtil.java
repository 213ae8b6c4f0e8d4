package com.renrero.BuzzOff;

import android.os.Build;

public class SystemUtil {

	/**
	 * True on Android 5.0 (API 21) and later, where the Storage Access Framework can write to the SD
	 * card.
	 */
	public static boolean isAndroid5() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
}
