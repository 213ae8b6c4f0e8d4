/*
 * One fragment class serves three tabs, chosen by comparing its EXTRA_MESSAGE argument with
 * MainActivity.s_tab_tiles[1] (whitelist), [2] (blacklist) or anything else (call log). Each tab
 * reads a "::"-separated text file under utils.s_app_folder_path into an ActionItem list shown
 * through a MainAdapter. The add button and row taps open EditCallBlockerActivity; its result, or
 * a resume after a pause, re-reads the files and redraws the lists. A call-log tap opens a dialog
 * that can start blacklisting the caller or delete the entry by rewriting calllog.txt. When
 * utils.b_full_version is false, adding is refused once a list holds three entries.
 */
package com.renrero.BuzzOff;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MyFragment extends Fragment {
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	/**
	 * Request codes matched in onActivityResult; they equal the caller_type extra sent with each
	 * request.
	 */
	private final static int ID_WHITELIST_CALLERS = 1;
	private final static int ID_BLACKLIST_CALLERS = 2;

	/**
	 * Only the list for the tab this instance shows is created; the other two lists and their
	 * views stay null.
	 */
	ArrayList<ActionItem> m_CallLogActions;
	ArrayList<ActionItem> m_WhiteListActions;
	ArrayList<ActionItem> m_BlackListActions;
	private ListView m_WhiteListView;
	private ListView m_BlackListView;
	private ListView m_CallLogView;
	private ArrayAdapter m_WhiteListArrayAdapter;
	private ArrayAdapter m_BlackListArrayAdapter;
	private ArrayAdapter m_CallLogArrayAdapter;
	/**
	 * Indexed by the numeric action field of blacklist lines (0 to 2); the call log uses 0 for
	 * blocked calls and 2 otherwise.
	 */
	static final int[] i_icons = {R.drawable.ic_hangup_caller, R.drawable.ic_pickup_hangup, R.drawable.ic_phone};
	/**
	 * Set in onPause so that onResume reloads only when coming back, not on the first resume.
	 */
	boolean b_is_paused = false;
	/**
	 * Reset and recounted only by read_blacklist_filters; it feeds the trial limit in the call-log
	 * dialog.
	 */
	int i_total_blacklist = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The message becomes the argument that onCreateView uses to pick the tab.
	 */
	public static final MyFragment newInstance(String message) {
		MyFragment f = new MyFragment();
		Bundle bdl = new Bundle(1);
		bdl.putString(EXTRA_MESSAGE, message);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getArguments() is non-null only for instances made through newInstance.
		String message = getArguments().getString(EXTRA_MESSAGE);
		View v;
		utils.get_pref_record(false, getActivity());

		if (message.equals(MainActivity.s_tab_tiles[1])) {
			v = inflater.inflate(R.layout.content_whitelist, container, false);

			FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab_whitelist);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A size above 2 means three entries already exist, the trial maximum.
					if (!utils.b_full_version && m_WhiteListActions.size() > 2) {
						utils.show_alert_message(getActivity(), "This is the trial version.  You can only add 3 contacts.  Please upgrade to the full version.");
					} else {
						Intent intent = new Intent(getActivity(), EditCallBlockerActivity.class);
						// An empty filter_name asks the editor for a new entry; row taps pass the
						// row's s_name instead.
						intent.putExtra("filter_name", "");
						intent.putExtra("caller_type", 1);
						startActivityForResult(intent, ID_WHITELIST_CALLERS);
					}
				}
			});

			// The list must exist before it is read and before the adapter wraps it; the readers
			// refill this same object, so invalidateViews is enough to show new data.
			m_WhiteListActions = new ArrayList<ActionItem>();
			read_whitelist_filters();
			m_WhiteListView = (ListView) v.findViewById(R.id.call_whitelist_view);
			m_WhiteListArrayAdapter = new MainAdapter(getActivity(), m_WhiteListActions);
			m_WhiteListView.setAdapter(m_WhiteListArrayAdapter);
			m_WhiteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					Intent intent = new Intent(getActivity(), EditCallBlockerActivity.class);
					intent.putExtra("filter_name", m_WhiteListActions.get(i).s_name);
					intent.putExtra("caller_type", 1);
					startActivityForResult(intent, ID_WHITELIST_CALLERS);
				}
			});
		} else if (message.equals(MainActivity.s_tab_tiles[2])) {
			v = inflater.inflate(R.layout.content_call_blocker, container, false);

			FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab_blacklist);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!utils.b_full_version && m_BlackListActions.size() > 2) {
						utils.show_alert_message(getActivity(), "This is the trial version.  You can only add 3 contacts.  Please upgrade to the full version.");
					} else {
						Intent intent = new Intent(getActivity(), EditCallBlockerActivity.class);
						intent.putExtra("filter_name", "");
						intent.putExtra("caller_type", 2);
						startActivityForResult(intent, ID_BLACKLIST_CALLERS);
					}
				}
			});

			m_BlackListActions = new ArrayList<ActionItem>();
			read_blacklist_filters();
			m_BlackListView = (ListView) v.findViewById(R.id.call_blocker_blacklist_view);
			m_BlackListArrayAdapter = new MainAdapter(getActivity(), m_BlackListActions);
			m_BlackListView.setAdapter(m_BlackListArrayAdapter);
			m_BlackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					Intent intent = new Intent(getActivity(), EditCallBlockerActivity.class);
					intent.putExtra("filter_name", m_BlackListActions.get(i).s_name);
					intent.putExtra("caller_type", 2);
					startActivityForResult(intent, ID_BLACKLIST_CALLERS);
				}
			});
		} else {
			v = inflater.inflate(R.layout.content_calllog, container, false);

			m_CallLogActions = new ArrayList<ActionItem>();
			read_calllog();
			m_CallLogView = (ListView) v.findViewById(R.id.call_log_view);
			m_CallLogArrayAdapter = new MainAdapter(getActivity(), m_CallLogActions);
			m_CallLogView.setAdapter(m_CallLogArrayAdapter);
			m_CallLogView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					// Passes the name, the raw number (s_data2) and the raw date text (s_data1) to
					// the dialog.
					dialog_show_info(m_CallLogActions.get(i).s_name, m_CallLogActions.get(i).s_data2, m_CallLogActions.get(i).s_data1, m_CallLogActions.get(i).b_blocked);
				}
			});
		}
		return v;
	}

	@Override
	public void onResume() {
		if (b_is_paused)
			update_calllog_list();

		b_is_paused = false;
		super.onResume();

	}

	@Override
	public void onPause() {
		b_is_paused = true;
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is ignored, so every return from the editor, including a cancel, re-reads the
		// file.
		if (requestCode == ID_WHITELIST_CALLERS) {
			read_whitelist_filters();
			m_WhiteListView.invalidateViews();
		} else if (requestCode == ID_BLACKLIST_CALLERS) {
			read_blacklist_filters();
			m_BlackListView.invalidateViews();
		}
	}

	/**
	 * Whitelist lines carry the name in field 0, the number in 1, the disabled flag in 6 and the
	 * photo path in 7. Reading stops at end of file or at the first empty line. Any exception,
	 * such as a missing file or a line with fewer than eight fields, quietly ends reading and
	 * keeps the entries already added. Returns true when at least one line was parsed.
	 */
	private boolean read_whitelist_filters() {
		String inName = utils.s_app_folder_path + "/whitelist_callers.txt";
		boolean found = false;

		m_WhiteListActions.clear();
		File infile = new File(inName);

		try (InputStream instream = new FileInputStream(infile);
				BufferedReader in = new BufferedReader(new InputStreamReader(instream))) {
			String line = in.readLine();

			while (line != null && !line.isEmpty()) {
				String[] items = line.split("::");
				// A line made only of separators, such as "::", splits into an empty array and is
				// skipped.
				if (items.length <= 0) {
					line = in.readLine();
					continue;
				}
				found = true;
				ActionItem action_item = new ActionItem();
				action_item.s_display_name = items[0];
				action_item.s_name = items[0];
				action_item.i_icon = R.drawable.ic_phone;
				action_item.s_data1 = "";
				action_item.s_data2 = "";
				action_item.fontsize = utils.i_fontsize[utils.i_font_size];
				action_item.font_type = utils.i_font_type;
				action_item.s_photo = items[7];
				// A stored photo path that no longer exists is retried by file name in the photos
				// folder, e.g. "/x/y/a.jpg" becomes s_app_folder_path + "/photos/a.jpg".
				if (!action_item.s_photo.isEmpty()) {
					File f = new File(action_item.s_photo);
					if (!f.exists()) {
						String pic = f.getName();
						pic = utils.s_app_folder_path + "/photos/" + pic;
						action_item.s_photo = pic;
					}
				}

				// parseBoolean is true only for "true" in any letter case; any other text leaves
				// the entry enabled.
				if (Boolean.parseBoolean(items[6]))
					action_item.s_description = "*disabled*";
				else {
					if (utils.b_format_number)
						action_item.s_description = format_phone_number(items[1]);
					else
						action_item.s_description = items[1];
				}
				m_WhiteListActions.add(action_item);

				line = in.readLine();
			}
		} catch (Exception e) {
		}

		// Entries are ordered by name, ignoring case.
		if (found)
			Collections.sort(m_WhiteListActions, new AppComparator());

		return found;
	}

	/**
	 * Same line format as the whitelist, but field 2 is parsed as an index into i_icons, so a
	 * non-number or a value outside 0 to 2 throws and ends reading. Photo paths are taken as
	 * stored.
	 */
	private boolean read_blacklist_filters() {
		String inName = utils.s_app_folder_path + "/blacklist_callers.txt";
		boolean found = false;

		m_BlackListActions.clear();
		i_total_blacklist = 0;
		File infile = new File(inName);

		try (InputStream instream = new FileInputStream(infile);
				BufferedReader in = new BufferedReader(new InputStreamReader(instream))) {
			String line = in.readLine();

			while (line != null && !line.isEmpty()) {
				String[] items = line.split("::");
				if (items.length <= 0) {
					line = in.readLine();
					continue;
				}

				found = true;
				ActionItem action_item = new ActionItem();
				action_item.s_display_name = items[0];
				action_item.s_name = items[0];
				action_item.i_icon = i_icons[Integer.parseInt(items[2])];
				action_item.s_data1 = "";
				action_item.s_data2 = "";
				action_item.fontsize = utils.i_fontsize[utils.i_font_size];
				action_item.font_type = utils.i_font_type;
				action_item.s_photo = items[7];

				if (Boolean.parseBoolean(items[6]))
					action_item.s_description = "*disabled*";
				else {
					if (utils.b_format_number)
						action_item.s_description = format_phone_number(items[1]);
					else
						action_item.s_description = items[1];
				}

				m_BlackListActions.add(action_item);
				line = in.readLine();
			}
		} catch (Exception e) {
		}

		if (found) {
			// The count is taken only when a line was parsed; otherwise it stays at the 0 set
			// above.
			i_total_blacklist = m_BlackListActions.size();
			Collections.sort(m_BlackListActions, new AppComparator());
		}

		return found;
	}

	/**
	 * Call-log lines carry the name in field 0, the number in 1, the blocked flag in 2 and the
	 * date in 3. s_datetime stores the parsed date as epoch milliseconds in decimal text so
	 * DateComparator can order entries.
	 */
	private boolean read_calllog() {
		String inName = utils.s_app_folder_path + "/calllog.txt";
		boolean found = false;

		m_CallLogActions.clear();
		File infile = new File(inName);

		try (InputStream instream = new FileInputStream(infile);
				BufferedReader in = new BufferedReader(new InputStreamReader(instream))) {
			String line = in.readLine();
			// hh is the 12-hour clock, so the trailing AM/PM marker is required for parsing.
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");

			while (line != null && !line.isEmpty()) {
				String[] items = line.split("::");
				if (items.length <= 0) {
					line = in.readLine();
					continue;
				}
				found = true;
				ActionItem action_item = new ActionItem();
				action_item.s_display_name = items[0];
				action_item.s_name = items[0];
				action_item.b_blocked = Boolean.parseBoolean(items[2]);
				if (Boolean.parseBoolean(items[2]))
					action_item.i_icon = i_icons[0];
				else
					action_item.i_icon = i_icons[2];
				action_item.s_data1 = items[3];
				action_item.s_data2 = items[1];
				action_item.fontsize = utils.i_fontsize[utils.i_font_size];
				action_item.font_type = utils.i_font_type;
				action_item.s_photo = "default";
				// A date that does not match the pattern throws, which ends reading at this line.
				action_item.s_datetime = "" + f.parse(items[3]).getTime();
				if (utils.b_format_number)
					action_item.s_description = format_phone_number(items[1]);
				else
					action_item.s_description = items[1];

				m_CallLogActions.add(action_item);
				line = in.readLine();
			}
		} catch (Exception e) {
		}

		if (found)
			Collections.sort(m_CallLogActions, new DateComparator());

		return found;
	}

	/**
	 * Orders items by s_name ascending, ignoring case.
	 */
	class AppComparator implements Comparator<ActionItem> {
		public int compare(ActionItem app1, ActionItem app2) {
			return app1.s_name.compareToIgnoreCase(app2.s_name);
		}
	}

	class DateComparator implements Comparator<ActionItem> {
		public int compare(ActionItem app1, ActionItem app2) {
			// Arguments are swapped to put the newest first; comparing millisecond strings matches
			// numeric order only while all values have the same number of digits.
			return app2.s_datetime.compareToIgnoreCase(app1.s_datetime);
		}
	}

	/**
	 * Reloads and redraws whichever list views this instance built; the null checks skip the tabs
	 * it does not show.
	 */
	public void update_calllog_list() {
		try {
			if (m_CallLogView != null) {
				read_calllog();
				m_CallLogView.invalidateViews();
			}
			if (m_BlackListView != null) {
				read_blacklist_filters();
				m_BlackListView.invalidateViews();
			}
			if (m_WhiteListView != null) {
				read_whitelist_filters();
				m_WhiteListView.invalidateViews();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shows one call-log entry with Close, Block and Delete buttons; the final parameters are
	 * captured by the button listeners.
	 */
	void dialog_show_info(final String name, final String number, final String date, final boolean blocked) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.layout_dialog);
		dialog.setTitle("CallLog Detail");

		// set the custom dialog components - text and buttons
		TextView text = (TextView) dialog.findViewById(R.id.txt_msg_title);
		text.setText(name);

		TextView desc = (TextView) dialog.findViewById(R.id.txt_msg_descr);
		desc.setText(number);

		TextView desc2 = (TextView) dialog.findViewById(R.id.txt_msg_descr2);
		desc2.setText(date);

		Button dialogButton = (Button) dialog.findViewById(R.id.but_close);

		// if button is clicked, close the custom dialog
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button dialogViewButton = (Button) dialog.findViewById(R.id.but_block_caller);
		dialogViewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				// Uses the count from the last blacklist read by this instance.
				if (!utils.b_full_version && i_total_blacklist > 2) {
					utils.show_alert_message(getActivity(), "This is the trial version.  You can only add 3 contacts.  Please upgrade to the full version from the main screen.");
				} else {
					Intent intent = new Intent(getActivity(), EditCallBlockerActivity.class);
					// new_spam with name and number asks the editor to prefill a new blacklist
					// entry; startActivity means onActivityResult is not called on return.
					intent.putExtra("new_spam", true);
					intent.putExtra("name", name);
					intent.putExtra("number", number);
					intent.putExtra("caller_type", 2);
					startActivity(intent);
				}
			}
		});
		Button dialogStopButton = (Button) dialog.findViewById(R.id.but_delete);
		dialogStopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rebuilds the stored line prefix: blocked prints as "true" or "false", and date
				// is the raw field 3 text. Every line starting with this prefix is removed.
				if (delete_call_log(name + "::" + number + "::" + blocked + "::" + date)) {
					read_calllog();
					m_CallLogView.invalidateViews();
				}
				dialog.dismiss();
			}
		});

		// Block is hidden for calls that were already blocked and for calls without a number.
		if (blocked || number.equals("No Caller ID"))
			dialogViewButton.setVisibility(View.GONE);

		dialog.show();
	}

	/**
	 * Copies every line not starting with old_data into calllog.tmp, then swaps it in for
	 * calllog.txt. Copying stops at the first empty line, so later lines are not carried over.
	 * Returns true even when no line matched; on an exception it shows the error in a toast and
	 * returns false.
	 */
	private synchronized boolean delete_call_log(String old_data) {
		boolean b_found = false;

		String inName = utils.s_app_folder_path + "/calllog.txt";
		String outName = utils.s_app_folder_path + "/calllog.tmp";
		File infile = new File(inName);
		File outfile = new File(outName);

		try {
			InputStream instream = new FileInputStream(infile);
			BufferedReader in = new BufferedReader(new InputStreamReader(instream));

			PrintWriter out = new PrintWriter(outfile);

			String line = in.readLine();
			while (line != null && !line.isEmpty()) {
				if (!line.startsWith(old_data))
					out.println(line);
				line = in.readLine();
			}
			in.close();
			out.flush();
			out.close();
			// The original is deleted first so the temporary file can take its name.
			infile.delete();
			outfile.renameTo(infile);
			Toast.makeText(getActivity(), "Call log deleted.", Toast.LENGTH_SHORT).show();
			b_found = true;
		} catch (Exception e) {
			Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
		}

		return b_found;
	}

	/**
	 * Drops a leading "+" and groups by length: 11 characters give 1-3-3-4 and 10 give 3-3-4, e.g.
	 * "+12345678901" becomes "1-234-567-8901". Any other length returns the input unchanged, plus
	 * sign included.
	 */
	String format_phone_number(String number)
	{
		String num = number;
		
		if (num.startsWith("+"))
			num = num.substring(1);
		
		if (num.length() == 11) {
			MessageFormat phoneMsgFmt = new MessageFormat("{0}-{1}-{2}-{3}");
			String[] phoneNumArr = new String[]{num.substring(0, 1), num.substring(1, 4), num.substring(4, 7), num.substring(7)};
			return phoneMsgFmt.format(phoneNumArr);
		}
		if (num.length() == 10) {
			MessageFormat phoneMsgFmt = new MessageFormat("{0}-{1}-{2}");
			String[] phoneNumArr = new String[]{num.substring(0, 3), num.substring(3, 6), num.substring(6)};
			return phoneMsgFmt.format(phoneNumArr);
		}
		return number;
	}
}
