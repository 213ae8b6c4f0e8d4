/*
 * Lets the user create, edit or delete one whitelist or blacklist call filter. Each filter is one
 * line of a text file in the app folder, with its fields joined by "::". onCreate reads the intent
 * extras and either prefills a name and number or loads an existing line through
 * get_whitelist_filter into the activity's fields, which then fill the widgets; whitelist mode
 * hides the blocking options and blacklist mode hides the photo row. The check-mark home button
 * runs save_form_data, which reads the widgets back into the same fields, builds the record and
 * hands it to save_filter to rewrite or append the file. The contact picker (request 88) and the
 * image picker (FILE_SELECT_CODE) fill in the number, name and photo, with READ_CONTACTS checked
 * through check_permissions and onRequestPermissionsResult.
 */
package com.renrero.BuzzOff;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;

public class EditCallBlockerActivity extends AppCompatActivity {

    /**
     * Values of the "caller_type" extra; they also choose between the whitelist and blacklist
     * files in get_whitelist_filter and save_filter.
     */
    private static final int ID_WHITELIST_CALLERS = 1;
    private static final int ID_BLACKLIST_CALLERS = 2;
    /**
     * Becomes true only when get_whitelist_filter finds a line for the passed name; it decides
     * whether save_filter rewrites the file or appends to it, and whether the Delete menu item is
     * shown.
     */
    boolean b_edit_user = false;

    /**
     * s_orignal_name keeps the name the filter was loaded under and is the key save_filter uses to
     * find and replace its line; s_photo stays "default" until a photo path is set.
     */
    String s_orignal_name = "", s_phone = "", s_filter_name = "",s_photo="default";
    boolean b_vibrate = false, b_disable = false,b_delete_log=false;
    /**
     * Spinner positions stored as they are in the record, so the defaults preselect delay position
     * 5 and match position 6.
     */
    int i_type = 0, i_delay_hangup = 5,i_match_number=6;
    int i_caller_type = ID_WHITELIST_CALLERS;
    EditText et_filter_name, et_phone;
    String contactID;
    private static final int FILE_SELECT_CODE = 10;

    /**
     * Photo waiting to be written by save_contact_photo, either a 96x96 thumbnail from show_photo
     * or a contact photo; each is recycled before it is replaced.
     */
    Bitmap bitmap_contact = null;
    private final int REQUEST_PHONE_PERMISSION = 102;


