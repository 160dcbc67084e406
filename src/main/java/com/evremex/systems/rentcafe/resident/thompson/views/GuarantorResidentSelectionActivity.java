package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

/**
 * This class holds the GuarantorResidentSelectionFragment and is a helper activity as a state manager for a single
 * guarantor resident selection.
 */
public class GuarantorResidentSelectionActivity
    extends AppCompatActivity
    implements GuarantorResidentSelectionFragment.GuarantorResidentSelectionCallback
{
    public static final String BUNDLE_KEY_RESIDENTS = "bundle_key_profiles";
    public static final String BUNDLE_KEY_CANCELLABLE = "bundle_key_cancellable";

    /**
     * The receiver is registered in onStart and unregistered in onStop, so it only receives
     * broadcasts while the activity is visible.
     */
    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);

    private GuarantorResident mResident;
    private ResidentProfile mProfile;

    public ResidentProfile getResidentProfile()
    {
        return mProfile;
    }

    public GuarantorResident getGuarantorResident()
    {
        return mResident;
    }

    private Dialog mProgressDialog;
    private boolean mIsCancellable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Check if user has gone inactive since the last time the app was running so that we can show the login screen
        Common.checkUserInactivity(this);

        setContentView(R.layout.activity_guarantor_resident_selection);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat
                .getColor(this, R.color.background_dark_content)));
            getSupportActionBar().setTitle(getString(R.string.login_select_account));
        }

        if (getIntent() != null)
        {
            if (getIntent().getExtras() != null)
            {
                Bundle extras = getIntent().getExtras();
                if (extras != null)
                {
                    // Both extras are optional; a missing profile is replaced by an empty
                    // ResidentProfile below, but mResident may stay null.
                    if (extras.getSerializable("bundle_key_selected_profile") != null)
                    {
                        mProfile = (ResidentProfile) extras.getSerializable("bundle_key_selected_profile");
                    }

                    if (extras.getSerializable("bundle_key_selected_resident") != null)
                    {
                        mResident = (GuarantorResident) extras.getSerializable("bundle_key_selected_resident");
                    }

                    // Defaults to false when the extra is absent, which makes the screen
                    // non-dismissable by back.
                    mIsCancellable = extras.getBoolean(BUNDLE_KEY_CANCELLABLE);
                }

                // Only reached when the intent carries extras; with no extras at all mProfile
                // stays null.
                if (mProfile == null)
                {
                    mProfile = new ResidentProfile();
                }
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Register to receive broadcast message so that if any message comes through that might require this screen to
        // update, we can catch the update
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mBroadcastReceiver,
                new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Check if user has gone inactive since the last time the app was running so that we can show the login screen
        Common.checkUserInactivity(this);

        // Change the action bar back button as a close button
        if (getSupportActionBar() != null)
        {
            // The up arrow is shown as a close icon; pressing it goes through onBackPressed and so
            // obeys the same cancellable rule.
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close_light);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Unregister the broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Routed through onBackPressed so the toolbar button cannot close a non-cancellable
            // selection either.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Only call the back button code if the activity is cancellable or the fragment allows it
        final Common.OnBackClickListener fragment = (Common.OnBackClickListener) getSupportFragmentManager().findFragmentById(R.id.container_activity_guarantor_resident_selection);
        if (mIsCancellable || fragment.onBackClicked())
        {
            super.onBackPressed();
        }
    }

    public Dialog showProgressDialog()
    {
        // Any earlier dialog is dismissed first so repeated calls never stack more than one
        // loading dialog.
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }

        mProgressDialog = Common.showLoadingDialog(this);


        if (mProgressDialog != null)
        {
            mProgressDialog.setCancelable(false);
        }

        return mProgressDialog;
    }

    public void hideProgressDialog()
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }

        // Cleared even when already null, so the next showProgressDialog starts from a clean
        // state.
        mProgressDialog = null;
    }

    /**
     * Returns the selected resident to the calling activity and closes this activity.
     */
    @Override
    public void onResidentSelected(GuarantorResident resident)
    {
        // The chosen resident is kept, so that back is allowed from now on.
        getSharedPreferences(getString(R.string.pref_key), MODE_PRIVATE).edit()
            .putLong(getString(R.string.pref_key_guarantor_resident_id), resident.getExtHmyPerson())
            .putLong(getString(R.string.pref_key_guarantor_resident_prop_id), resident.getPropertyId()).apply();
        Intent intent = new Intent();
        // Uses the same extra key this activity reads on start, so the caller can pass the result
        // back in to preselect it.
        intent.putExtra("bundle_key_selected_resident", resident);
        setResult(RESULT_OK, intent);

        finish();
    }
}
