package com.renrero.BuzzOff;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by IncomingCallReciever for "Pick up and hang up": answers the ringing call, has it ended
 * after the hangup delay, and closes. It shows nothing.
 */
public class AcceptCallActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IncomingCallReciever reciever = new IncomingCallReciever();
		reciever.pickup_call();

		// The delay is a position in the hangup delay list, whose label gives the seconds.
		String s_delay = getResources().getStringArray(R.array.hangup_delay)[IncomingCallReciever.i_hangup_delay];
		reciever.timer.schedule(reciever.new Task(), Integer.parseInt(utils.stripNonDigits(s_delay)) * 1000L);

		finish();
	}
}
