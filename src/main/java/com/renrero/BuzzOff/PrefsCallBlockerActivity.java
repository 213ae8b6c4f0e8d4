/*
 * Settings screen for call blocking: onCreate reads the stored record into static fields of utils,
 * then sets five spinners and a switch from those fields. Leaving through Back or the action-bar
 * home button runs save_data, which copies the widget state back into the same statics, calls
 * get_pref_record with true, and then refreshes the three main-activity page fragments. On API 23
 * and later, creation also checks READ_PHONE_STATE. A button handler offers to open the
 * do-not-call text file in an outside editor.
 */
package com.renrero.BuzzOff;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import java.io.File;

public class PrefsCallBlockerActivity extends AppCompatActivity {

    /**
     * Each spinner's selected position is the stored setting itself, so the integers in utils are
     * list indexes into the spinner entries.
     */
    Spinner spinner_nocallerid;
    Spinner spinner_notincontact;
    Spinner spinner_donotcall;
    Spinner spinner_hangupdelay;
    Spinner spinner_whitelist;
    Switch sw_format_number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set the animation for displaying activity
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);

        setContentView(R.layout.activity_prefs_call_blocker);

        setTitle("Settings");
        setupActionBar();

        // Must run before the setSelection calls below, because they read the utils statics this
        // call fills.
        utils.get_pref_record(false, getApplicationContext());

        spinner_nocallerid = (Spinner)findViewById(R.id.spinner_no_callerid);
        spinner_notincontact = (Spinner)findViewById(R.id.spinner_not_in_contacts);
        spinner_donotcall = (Spinner)findViewById(R.id.spinner_do_not_call);
        spinner_hangupdelay = (Spinner)findViewById(R.id.spinner_hangup_delay);
        spinner_whitelist = (Spinner)findViewById(R.id.spinner_whitelist);

        sw_format_number = (Switch)findViewById(R.id.cbox_format_number);

        // The stored values are used as positions, so reordering a spinner's entries in the layout
        // changes which option an existing saved value selects.
        spinner_nocallerid.setSelection(utils.i_nocallerid);
        spinner_notincontact.setSelection(utils.i_notincontacts);
        spinner_donotcall.setSelection(utils.i_donotcalldb);
        spinner_hangupdelay.setSelection(utils.i_hangupdelay);
        spinner_whitelist.setSelection(utils.i_whiltelist);

        sw_format_number.setChecked(utils.b_format_number);

        //Replace the up arrow with the accept icon once the action bar is ready
        Handler h = new Handler();
        // The Handler is created on the main thread, so this runnable runs on the main looper
        // after onCreate returns, once the action bar set up in setupActionBar exists.
        h.post(new Runnable() {
            @Override
            public void run() {
                ActionBar ab = getSupportActionBar();
                if (ab != null) {
                    ab.setHomeAsUpIndicator(R.drawable.ic_action_accept);
                }
            }
        });

        // The value 2 is the request code handed to requestPermissions, and the boolean result is
        // not used here.
        check_permissions(Manifest.permission.READ_PHONE_STATE, 2);
    }

    /**
     * Returns true only when the permission is already held, or on API levels below 23. Otherwise
     * it returns false and starts a request, so the grant, if any, arrives after this call has
     * returned.
     */
    private boolean check_permissions(final String perm, final int code)
    {
        boolean b_ret = false;
        // Before API 23 permissions are granted at install time, so there is nothing to check at
        // runtime.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            b_ret = true;
        } else{
            int permissionCheck = checkSelfPermission(perm);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // When the system reports that no rationale is needed, the dialog is shown first
                // and the request is made only if the user taps yes. When it reports that a
                // rationale is needed, the request is made at once without the dialog.
                if (!shouldShowRequestPermissionRationale(perm)) {
                    b_ret = false;
                    new AlertDialog.Builder(PrefsCallBlockerActivity.this)
                            .setTitle("Buzz Off")
                            .setMessage("You need to allow access to: " + perm + ".  Call Block feature will not work if permission is not granted.")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissions(new String[] {perm}, code);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                                // Declining only closes the dialog; no request is made and the
                                // method has already returned false.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else{
                    requestPermissions(new String[] {perm}, code);
                }

            }else { //has permission
                b_ret = true;
            }
        }

        return  b_ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help, menu);
        // Returning true makes the inflated help item visible in the action bar.
        return true;
    }

    /**
     * Set up the action bar.
     */
    private void setupActionBar() {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back saves first so the utils statics and fragments reflect the edits. Returning true
        // consumes the key, so the default back handling and its transition do not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //To make sure static vars are updated
            save_data();
            finish();
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // This is the up indicator that onCreate replaced with the accept icon, so tapping it
            // saves and closes just like Back.
            case android.R.id.home:
                save_data();
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                finish();
                return true;
            case R.id.action_help:
                new AlertDialog.Builder(this)
                    .setTitle("Help")
                    .setMessage("► No Caller ID means the incoming call has no caller ID.  The caller ID is Unknown or Private\n\n" +
                            "► Caller Not In Contacts means the caller is not in your Contacts application\n\n" +
                            "► Do Not Call List is the Do Not Call List database for United States.  " +
                            "Phone numbers in the list are marketing and robo calls.  This should only " +
                            "be for North America users.\n\n" +
                            "► Hangup Delay is the delay time between answering the call and hanging up.  " +
                            "If the delay is set to short it may not have time to answer before hanging up.\n\n" +
                            "► Not in Whitelist means the caller is not in the Whitelist.  You can then set to hangup or pickup and hangup.")
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create()
                    .show();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Works by position. For example, choosing the third entry of the hang-up delay spinner stores
     * 2 in utils.i_hangupdelay. Only the Back key and home-button paths call this, so leaving the
     * screen any other way keeps the previous values.
     */
    void save_data()
    {
        utils.i_nocallerid = spinner_nocallerid.getSelectedItemPosition();
        utils.i_notincontacts = spinner_notincontact.getSelectedItemPosition();
        utils.i_donotcalldb = spinner_donotcall.getSelectedItemPosition();
        utils.i_hangupdelay = spinner_hangupdelay.getSelectedItemPosition();
        utils.i_whiltelist = spinner_whitelist.getSelectedItemPosition();
        utils.b_format_number = sw_format_number.isChecked();

        // Called only after all six statics are assigned, so it receives the values just read from
        // the widgets.
        utils.get_pref_record(true, getApplicationContext());

        //This function cycles around the 3 pages for the main activity
        for (int i = 0; i < 3; i++) {
            //get a reference to the fragment of this page
            MyFragment fragment = (MyFragment) MainActivity.pageAdapter.getItem(i);
            // getItem can yield null for a page, and such pages are skipped rather than refreshed.
            if (fragment != null) {
                fragment.update_calllog_list();
            }
        }
    }

    /**
     * Takes a View, matching the signature Android uses for onClick handlers named in a layout.
     */
    public void onEditClicked(View view)
    {
        new AlertDialog.Builder(this)
                .setTitle("Help")
                .setMessage("The Do Not Call database contains 1000s of North America phone numbers.  In order to edit the database you need a text file editor installed.")
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The edit intent is only launched after the user acknowledges the help
                        // message by tapping OK.
                        try {
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_EDIT);
                            // The list file is expected directly under utils.s_app_folder_path.
                            File file = new File(utils.s_app_folder_path + "/do_not_call_list.txt");
                            intent.setDataAndType(Uri.fromFile(file), "text/*");
                            startActivity(intent);
                        }
                        catch(Exception e)
                        {
                            // Any exception from building or starting the intent, such as no app
                            // handling ACTION_EDIT, ends here with this toast instead of crashing
                            // the screen.
                            Toast.makeText(PrefsCallBlockerActivity.this, "No editor found.  Try installing a file manager.", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .create()
                .show();

    }
}
