package com.evremex.systems.rentcafe.resident.thompson.views;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.thompson.R;

/**
 * Hosts HighTrafficFragment, which returns the user's choice to the caller through setResult.
 */
public class HighTrafficActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_high_traffic);

        HighTrafficFragment fragment = HighTrafficFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container_activity_high_traffic, fragment, HighTrafficFragment.FRAGMENT_NAME);
        transaction.commit();
    }

    /**
     * Back does nothing here, so the user has to leave through one of the fragment's buttons.
     */
    @Override
    public void onBackPressed() {
        // The back button is disabled on this screen.
    }
}
