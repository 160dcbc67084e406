/*
 * Shows the username being verified and a description in which the resend phrase is a link that
 * returns to the email login screen by popping the back stack to the entry named login_email.
 * newInstance stores the username in the arguments, and onCreate reads it. onCreateView sets the
 * themed images, builds the clickable span and, in QA builds, adds content descriptions. onResume
 * sets up the action bar and status bar.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

public class LoginMFAEmailFragment extends Fragment {
    public static final String FRAGMENT_NAME = "login_mfa_email";

    /**
     * The key is private, so newInstance is the only way to supply the username.
     */
    private static final String BUNDLE_KEY_LOGIN_USERNAME = "bundle_key_login_username";

    private String mUsername;

    public static LoginMFAEmailFragment newInstance(final String username){
        LoginMFAEmailFragment fragment = new LoginMFAEmailFragment();

        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_LOGIN_USERNAME, username);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment adds no menu items of its own.
        setHasOptionsMenu(false);

        if(getArguments() != null) {
            // A missing key gives an empty string; with no arguments mUsername stays null, and
            // setText(null) shows an empty label.
            this.mUsername = getArguments().getString(BUNDLE_KEY_LOGIN_USERNAME, "");
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_login_mfa_email, container, false);

        //set logo and background images
        ImageView iv = (ImageView) view.findViewById(R.id.img_fragment_login_mfa_email_background);
        iv.setImageDrawable(ColorManager.getInstance().getDrawable(getContext(), R.drawable.img_background));

        iv = (ImageView) view.findViewById(R.id.img_fragment_login_mfa_email_logo);
        iv.setImageDrawable(ColorManager.getInstance().getDrawable(getContext(), R.drawable.ic_logo));

        //set the username label text
        TextView lbl = (TextView) view.findViewById(R.id.lbl_fragment_login_mfa_email_username);
        lbl.setText(this.mUsername);

        //set the description for resend to email
        ClickableSpan resendClick = new ClickableSpan() {
            // Flag 0 pops every entry above the one named login_email and keeps that entry, so the
            // email screen is shown again. If no entry has that name, nothing is popped.
            @Override
            public void onClick(View view) {
                // Return to the email login screen
                getFragmentManager().popBackStack("login_email", 0);
            }
        };

        String resend = getString(R.string.login_mfa_email_resend_description_resend);
        String description = getString(R.string.login_mfa_email_resend_description, resend);

        // The resend phrase must appear exactly in the formatted description, or indexOf returns
        // -1 and setSpan throws. Example: a description of "Tap Resend to try again" with "Resend"
        // gives idx 4 and a span from 4 to 10.
        int idx = description.indexOf(resend);

        SpannableStringBuilder str = new SpannableStringBuilder(description);
        str.setSpan(resendClick, idx, idx + resend.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The same range also gets a fixed foreground color so the link stands out.
        str.setSpan(new ForegroundColorSpan(Color.rgb(153, 204, 255)), idx, idx + resend.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        lbl = (TextView) view.findViewById(R.id.lbl_fragment_login_mfa_email_resend_description);
        lbl.setText(str);
        // Without LinkMovementMethod, taps never reach the ClickableSpan.
        lbl.setMovementMethod(LinkMovementMethod.getInstance());

        //for quality assurance
        if (Common.IS_QA) {
            // QA builds only: content descriptions give test tools stable labels for the logo and
            // the username.
            ImageView logo = view.findViewById(R.id.img_fragment_login_mfa_email_logo);
            logo.setContentDescription(getString(R.string.img_description_activity_login_logo));

            TextView usernameLabel = view.findViewById(R.id.lbl_fragment_login_mfa_email_username);
            usernameLabel.setContentDescription(getString(R.string.acc_id_login_email));
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.SignIn.name());
    }

    @Override
    public void onResume(){
        super.onResume();

        // Only the action bar setup is skipped when the activity is missing or finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            //Action Bar
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle("");
            }
        }

        //Status Bar
        Window window = getActivity().getWindow();
        // The window needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS for the status bar color to take
        // effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }
}
