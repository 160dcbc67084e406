package com.evremex.systems.rentcafe.resident.thompson.views;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

/**
 * Hosts the biometric sign-in setup: FingerprintSetupFragment, which moves on to
 * FingerprintSetupCompleteFragment in the same container. The fragments set the result and finish.
 */
public class FingerprintActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint);

        if (getSupportActionBar() != null && getIntent().getExtras() != null) {
            getSupportActionBar().setTitle(getIntent().getExtras().getString("bundle_key_fragment_title", ""));
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_activity_fingerprint, FingerprintSetupFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The showing fragment handles back first (true: handled). */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_fingerprint);
        if (fragment instanceof Common.OnBackClickListener && ((Common.OnBackClickListener) fragment).onBackClicked()) {
            return;
        }
        super.onBackPressed();
    }
}
