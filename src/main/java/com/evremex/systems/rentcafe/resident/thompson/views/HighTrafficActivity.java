/*
 * Hosts the high-traffic prompt in a single container and passes the caller's profile to it. The
 * profile comes from the "bundle_key_selected_profile" intent extra. Back presses are routed to
 * the fragment instead of the default handling.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

public class HighTrafficActivity extends AppCompatActivity {

    /** The signed-in profile the caller hands over (bundle_key_selected_profile). */
    private ResidentProfile mProfile = new ResidentProfile();

    public ResidentProfile getResidentProfile() {
        return mProfile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getSerializableExtra("bundle_key_selected_profile") != null) {
            mProfile = (ResidentProfile) getIntent().getSerializableExtra("bundle_key_selected_profile");
        }

        setContentView(R.layout.activity_high_traffic);

        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only on first creation.
        if (savedInstanceState == null) {
            HighTrafficFragment fragment = HighTrafficFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container_activity_high_traffic, fragment, HighTrafficFragment.FRAGMENT_NAME);
            transaction.commit();
        }
    }

    /**
     * Back is handed to the fragment, which returns RESULT_CANCELED and closes the screen.
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the screen closes only if the fragment finishes
        // the activity. A fragment that is not an OnBackClickListener leaves back with no effect.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_high_traffic);
        if (fragment instanceof Common.OnBackClickListener)
            ((Common.OnBackClickListener) fragment).onBackClicked();
    }
}
