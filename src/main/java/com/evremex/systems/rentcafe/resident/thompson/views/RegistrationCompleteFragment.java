/*
 * Shows the last registration screen, which only lets the user leave by signing in. onCreate reads
 * the UserRegistration from the fragment arguments and falls back to an empty one. onCreateView
 * builds the layout, tints the sign-in button and icon with the scheme's secondary color, hides
 * the activity's step indicator and may hide the subtitle depending on that registration. Tapping
 * sign-in hides the keyboard and finishes the host activity. onPrepareOptionsMenu hides every menu
 * item, onResume removes the up arrow, and onBackClicked reports back presses as handled.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.UserRegistration;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

public class RegistrationCompleteFragment extends Fragment implements Common.OnBackClickListener {

    /**
     * Argument key written by newInstance and read by onCreate; both must use the same string for
     * the registration to arrive.
     */
    private static final String BUNDLE_USER_REGISTRATION = "user_registration";

    public static final String FRAGMENT_NAME = "user_registration_complete";

    /**
     * Set in onCreate and never left null there, because onCreateView dereferences it through
     * getProperty() without a check.
     */
    private UserRegistration mUserRegistration;

    public RegistrationCompleteFragment() {
        // Required empty public constructor
    }

    /**
     * The registration travels as a Serializable in the arguments Bundle, so it is still there
     * when the framework recreates the fragment through the empty constructor.
     */
    public static RegistrationCompleteFragment newInstance(UserRegistration userRegistration) {
        RegistrationCompleteFragment fragment = new RegistrationCompleteFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_USER_REGISTRATION, userRegistration);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set flag to include menu items
        setHasOptionsMenu(true);

        // Get user registration details from argument
        if (getArguments() != null) {
            mUserRegistration = (UserRegistration) getArguments().getSerializable(BUNDLE_USER_REGISTRATION);
        }

        // A missing argument or a null value both end up here, so later code can call methods on
        // mUserRegistration without null checks.
        if (null == mUserRegistration) {
            mUserRegistration = new UserRegistration();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_registration_complete, container, false);

        // Hide step view if we're inside RegistrationActivity
        if (getActivity() instanceof RegistrationActivity) {
            ((RegistrationActivity) getActivity()).getStepView().setVisibility(View.GONE);
        }

        // Add click listener to sign-in login
        View signInButton = fragmentView.findViewById(R.id.btn_fragment_registration_complete_sign_in);

        // Set the button color based on color scheme
        signInButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), android.graphics.PorterDuff.Mode.SRC_IN);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(getActivity());
                // Finishing the host activity ends the whole registration flow rather than popping
                // back to an earlier step.
                getActivity().finish();
            }
        });

        // Set the image view color based on color scheme
        final View imageView = fragmentView.findViewById(R.id.img_fragment_registration_complete_icon);

        // mutate() gives this view its own drawable state, so the color filter does not tint other
        // views that share the same background drawable.
        imageView.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), android.graphics.PorterDuff.Mode.SRC_IN);

        // QA only
        if (Common.IS_QA) {
            imageView.setContentDescription(getString(R.string.img_description_registration_success));

            signInButton.setContentDescription(getString(R.string.acc_id_completion_positive_button));

            fragmentView.findViewById(R.id.lbl_fragment_registration_complete_title).setContentDescription(getString(R.string.acc_id_completion_title));

            fragmentView.findViewById(R.id.lbl_fragment_registration_complete_subtitle).setContentDescription(getString(R.string.acc_id_completion_subtitle));
        }

        // Hide subtitle label if MFA is enabled for property and user has no existing profile
        if (mUserRegistration.getProperty().isMFAEnabled() && !mUserRegistration.hasExistingProfile()) {
            fragmentView.findViewById(R.id.lbl_fragment_registration_complete_subtitle).setVisibility(View.GONE);
        }

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());

        Common.logAnalyticContentView(getActivity(),
                this.getClass().getSimpleName(), Common.AnalyticsContentType.Registration.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.hideSoftKeyboard(getActivity());

        // The cast assumes an AppCompatActivity host, and a theme without an action bar makes this
        // null, hence the check.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (null != actionBar ) {
            // The up arrow is turned off so the action bar gives no way back into the finished
            // registration steps.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(getString(R.string.registration));
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // No menu items for this fragment
        for (int i = 0; i < menu.size(); i++) {
            // Every item is hidden, including items other fragments or the activity contributed,
            // so this screen shows an empty menu.
            menu.getItem(i).setVisible(false);
        }

        // Find menu item with ID action_search
        MenuItem mSearchItem = menu.findItem(R.id.action_search);
        // setVisible alone leaves an expanded search action view open, so the search item is also
        // collapsed and its SearchView hidden.
        if (mSearchItem != null) {
            mSearchItem.setVisible(false);

            // Collapse it
            mSearchItem.collapseActionView();
            // Hide search view
            SearchView searchView =
                    (SearchView) MenuItemCompat.getActionView(mSearchItem);

            if (searchView != null) {
                searchView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onBackClicked() {
        // Do not allow back in this section
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves any selection to other handlers; with every item hidden, none is
        // expected here.
        return false;
    }
}