    Spinner spinner_type, spinner_delay,spinner_match_number;
    Switch sw_vibrate, sw_disable,sw_delete_log;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the slide-in animation to match the reverse animation used when the screen
        // closes.
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);

        setContentView(R.layout.activity_edit_call_blocker);
        setupActionBar();
        utils.get_pref_record(false, this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            i_caller_type = extras.getInt("caller_type", ID_WHITELIST_CALLERS);

            // A new spam entry arrives with its name and number and skips the file lookup, so
            // b_edit_user stays false and saving appends a new line.
            boolean new_spam  = extras.getBoolean("new_spam", false);
            if (new_spam)
            {
                s_orignal_name = extras.getString("name", "");   // filter name
                s_phone = extras.getString("number","");                   // phone number
            }
            else {
                s_orignal_name = extras.getString("filter_name", "");
                // The lookup runs only for a non-empty name, and a match overwrites the default
                // fields before the widgets below are filled from them.
                if (!s_orignal_name.isEmpty())
                    b_edit_user = get_whitelist_filter(s_orignal_name, i_caller_type);
            }
        }

        // Whitelist filters only allow calls, so the block type, vibrate and disable rows are
        // hidden; blacklist mode hides the photo row instead.
        if (i_caller_type == ID_WHITELIST_CALLERS)
        {
            setTitle("Edit Whitelist");
            RelativeLayout rlayout_mode = (RelativeLayout) findViewById(R.id.rlayout_mode);
            RelativeLayout rlayout_sound_vibrate = (RelativeLayout) findViewById(R.id.rlayout_2);
            RelativeLayout rlayout_disable = (RelativeLayout) findViewById(R.id.rlayout_3);
            TextView sms_block_type = (TextView) findViewById(R.id.lb_block_type);
            View vdivider = findViewById(R.id.view_5);
            if (sms_block_type != null) sms_block_type.setVisibility(View.GONE);
            if (rlayout_mode != null) rlayout_mode.setVisibility(View.GONE);
            if (rlayout_sound_vibrate != null) rlayout_sound_vibrate.setVisibility(View.GONE);
            if (rlayout_disable != null) rlayout_disable.setVisibility(View.GONE);
            if (vdivider != null) vdivider.setVisibility(View.GONE);
        }else {
            RelativeLayout rlayout_wallper = (RelativeLayout) findViewById(R.id.rlayout_wallpaper);
            if (rlayout_wallper!=null) rlayout_wallper.setVisibility(View.GONE);
            setTitle("Edit Blacklist");
        }

        // Keeps the soft keyboard closed when the form opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        et_filter_name = (EditText) findViewById(R.id.et_filter_name);
        et_phone = (EditText) findViewById(R.id.et_phone);
        // Widgets are filled only after the optional file load, so they show either the loaded
        // values or the defaults.
        et_filter_name.setText(s_orignal_name);
        et_phone.setText(s_phone);

        sw_vibrate = (Switch) findViewById(R.id.cbox_vibrate);
        sw_disable = (Switch) findViewById(R.id.cbox_disable);
        sw_delete_log = (Switch) findViewById(R.id.cbox_delete_log);

        sw_vibrate.setChecked(b_vibrate);
        sw_disable.setChecked(b_disable);
        sw_delete_log.setChecked(b_delete_log);

        spinner_type = (Spinner) findViewById(R.id.spinner_sms_block_type);
        spinner_delay = (Spinner) findViewById(R.id.spinner_hangup_delay);
        spinner_match_number = (Spinner) findViewById(R.id.spinner_match_number);

        // Selections are positions, not values, matching how save_form_data stores them.
        spinner_delay.setSelection(i_delay_hangup);
        spinner_match_number.setSelection(i_match_number);

        // The type spinner is wired only when the layout has it; every selection change is routed
        // to OnTypeSelected.
        if (spinner_type != null) {
            spinner_type.setSelection(i_type);
            spinner_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                public void onItemSelected(AdapterView<?> parent, View view,int position, long id)
                {
                    EditCallBlockerActivity.this.OnTypeSelected(position);
                }

                public void onNothingSelected(AdapterView<?> arg0)
                {

                }
            });
        }

        // A stored photo is shown only when editing an existing whitelist filter whose photo field
        // is not "default".
        if ((i_caller_type == ID_WHITELIST_CALLERS) && (!s_photo.equals("default"))) {
            if (b_edit_user)
                show_photo(true);
        }


        // Applies the row visibility for the loaded values directly; passing null works because
        // onDisableClicked reads the switch and ignores its view.
        OnTypeSelected(i_type);
        onDisableClicked(null);

        // Posted so it runs after the current message, by which time the action bar is set up; the
        // accept icon makes the home button read as "save".
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) actionBar.setHomeAsUpIndicator(R.drawable.ic_action_accept);
            }
        });
        // Request code 0 is not acted on in onRequestPermissionsResult, so this only prompts for
        // the permission early.
        check_permissions(Manifest.permission.READ_CONTACTS,0);

    }


    /**
     * Position 0 hides the hang-up delay row and position 1 shows it; any other position leaves
     * the row as it is.
     */
    public void OnTypeSelected (int index){

        RelativeLayout rlayout_delay = (RelativeLayout) findViewById(R.id.rlayout_delay);

        if(index == 0)
        {
            rlayout_delay.setVisibility(View.GONE);
        }
        else if(index == 1)
        {
            rlayout_delay.setVisibility(View.VISIBLE);
        }

    }


    /**
     * A checked disable switch hides the grouped options row; the view argument is never read.
     */
    public void onDisableClicked(View view) {

        boolean disable = sw_disable.isChecked();
        RelativeLayout rlayout_disable = (RelativeLayout) findViewById(R.id.rlayouts);

        if (!disable)
            rlayout_disable.setVisibility(View.VISIBLE);
        else
            rlayout_disable.setVisibility(View.GONE);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_sms_blocker, menu);
        // Delete only makes sense for a filter that already exists in the file.
        if (!b_edit_user) {
            MenuItem delete_menu = menu.findItem(R.id.action_soundprofile_delete);
            if (delete_menu != null)
                delete_menu.setVisible(false);
        }
        return true;
    }

    private void setupActionBar() {
        // Get the action bar

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Back closes the screen without saving and plays the reverse slide animation.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            finish();
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        } else
            result = super.onKeyDown(keyCode, event);

        return result;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {

            // Home saves and closes; if validation fails the screen stays open with the toast from
            // save_form_data.
            case android.R.id.home:
                if (save_form_data()) {
                    finish();
                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                }
                return result;
            // After confirmation, save_filter is called with the delete flag so the line keyed by
            // the original name is dropped and nothing is appended; the file at s_photo is removed
            // if it exists.
            case R.id.action_soundprofile_delete:
            {

                new AlertDialog.Builder(this)
                        .setTitle("BuzzOff")
                        .setMessage("Delete filter " + s_orignal_name + "?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                save_filter(s_orignal_name, "",true);

                                File f = new File(s_photo);
                                if (f.exists()) f.delete();
                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

            }
            break;
            // If the permission is already held, the picker opens now; otherwise check_permissions
            // requests it with code 1 and onRequestPermissionsResult opens the picker once it is
            // granted.
            case R.id.action_lookup:
                if (check_permissions(Manifest.permission.READ_CONTACTS,1))
                {
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, 88);
                }
                break;

            case R.id.action_help:
            {
                // Blacklist help returns early; every other caller type falls through to the
                // whitelist text.
                if (i_caller_type == ID_BLACKLIST_CALLERS)
                {
                    new AlertDialog.Builder(this)
                            .setTitle("Blacklist")
                            .setMessage("Blacklist callers will be blocked.  You can set to Hangup or Pickup and Hangup.\n\n" +
                                    "\u25BA Enter the filter name, select the Block Type and enter the phone number.\n\n" +
                                    "\u25BA When entering a phone number DO NOT put SPACE in the number.  The SPACE is to separate multiple numbers\n\n" +
                                    "\u25BA Use the wildcard * for filtering. Eg: *456 will block all calls ending in 456 or 1800* will block all calls starting with 1800.  This is useful to block area codes.\n\n" +
                                    "\u25BA You can set to delete the call log from the Phone application\n\n" +
                                    "\u25BA By default BuzzOff matches the last 10 digits.  You can set to match the phone number exact.\n\n" +
                                    "\u25BA To save changes select the Check Mark\n\n" +
                                    "\u25BA To cancel changes press the back arrow key")
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create()
                            .show();
                    return result;
                }

                new AlertDialog.Builder(this)
                        .setTitle("Whitelist")
                        .setMessage("Whitelist callers are allow to call you.  You can set to block all other callers not in the Whitelist in the Settings screen.\n\n" +
                                "This is very useful if you only want to receive calls from certain people.\n\n" +
                                "\u25BA Enter the filter name and the phone number.\n\n" +
                                "\u25BA When entering a phone number DO NOT put SPACE in the number.  The SPACE is to separate multiple numbers\n\n" +
                                "\u25BA Use the wildcard * for filtering. Eg: *456 will allow all calls ending in 456 or 1800* will allow all calls starting with 1800.  This is useful for area codes.\n\n" +
                                "\u25BA To save changes select the Check Mark\n\n" +
                                "\u25BA To cancel changes press the back arrow key")
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create()
                        .show();
            }
            return result;

            default:
                break;
        }
        // Unhandled items, plus the delete and lookup cases that break out of the switch, are
        // passed on to the superclass.
        result = super.onOptionsItemSelected(item);
        return result;
    }


    /**
     * Validates the name and then the number, both trimmed, and returns false with a toast and
     * focus on the first empty field; otherwise it writes the record and returns true.
     */
    private boolean save_form_data() {

        boolean saved = false;

        s_filter_name = et_filter_name.getText().toString().trim();
        if (s_filter_name.isEmpty()) {
            Toast.makeText(this, "Enter a filter name.", Toast.LENGTH_SHORT).show();
            et_filter_name.requestFocus();
            return saved;
        }

        s_phone = (et_phone.getText().toString()).trim();
        if (s_phone.isEmpty())
        {
            Toast.makeText(this, "Enter a phone number.", Toast.LENGTH_SHORT).show();
            et_phone.requestFocus();
            return saved;
        }

        // Widget state is copied back into the fields because both the record string and
        // save_filter read them.
        i_type = spinner_type.getSelectedItemPosition();
        i_delay_hangup = spinner_delay.getSelectedItemPosition();
        i_match_number = spinner_match_number.getSelectedItemPosition();
        b_disable = sw_disable.isChecked();
        b_vibrate = sw_vibrate.isChecked();
        b_delete_log = sw_delete_log.isChecked();

        // Line breaks are removed so the record stays on one line of the file; spaces are kept
        // because they separate multiple numbers.
        s_phone = s_phone.replaceAll("\r", "");
        s_phone = s_phone.replaceAll("\n", "");

        // The photo is written first because save_contact_photo sets s_photo to the new file path
        // that goes into the record below.
        if ((i_caller_type == ID_WHITELIST_CALLERS) && (bitmap_contact!=null))
            save_contact_photo(bitmap_contact,s_filter_name);

        // Field order is name, phone, type, delay, match, vibrate, disable, photo, delete_log, the
        // same order get_whitelist_filter parses by index, for example
        // "Mom::*456::0::5::6::false::false::default::false".
        String new_data = s_filter_name + "::" + s_phone + "::" + i_type + "::" + i_delay_hangup + "::" + i_match_number + "::" + b_vibrate + "::" + b_disable + "::" + s_photo + "::" + b_delete_log;
        save_filter(s_orignal_name, new_data,false);

        saved = true;

        return saved;
    }


    /**
     * Picks the file by type and scans from the start until end of file or the first empty line.
     * The first line starting with the name plus "::" is split and its nine fields are loaded into
     * the activity fields. Any exception, including a missing file, is swallowed, and the method
     * returns false.
     */
    private boolean get_whitelist_filter(String filter_name,int type)
    {
        String inName = utils.s_app_folder_path + "/whitelist_callers.txt";

        if (type == ID_BLACKLIST_CALLERS)
            inName = utils.s_app_folder_path + "/blacklist_callers.txt";

        boolean found = false;
        String line;

        File infile = new File(inName);

        try (InputStream instream = new FileInputStream(infile);
             BufferedReader in = new BufferedReader(new InputStreamReader(instream))) {
            line = in.readLine();

            while( (line!=null) && !(line.isEmpty())) {

                // Adding "::" to the prefix keeps the name "Mo" from matching a line for "Mom".
                if (line.startsWith(filter_name + "::"))
                {
                    String items[] = line.split("::");
                    if (items.length>0)
                    {
                        found = true;
                        s_orignal_name = items[0];
                        s_phone = items[1];
                        i_type = Integer.parseInt(items[2]);
                        i_delay_hangup = Integer.parseInt(items[3]);
                        i_match_number = Integer.parseInt(items[4]);
                        b_vibrate = Boolean.parseBoolean(items[5]);
                        b_disable = Boolean.parseBoolean(items[6]);
                        s_photo = items[7];
                        b_delete_log = Boolean.parseBoolean(items[8]);
                        break;
                    }
                }

                line = in.readLine();
            }

        } catch (Exception e) {
        }

        return found;
    }



    /**
     * Has two modes. When editing an existing file, every line whose first field differs from
     * old_data (a filter name) is copied to a temp file, new_data is added unless deleting, and
     * the temp file replaces the original. Otherwise new_data is appended with CRLF.
     */
    private synchronized void save_filter(String old_data, String new_data,boolean delete_user)
    {
        String inName = utils.s_app_folder_path + "/whitelist_callers.txt";
        String outName = utils.s_app_folder_path + "/whitelist_callers.tmp";

        if (i_caller_type == ID_BLACKLIST_CALLERS)
        {
            inName = utils.s_app_folder_path + "/blacklist_callers.txt";
            outName = utils.s_app_folder_path + "/blacklist_callers.tmp";
        }


        InputStream instream;
        PrintWriter out;
        BufferedReader in;
        String line;

        File infile = new File(inName);
        File outfile = new File(outName);

        // A new filter, or an edit when the file is missing, takes the append branch; a new filter
        // whose name already exists adds a second line with that name.
        if ((b_edit_user) && (infile.exists()) ) {
            // edit detected
            try {
                instream = new FileInputStream(infile);
                in = new BufferedReader(new InputStreamReader(instream));
                out = new PrintWriter(outfile);
                line = in.readLine();

                while( (line!=null) && !(line.isEmpty())) {

                    String []items  = line.split("::");
                    // Every line with the old name is dropped, and the updated record is written
                    // at the end, so an edited filter moves to the bottom of the file.
                    if ((items.length>0) && (!items[0].equals(old_data)))
                    {
                        out.println(line);
                    }

                    line = in.readLine();
                }

                if (!delete_user)
                    out.println(new_data);

                in.close();
                out.flush();
                out.close();
                // The original must be deleted before the rename because the temp file takes over
                // the original's path.
                infile.delete();
                outfile.renameTo(infile);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                // FileWriter in append mode creates the file if it does not exist yet.
                Writer output = new BufferedWriter(new FileWriter(inName, true));
                output.append(new_data + "\r\n");
                output.close();
            }
            catch (Exception e){
                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            case FILE_SELECT_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // Get the Uri of the selected file
                    Uri uri = data.getData();

                    // A null or empty path means the picked image cannot be read from disk, so the
                    // stored photo is left unchanged.
                    s_photo = FileUtils.getPath(this, uri);
                    if ((s_photo == null) || (s_photo.isEmpty())) {
                        Toast.makeText(this, "Unable to get the filepath.", Toast.LENGTH_LONG).show();
                    } else
                        show_photo(false);
                }
                break;
            // Contact picker result: the mobile number is appended to the phone field, the display
            // name becomes the filter name, the type spinner is reset to position 0, and the
            // contact's photo replaces bitmap_contact.
            case 88: {
                if (resultCode == RESULT_OK) {


                    Uri contactData = data.getData();

                    // get the contact phone number
                    retrieveContactNumber(contactData);

                    // get the contact name
                    String[] projection = {ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data._ID};
                    Cursor c = getContentResolver().query(contactData, projection, null, null, null);

                    if (c != null) {
                        if (c.moveToFirst()) {
                            s_filter_name = c.getString(c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));

                            if (!s_filter_name.isEmpty())
                                et_filter_name.setText(s_filter_name);
                            // get contact pix
                            spinner_type.setSelection(0);

                            // Frees the previous bitmap before openPhoto replaces it.
                            if (bitmap_contact != null) {
                                bitmap_contact.recycle();
                                bitmap_contact = null;
                            }

                            bitmap_contact = openPhoto(contactData);
                            if (bitmap_contact != null) {
                                ImageView iView = (ImageView) findViewById(R.id.img_photo);
                                if (iView != null)
                                    iView.setImageBitmap(utils.GetBitmapClippedCircle(bitmap_contact));
                            }
                        }
                        c.close();
                    }
                }
            }
            break;
        }
    }


    /**
     * Uses two queries, first for the contact's ID and then for the numbers of type mobile under
     * that ID. Only the first mobile number is used, with its spaces removed, and it is appended
     * to the existing field text after a space; for example "123" plus "555 0100" gives "123
     * 5550100".
     */
    private void retrieveContactNumber(Uri uriContact) {
        // getting contacts ID

        Cursor cursorID = getContentResolver().query(uriContact,
                new String[]{ContactsContract.Contacts._ID},
                null, null, null);

        if (cursorID.moveToFirst()) {
            contactID = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));
            cursorID.close();
            // Using the contact ID now we will get contact phone number
            Cursor cursorPhone = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " +
                            ContactsContract.CommonDataKinds.Phone.TYPE + " = " +
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                    new String[]{contactID},
                    null);

            if (cursorPhone.moveToFirst()) {
                String contactNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                if (!contactNumber.isEmpty()) {

                    contactNumber = contactNumber.replaceAll(" ", "");
                    String phone = et_phone.getText().toString().trim();
                    if (!phone.isEmpty())
                        phone += " " + contactNumber;
                    else
                        phone = contactNumber;

                    et_phone.setText(phone);
                }
            }
            cursorPhone.close();
        } else {
            cursorID.close();
        }
    }

    /**
     * Reads the contact's photo row and decodes its blob into a bitmap. It returns null when there
     * is no cursor, no row or no blob, and the finally block closes the cursor even on the early
     * return.
     */
    public  Bitmap openPhoto(Uri contactUri){
        Bitmap bitmap = null;
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = getContentResolver().query(photoUri,
                new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    return BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                }
            }
        } finally {
            cursor.close();
        }
        return bitmap;
    }

    /**
     * Spaces in the name become underscores, so "John Smith" is written to the photos folder as
     * "John_Smith.png". s_photo is set before the write, so it holds the new path even if the
     * write throws, and the method then returns false.
     */
    boolean save_contact_photo(Bitmap bitmap,String name)
    {
        boolean saved = false;
        try {

            String s_name = name.replaceAll(" ", "_");
            s_photo = utils.s_app_folder_path + "/photos/" + s_name + ".png";
            File file = new File(s_photo);
            file.getParentFile().mkdirs();
            FileOutputStream fOut = new FileOutputStream(file);

            // PNG is lossless, so the quality value 85 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
            fOut.flush();
            fOut.close();

            saved = true;
        } catch (Exception e) {}

        return saved;
    }

    /**
     * If the stored path no longer exists, the same file name is tried inside the app's photos
     * folder. With stored true the full image is shown. With stored false, a 96x96 thumbnail
     * replaces bitmap_contact so save_form_data can write it later, and the decoded full-size
     * bitmap is recycled.
     */
    void show_photo(boolean stored)
    {
        File imgFile = new  File(s_photo);
        if(!imgFile.exists())
        {
            String pic = imgFile.getName();
            s_photo = utils.s_app_folder_path + "/photos/" + pic;
            imgFile = new  File(s_photo);
        }

        if(imgFile.exists())
        {
            ImageView iView =  (ImageView) findViewById(R.id.img_photo);

            if (stored)
            {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                if (iView!=null) iView.setImageBitmap(utils.GetBitmapClippedCircle(myBitmap));
            } else {

                if (bitmap_contact!=null)
                {
                    bitmap_contact.recycle();
                    bitmap_contact =null;
                }

                Bitmap bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

                if (bmp !=null) {
                    int dimension = 96;
                    bitmap_contact =  ThumbnailUtils.extractThumbnail(bmp, dimension, dimension);
                    if (iView!=null) iView.setImageBitmap(utils.GetBitmapClippedCircle(bitmap_contact));
                    bmp.recycle();
                }
            }
        }
    }


    /**
     * Returns the smaller side, for example 480 for a 640x480 bitmap.
     */
    public int getSquareCropDimensionForBitmap(Bitmap bitmap)
    {
        //use the smallest dimension of the image to crop to
        int dimension;
        if(bitmap.getWidth() >= bitmap.getHeight())
            dimension = bitmap.getHeight();
        else
            dimension = bitmap.getWidth();

        return dimension;
    }


    /**
     * The chosen image comes back through onActivityResult under FILE_SELECT_CODE.
     */
    public void onSelectWallpaperClicked(View view)
    {
        Intent intent_upload = new Intent();
        intent_upload.setType("image/*");
        intent_upload.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent_upload, FILE_SELECT_CODE);

    }

    /**
     * Returns true at once below API 23 or when the permission is held. Otherwise it returns false
     * and starts an asynchronous request, showing a confirmation dialog first when no rationale is
     * pending. The outcome reaches onRequestPermissionsResult with the given code.
     */
    public boolean check_permissions(final String perm,final int code)
    {
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow+
            int permissionCheck = checkSelfPermission(perm);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (!shouldShowRequestPermissionRationale(perm)) {

                    new AlertDialog.Builder(this)
                            .setTitle("Buzz Off")
                            .setMessage("You need to allow access to: " + perm)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    requestPermissions(new String[]{perm}, code);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    utils.show_alert_message(getApplicationContext(), "Permission denied.  Buzz Off will not work properly.");
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                } else {
                    requestPermissions(new String[]{perm}, code);
                }
            } else
                granted = true;
        } else
            granted = true;

        return granted;
    }

    /**
     * Denials and other request codes go to the superclass without further action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Only a request made by the lookup button (code 1) opens the contact picker once granted.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, 88);
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
