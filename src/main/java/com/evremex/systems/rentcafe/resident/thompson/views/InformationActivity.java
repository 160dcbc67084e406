package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

/**
 * The <code>Activity</code> that lets a user select informational type of entries.
 */
public class InformationActivity extends AppCompatActivity {

    /** Key name for the terms and conditions text. */
    public static final String BUNDLE_KEY_TERMS = "bundle_key_terms";

    /** Key name for the privacy policy text. */
    public static final String BUNDLE_KEY_PRIVACY = "bundle_key_privacy";

    /** Key name for the custom title. */
    public static final String BUNDLE_KEY_CUSTOM_TITLE = "bundle_key_custom_title";

    /** Holds the resident information. */
    private ResidentProfile mProfile;

    /** Holds the resident information for guarantor accounts. */
    private GuarantorResident mResident;

    /**
     * @return The <code>ResidentProfile</code> from this <code>Activity</code>.
     */
    public ResidentProfile getResidentProfile() { return mProfile; }

    /**
     * @return The <code>GuarantorResident</code> from this <code>Activity</code>.
     */
    public GuarantorResident getGuarantorResident() { return mResident; }

    /** See {@link #getBottomMenuBar()}. */
    private BottomMenuBar mBottomMenuBar;

    /**
     * @return The <code>BottomMenuBar</code> instance from this <code>Activity</code>.
     */
    public BottomMenuBar getBottomMenuBar() { return mBottomMenuBar; }

    /** The terms and conditions text. */
    private String mTermsAndCondition;

    /** The privacy policy text. */
    private String mPrivacyPolicy;

    /**
     * Receives cloud messages from a remote server.
     */
    private final CloudMessageBroadcastReceiver mBroadcastReceiver
            = new CloudMessageBroadcastReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout for this Activity.
        setContentView(R.layout.activity_information);

        // The bottom bar and its action button are hidden on this screen.
        mBottomMenuBar = findViewById(R.id.bottom_menu_bar_activity_information);
        mBottomMenuBar.setVisibility(View.GONE);
        mBottomMenuBar.getActionButton().setVisibility(View.GONE);

        // The title defaults to empty when no custom title is passed. Terms and privacy stay null
        // when absent.
        String customTitle = "";

        if (getIntent().getExtras() != null) {

            Bundle bundle = getIntent().getExtras();

            if (bundle.containsKey("bundle_key_selected_profile")) {
                mProfile = (ResidentProfile)
                        bundle.getSerializable("bundle_key_selected_profile");
            }

            if (bundle.containsKey("bundle_key_selected_resident")) {
                mResident = (GuarantorResident)
                        bundle.getSerializable("bundle_key_selected_resident");
            }

            if (bundle.containsKey(InformationActivity.BUNDLE_KEY_TERMS)) {
                mTermsAndCondition = bundle.getString(InformationActivity.BUNDLE_KEY_TERMS);
            }

            if (bundle.containsKey(InformationActivity.BUNDLE_KEY_PRIVACY)) {
                mPrivacyPolicy = bundle.getString(InformationActivity.BUNDLE_KEY_PRIVACY);
            }

            if (bundle.containsKey(InformationActivity.BUNDLE_KEY_CUSTOM_TITLE)) {
                customTitle = bundle.getString(InformationActivity.BUNDLE_KEY_CUSTOM_TITLE);
            }
        }

        // Falls back to an empty profile, so getResidentProfile never returns null after onCreate.
        // mResident can still be null.
        if (mProfile == null) {
            mProfile = new ResidentProfile();
        }

        if (savedInstanceState == null) {
            InformationMenuFragment fragment =
                    InformationMenuFragment.newInstance(mTermsAndCondition, mPrivacyPolicy, customTitle);

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.container_activity_information, fragment, "information_menu_fragment");
            transaction.commit();
        }
    }

    /**
     * The receiver is registered only while the Activity is visible and is paired with the
     * unregister call in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Register the instance of our BroadcastReceiver to handle messages matching
        // the filter from a remote server.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregister since the activity is not visible.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Sets the menu layout for this Activity.
        getMenuInflater().inflate(R.menu.hidden, menu);

        // The loop ends early but has no effect, so the hidden menu is inflated unchanged.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.action_hidden) {
                break;
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.action_close:
                handled = true;
                finish();
                break;

            // The up arrow goes through onBackPressed, so the current Fragment can block it the
            // same way it blocks the back key.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();

        Fragment current = manager.findFragmentById(R.id.container_activity_information);

        // Give the active Fragment a chance to decide whether the back action proceeds.
        boolean handled = true;
        // A Fragment that returns false consumes the back press, for example when a student
        // guarantor has not yet chosen a resident.
        if (current instanceof Common.OnBackClickListener) {
            handled = ((Common.OnBackClickListener) current).onBackClicked();
        }

        if (handled) {
            // Proceed with a normal back button push action.
            super.onBackPressed();
        }
    }

}
