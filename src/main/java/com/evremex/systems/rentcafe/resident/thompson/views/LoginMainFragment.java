/*
 * Builds the login entry screen from a fragment argument and stored preferences, then routes the
 * user to registration or to the email sign-in fragment in the login activity's container. The
 * biometric flag goes from newInstance through the argument bundle into mHideBiometric during
 * onCreate, and only the automatic forward passes it on. onCreate runs before onCreateView, so
 * that forward can replace this fragment before the user touches it. onResume clears the action
 * bar title and up arrow each time the screen resumes.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

/**
 * Entry screen of the login flow, offering sign-up or sign-in; returning users are forwarded past
 * it to the email sign-in screen as soon as it is first created.
 */
public class LoginMainFragment extends Fragment {

    public static final String FRAGMENT_NAME = "login_main";
    /**
     * Key written by newInstance and read back in onCreate.
     */
    private static final String BUNDLE_KEY_HIDE_BIOMETRIC = "flag_key_hide_biometric";

    /**
     * Stays false when no argument bundle was set.
     */
    private boolean mHideBiometric = false;

    public static LoginMainFragment newInstance(boolean hideBiometric) {
        LoginMainFragment fragment = new LoginMainFragment();
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_HIDE_BIOMETRIC, hideBiometric);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            mHideBiometric = getArguments().getBoolean(BUNDLE_KEY_HIDE_BIOMETRIC);
        }

        // Runs only on a fresh creation. After a recreation the fragment manager restores the back
        // stack, which already holds any forwarded email screen, so repeating the transaction
        // would stack a second copy. A plain commit is allowed here because no state has been
        // saved yet.
        if(savedInstanceState == null && getActivity() != null && !getActivity().isFinishing()) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
            // A missing first-time key reads as true, so the screen stays visible until a stored
            // false says otherwise.
            if(sharedPreferences != null) {
                // Returning users go straight to the email sign-in screen
                if(!sharedPreferences.getBoolean(getString(R.string.pref_key_is_first_time_user), true)) {

                    LoginEmailFragment loginEmailFragment = LoginEmailFragment.newInstance(false, "", mHideBiometric);
                    final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.container_activity_login, loginEmailFragment, "login_email");
                    // The back stack entry lets Back return from the email screen to this one.
                    transaction.addToBackStack("login_email");
                    transaction.commit();

                }
            }
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_main, container, false);

        TextView lblDescription = rootView.findViewById(R.id.lbl_fragment_login_main_desc);
        lblDescription.setText(getString(R.string.login_main_description_sfh));

        ImageView imgBackground = rootView.findViewById(R.id.img_fragment_login_main_background);
        imgBackground.setImageDrawable(ColorManager.getInstance().getDrawable(getContext(), R.drawable.img_background));

        boolean isWhiteLabel = Common.getWhiteLabelCompany() > 0 || Common.getWhiteLabelProperty() > 0;

        ImageView imgLogo = rootView.findViewById(R.id.img_fragment_login_main_logo);
        imgLogo.setImageDrawable(ColorManager.getInstance().getDrawable(getContext(), R.drawable.ic_logo));
        // applyDimension converts dp to pixels for the screen density. At density 2.0, 150 dp
        // gives 300 px and 120 dp gives 240 px, truncated by the int cast.
        imgLogo.getLayoutParams().width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isWhiteLabel ? 150 : 120, getResources().getDisplayMetrics());
        imgLogo.getLayoutParams().height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isWhiteLabel ? 150 : 120, getResources().getDisplayMetrics());
        // Changing layout params in place does not trigger a new measure pass, so requestLayout
        // applies the new size.
        imgLogo.requestLayout();

        TextView btnSignUp = rootView.findViewById(R.id.btn_fragment_login_main_sign_up);
        btnSignUp.setOnClickListener(v -> {
            Common.hideSoftKeyboard(getActivity());
            // Registration starts only when the host is a LoginActivity; otherwise the tap only
            // hides the keyboard.
            if(getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof LoginActivity) {
                getActivity().startActivity(new Intent(getActivity(), RegistrationActivity.class));
            }
        });

        String grayText = getString(R.string.sign_in);
        String fullText = getString(R.string.login_main_sign_in, grayText);
        Spannable spannableText = new SpannableString(fullText);
        // indexOf returns the first occurrence, or -1 when the formatted text does not contain the
        // word.
        int startIndex = fullText.indexOf(grayText);
        // Styling is skipped when the word is missing or starts at index 0 or 1. For a text like
        // "No account? Sign In" with grayText "Sign In", startIndex is 12. Characters 0 to 10 turn
        // gray, the space at 11 keeps its default color, and 12 to the end turns white at 1.2
        // times size.
        if (startIndex > 1) {
            spannableText.setSpan(new ForegroundColorSpan(ColorManager.getInstance().getColor(getActivity(), R.color.gray)), 0, startIndex - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableText.setSpan(new ForegroundColorSpan(Color.WHITE), startIndex, fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableText.setSpan(new RelativeSizeSpan(1.2f), startIndex, fullText.length(), 0);
        }

        TextView btnSignIn = rootView.findViewById(R.id.btn_fragment_login_main_sign_in);
        btnSignIn.setText(spannableText);
        btnSignIn.setOnClickListener(v -> {
            Common.hideSoftKeyboard(getActivity());
            if(getActivity() != null && !getActivity().isFinishing()) {
                LoginEmailFragment loginEmailFragment = LoginEmailFragment.newInstance(false, "", false);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container_activity_login, loginEmailFragment, "login_email");
                transaction.addToBackStack("login_email");
                // commitAllowingStateLoss avoids an IllegalStateException if the tap is handled
                // after the activity saved its state, though the transaction may then be lost on
                // restore.
                transaction.commitAllowingStateLoss();
            }
        });

        if(Common.IS_QA) {
            btnSignUp.setContentDescription(getString(R.string.acc_id_login_sign_up));
            btnSignIn.setContentDescription(getString(R.string.acc_id_login_sign_in));
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Logs the view with the class's simple name and the SignIn content type each time the
        // host activity is created, recreations included.
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.SignIn.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null && !getActivity().isFinishing()) {
            // The cast requires an AppCompatActivity host and throws ClassCastException otherwise.
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setTitle("");
            }
        }
    }

}
