/*
 * Hosts the profile list fragment, then returns the profile the user picks to the caller as the
 * activity result. onCreate reads a cancellable flag, the profile list and an optional preselected
 * profile from the intent extras. It hands them to the fragment declared in the layout and
 * registers itself as that fragment's callback. onProfileSelected sets RESULT_OK with the profile
 * under the same key and finishes. Back and up leave only when cancellable, and a local broadcast
 * receiver stays registered between onStart and onStop.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.util.ArrayList;

public class ProfileSelectionActivity extends AppCompatActivity implements ProfileSelectionFragment.ProfileSelectionCallback {
    public static final String BUNDLE_KEY_CANCELLABLE = "bundle_key_cancellable";

    /**
     * Registered in onStart and unregistered in onStop, so it gets local broadcasts only while the
     * activity is visible.
     */
    private final CloudMessageBroadcastReceiver mBroadcastReceiver  = new CloudMessageBroadcastReceiver(this);
    /**
     * Stays false when the extra is missing, so back is then ignored.
     */
    private boolean                             mIsCancellable      = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Common.checkUserInactivity(this);

        setContentView(R.layout.activity_profile_selection);

        // Action bar and status bar both use the dark content color.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.background_dark_content)));
            getSupportActionBar().setTitle(getString(R.string.login_select_account));
        }

        final Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(this, R.color.background_dark_content));

        if ((getIntent() != null) && (getIntent().getExtras() != null)) {
            mIsCancellable = getIntent().getExtras().getBoolean(BUNDLE_KEY_CANCELLABLE);

            // This literal key matches ProfileSelectionFragment's private BUNDLE_KEY_PROFILES and
            // must agree with what the caller puts in.
            final ArrayList<ResidentProfile> profiles = (ArrayList<ResidentProfile>)getIntent().getExtras().getSerializable("bundle_key_profiles");
            // The fragment comes from the layout, so it exists only after setContentView above.
            final ProfileSelectionFragment fragment = ((ProfileSelectionFragment)getSupportFragmentManager().findFragmentById(R.id.container_activity_profile_selection));

            // The callback is set here so that taps reach onProfileSelected.
            fragment.setCallback(this);
            fragment.setProfiles(profiles);

            // A profile is marked as current only when the caller supplied one.
            if (getIntent().getExtras().containsKey("bundle_key_selected_profile")) {
                fragment.setSelectedProfile((ResidentProfile) getIntent().getExtras().getSerializable("bundle_key_selected_profile"));
            }
        }
    }
    @Override
    protected void onStart() {
        super.onStart();

        // Only broadcasts sent with this exact action string reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
    }
    @Override
    public void onResume() {
        super.onResume();

        Common.checkUserInactivity(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close_light);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button goes through onBackPressed, so the cancellable rule applies to it as
            // well.
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // When not cancellable, back goes only where the fragment allows it (a profile already in
        // use); otherwise the user has to pick a profile.
        final Common.OnBackClickListener fragment = (Common.OnBackClickListener) getSupportFragmentManager().findFragmentById(R.id.container_activity_profile_selection);
        if (mIsCancellable || !fragment.onBackClicked()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onProfileSelected(ResidentProfile profile) {
        // Returns the chosen profile under the same key used for the preselected extra, with
        // RESULT_OK, then closes.
        final Intent intent = new Intent();
        intent.putExtra("bundle_key_selected_profile", profile);
        setResult(AppCompatActivity.RESULT_OK, intent);
        finish();
    }
}
