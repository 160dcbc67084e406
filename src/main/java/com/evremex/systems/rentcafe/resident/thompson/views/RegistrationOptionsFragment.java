/*
 * Shows the screen where a registering user picks one of two next steps: one button replaces the
 * registration container with RegistrationPhoneNumberFragment, the other with
 * RegistrationDetailsFragment. Both receive the same UserRegistration this fragment was created
 * with. The registration travels in the argument bundle, is read in onCreate and handed on through
 * newInstance, so each step builds on what earlier steps filled in. The lifecycle callbacks hide
 * the keyboard, mark the step indicator and restyle the action bar and status bar. The options
 * menu keeps only a close action, which asks for confirmation before finishing
 * RegistrationActivity.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.UserRegistration;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

public class RegistrationOptionsFragment extends Fragment {

    //region Variables
    private static final String BUNDLE_USER_REGISTRATION = "user_registration";

    /**
     * Public so other screens can use it as both the transaction tag and the back-stack name, as
     * RegistrationPasswordFragment does when it pushes this screen.
     */
    public static final String FRAGMENT_NAME = "registration_options";

    /**
     * Set in onCreate and never null after it; the same instance is passed to whichever next step
     * the user picks.
     */
    private UserRegistration mUserRegistration;
    //endregion

    //region Instantiation
    public static RegistrationOptionsFragment newInstance(UserRegistration userRegistration) {
        // Carrying the registration in the arguments instead of a constructor parameter lets the
        // framework recreate the fragment with its arguments intact; the registration must
        // therefore be Serializable.
        RegistrationOptionsFragment fragment = new RegistrationOptionsFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_USER_REGISTRATION, userRegistration);
        fragment.setArguments(args);
        return fragment;
    }

    public RegistrationOptionsFragment() {
        // Required empty public constructor
    }
    //endregion

    //region Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework does not route onCreateOptionsMenu, onPrepareOptionsMenu
        // or onOptionsItemSelected to this fragment.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            mUserRegistration = (UserRegistration) getArguments().getSerializable(BUNDLE_USER_REGISTRATION);
        }

        // Falls back to an empty registration when there are no arguments or the key holds
        // nothing, so the click handlers never pass null to the next step.
        if (mUserRegistration == null) {
            mUserRegistration = new UserRegistration();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_registration_options, container, false);

        View verificationCodeButton = view.findViewById(R.id.btn_fragment_registration_options_verification_code);
        // mutate() gives this button its own copy of the background drawable, so the
        // secondary-colour tint does not spread to other views sharing that drawable resource.
        verificationCodeButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        verificationCodeButton.setOnClickListener(v -> {
            // Starts the transaction only while the fragment is still attached to its activity.
            if (isAdded()) {
                RegistrationPhoneNumberFragment registrationFragment = RegistrationPhoneNumberFragment.newInstance(mUserRegistration);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container_activity_registration, registrationFragment, "registration_phone_number");
                // Putting the transaction on the back stack makes Back return to this options
                // screen instead of leaving the registration flow.
                transaction.addToBackStack("registration_phone_number");
                transaction.commit();
            }
        });

        View manualButton = view.findViewById(R.id.btn_fragment_registration_options_manual);
        manualButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        manualButton.setOnClickListener(v -> {
            RegistrationDetailsFragment registrationFragment = RegistrationDetailsFragment.newInstance(mUserRegistration);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.container_activity_registration, registrationFragment, "registration_details");
            transaction.addToBackStack("registration_details");
            transaction.commit();
        });

        // The accessibility descriptions are set only when Common.IS_QA is true; otherwise the
        // buttons keep whatever the layout gives them.
        if (Common.IS_QA) {
            verificationCodeButton.setContentDescription(getString(R.string.acc_id_registration_option_verification_code));
            manualButton.setContentDescription(getString(R.string.acc_id_registration_option_manual));
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Registration.name());

        // Only RegistrationActivity exposes the step view, so under any other host the indicator
        // update is skipped instead of failing the cast; here it selects index 2.
        if (getActivity() instanceof RegistrationActivity) {
            ((RegistrationActivity) getActivity()).getStepView().setSelectedIndex(2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.hideSoftKeyboard(getActivity());

        if (getActivity() != null) {
            // Applied on every resume because the window is shared with the other registration
            // screens that replace one another in the same container.
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // configure up action bar
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // getSupportActionBar can return null when the theme has no action bar, so the styling is
        // skipped in that case.
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_clickable)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Passing null restores the theme's default up indicator.
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle(getString(R.string.registration));
        }

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to have any effect.
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }
    //endregion

    //region Menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.close, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Walks every item because the menu can also hold items added by the activity: search is
        // hidden, collapsed and its view set to GONE, close is shown, and anything else is hidden.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.action_search) {
                MenuItem searchMenuItem = menu.findItem(R.id.action_search);

                if (searchMenuItem != null) {
                    searchMenuItem.setVisible(false);
                    searchMenuItem.collapseActionView();

                    SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
                    if (searchView != null) {
                        searchView.setVisibility(View.GONE);
                    }
                }
            } else if (menu.getItem(i).getItemId() == R.id.action_close) {
                menu.getItem(i).setVisible(true);
            } else {
                menu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_close:
                Common.hideSoftKeyboard(getActivity());
                // The OK action finishes the activity only if it is a RegistrationActivity that is
                // not already finishing; the cancel action only dismisses the dialog and leaves
                // the user on this screen.
                Common.createWarningDialog(getActivity(), "", getString(R.string.registration_cancel), getString(android.R.string.ok), getString(android.R.string.cancel),  (dialog, which) -> {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        if (getActivity() instanceof RegistrationActivity) {
                            getActivity().finish();
                        }
                    }
                }, (dialog, which) -> dialog.dismiss());
                return true;
            default:
                break;
        }
        // Other items, such as the up button, fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
    //endregion
}
