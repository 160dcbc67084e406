/*
 * Last screen of the reset flow: shows the message it was created with and a Done button that
 * finishes the hosting ForgotPasswordActivity. While it is resumed, the action bar and every
 * options menu item are hidden, and each back press is consumed. That leaves Done as the way out.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

public class ForgotPasswordConfirmationFragment extends Fragment implements Common.OnBackClickListener {

    public static final String FRAGMENT_NAME = "forgot_password_confirm";
    /**
     * Argument key for the message: newInstance writes it and onCreate reads it back, so the text
     * survives recreation from the arguments.
     */
    private static final String BUNDLE_MESSAGE = "bundle_key_message";
    /**
     * Starts empty, so the label shows nothing when no message argument was supplied.
     */
    private String mMessage = "";

    public static ForgotPasswordConfirmationFragment newInstance(String message) {
        ForgotPasswordConfirmationFragment fragment = new ForgotPasswordConfirmationFragment();

        Bundle arguments = new Bundle();
        arguments.putString(BUNDLE_MESSAGE, message);

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu is not called for this fragment, and that is where
        // the host's menu items are hidden.
        setHasOptionsMenu(true);

        if (getArguments() != null && getArguments().containsKey(BUNDLE_MESSAGE)) {
            mMessage = getArguments().getString(BUNDLE_MESSAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password_confirm, container, false);

        TextView label = view.findViewById(R.id.lbl_fragment_forgot_password_confirmation_message);
        label.setText(mMessage);

        view.findViewById(R.id.btn_fragment_forgot_password_confirmation_done).setOnClickListener(v -> {
            Common.hideSoftKeyboard(getActivity());
            // Finishes only a ForgotPasswordActivity that is not already finishing. Under any
            // other host, Done only hides the keyboard.
            if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof ForgotPasswordActivity) {
                getActivity().finish();
            }
        });

        // mutate gives this button its own drawable state, so the secondary-color tint does not
        // reach other views sharing the same background.
        view.findViewById(R.id.btn_fragment_forgot_password_confirmation_done).getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.ForgotPassword.name());
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.hideSoftKeyboard(getActivity());

        // Casts the host to AppCompatActivity. The bar is hidden but still set up with the dark
        // background, close icon and an empty title.
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
            supportActionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
            supportActionBar.setTitle("");
        }

        Window window = getActivity().getWindow();

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS to the window to change status bar color
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    /**
     * Hides every item in the menu, including the host activity's country flag.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(false);
        }
    }

    /**
     * Always true, so ForgotPasswordActivity.onBackPressed returns early and neither back nor up
     * leaves this screen.
     */
    @Override
    public boolean onBackClicked() {
        return true;
    }
}
