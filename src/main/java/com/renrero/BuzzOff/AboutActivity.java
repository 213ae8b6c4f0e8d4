package com.renrero.BuzzOff;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class AboutActivity extends AppCompatActivity{
    // ========================================================================
    // Event Handlers
    // ========================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The slide animation is set before the layout inflates, so it applies to this screen's
        // entry; the exit handlers below use the mirrored pair.
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        setContentView(R.layout.activity_about);

        setTitle(R.string.action_about);

        TextView tv1 = (TextView) findViewById(R.id.textViewWebsite);
        // Without LinkMovementMethod, links in the text would be drawn but could not be tapped.
        tv1.setMovementMethod(LinkMovementMethod.getInstance());

        TextView tv2 = (TextView) findViewById(R.id.email_text);
        // The link is built from HTML at runtime, so its target is set here in code and not by the
        // layout.
        tv2.setText(Html.fromHtml("<a href=\"mailto:support@mail.example\">Email feedback to support</a>"));
        tv2.setMovementMethod(LinkMovementMethod.getInstance());

        setupActionBar();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b_handle = false;
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            finish();
            // The transition is overridden right after finish() so the close animation replaces
            // the default one.
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
            b_handle = true;
        } else {
            b_handle = super.onKeyDown(keyCode, event);
        }
        return b_handle;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b_handle = false;
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                b_handle = true;
                break;
            default:
                b_handle = super.onOptionsItemSelected(item);
                break;
        }

        return b_handle;
    }

    // ========================================================================
    // Application Methods
    // ========================================================================
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // This shows the up arrow, whose taps arrive in onOptionsItemSelected as
            // android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);

        }
    }

    public void onOKClicked(View view){
        finish();
    }

    public void onGooglePlayClicked(View view) {

        Uri uri = Uri.parse("market://search?q=Sample Publisher");
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "Google Play not installed",
                    Toast.LENGTH_LONG).show();
        }
    }

    public void onAddReviewClicked(View view) {

        Uri uri = Uri.parse("market://details?id=com.renrero.BuzzOff");
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "Google Play not installed",
                    Toast.LENGTH_LONG).show();
        }
    }



}
