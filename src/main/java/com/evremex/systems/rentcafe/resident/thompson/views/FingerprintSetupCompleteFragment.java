/*
 * Shows the screen that ends fingerprint setup, either confirming it was enabled or that it was
 * turned off, based on one boolean argument. The Done button and the back press both set RESULT_OK
 * and finish the hosting activity. While resumed the fragment hides the action bar and tints the
 * status bar. It also slides out toward the layout's start edge when it leaves.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

public class FingerprintSetupCompleteFragment extends Fragment implements Common.OnBackClickListener {

    public static final String FRAGMENT_NAME = "fingerprint_setup_complete";
    private static final String BUNDLE_KEY_WAS_CANCELED = "bundle_key_was_cancel";

    /**
     * This is true when the fragment was created for a cancelled setup, and it switches both texts
     * in onCreateView.
     */
    private boolean isCancelMode = false;

    public static FingerprintSetupCompleteFragment newInstance(boolean wasCancel) {
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_WAS_CANCELED, wasCancel);

        FingerprintSetupCompleteFragment fragment = new FingerprintSetupCompleteFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Slide slide = new Slide();
        // START is resolved against the layout direction, so the exit slide goes to the left edge
        // in left-to-right layouts and to the right edge in right-to-left ones.
        int anchor = GravityCompat.getAbsoluteGravity(Gravity.START, getResources().getConfiguration()
                .getLayoutDirection());
        slide.setSlideEdge(anchor);
        slide.setDuration(300);

        setExitTransition(slide);

        // Without arguments, or without the key, the fragment stays in success mode.
        if (getArguments() != null && getArguments().containsKey(BUNDLE_KEY_WAS_CANCELED)) {
            isCancelMode = getArguments().getBoolean(BUNDLE_KEY_WAS_CANCELED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fingerprint_setup_complete, container, false);
        TextView titleLabel = (TextView) view.findViewById(R.id.lbl_fragment_fingerprint_setup_complete_title);
        TextView descriptionLabel = (TextView) view.findViewById(R.id.lbl_fragment_fingerprint_setup_complete_message);
        if (isCancelMode) {
            titleLabel.setText(getString(R.string.biometric_cancel_success));
            descriptionLabel.setText(getString(R.string.biometric_re_enable));
        } else {
            titleLabel.setText(getString(R.string.biometric_setup_success));
            // The success message fills its placeholder with the fingerprint string resource.
            descriptionLabel.setText(getString(R.string.biometric_complete, getString(R.string.biometric_fingerprint)));
        }
        View doneButton = view.findViewById(R.id.btn_fragment_fingerprint_setup_complete_done);
        // mutate gives this button its own drawable state, so the tint does not spread to other
        // views that share the same background drawable.
        doneButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        doneButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                // Done and back end the same way, so the calling activity gets RESULT_OK for both
                // an enabled and a cancelled setup.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });
        ImageView imageView = (ImageView) view.findViewById(R.id.img_fragment_fingerprint_setup_complete_icon);
        imageView.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Settings.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast requires the host to be an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
            actionBar.setTitle("");
        }

        Window window = getActivity().getWindow();
        // setStatusBarColor takes effect only when the window draws the system bar backgrounds, so
        // the flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public boolean onBackClicked() {
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
        // This returns true on every call, including when no activity is attached.
        return true;
    }
}
