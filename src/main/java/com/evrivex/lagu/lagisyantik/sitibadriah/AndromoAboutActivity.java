package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity
{
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final TextView versionView;
        final TextView developerView;
        final TextView buildVersionView;
        final TextView copyrightView;
        final View analyticsNoticeView;
        final View contentSeparator;
        final View startUsing;
        final View andromoLogoImage;
        final View andromoLogoText;

        // Setup content
        setContentView(R.layout.about_layout);

        // setSupportActionBar has to run before getSupportActionBar below, or ab would reflect
        // only the theme's own action bar, which can be null.
        toolbar= (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);
        else
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");

        final ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.show();
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            // The app name is passed as the format argument of the about_dialog_title resource.
            ab.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        versionView = (TextView) findViewById(R.id.app_version);
        if (versionView != null)
            versionView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionHelper.getVersionName(this))));

        developerView = (TextView) findViewById(R.id.app_developer);
        if (developerView != null)
        {
            // Html.fromHtml turns the <b> tags around the developer name into bold text, and the
            // view is forced to VISIBLE whatever the layout's default is.
            developerView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Apps</b>")));
            developerView.setVisibility(View.VISIBLE);
        }

        buildVersionView = (TextView) findViewById(R.id.build_version);
        if (buildVersionView != null)
            buildVersionView.setText(getString(R.string.about_dialog_build_version, "5.0.16/454"));

        copyrightView = (TextView) findViewById(R.id.copyright);
        if (copyrightView != null)
            copyrightView.setText(getString(R.string.about_dialog_copyright, "2018"));

        analyticsNoticeView = findViewById(R.id.analytics_notice);
        if (analyticsNoticeView != null)
            analyticsNoticeView.setVisibility(AnalyticsHelper.isEnabled() ? View.VISIBLE : View.GONE);

        contentSeparator = findViewById(R.id.about_separator);
        if (contentSeparator != null)
            contentSeparator.setVisibility(View.VISIBLE);

        startUsing = findViewById(R.id.about_andromo);
        if (startUsing != null)
            startUsing.setVisibility(View.GONE);

        andromoLogoImage = findViewById(R.id.andromo_logo);
        if (andromoLogoImage != null)
            andromoLogoImage.setVisibility(View.GONE);

        andromoLogoText = findViewById(R.id.andromo_banner);
        if (andromoLogoText != null)
            andromoLogoText.setVisibility(View.GONE);

        final TextView customTextView = (TextView) findViewById(R.id.custom_text);
        if (customTextView != null)
            customTextView.setVisibility(View.GONE);

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        final int id = item.getItemId();

        // android.R.id.home is the up button enabled above, and finish() closes this screen. The
        // item is still passed to the superclass, and its result is returned.
        if (id == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        new StringBuilder("About ").append(getString(R.string.app_name));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }


}
