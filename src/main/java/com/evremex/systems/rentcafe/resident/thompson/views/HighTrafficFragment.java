/*
 * Presents three choices: payment, work order and not now. Each choice finishes the hosting
 * activity and reports the choice through its result. Payment and work order set RESULT_OK with an
 * intent whose "bundle_key_high_traffic_option" extra holds a Common.HighTrafficOption name. Not
 * now and the back action set RESULT_CANCELED with no data. The work-order choice is hidden for
 * some profiles. onResume hides the action bar and tints the status bar to match the screen.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.transition.Slide;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

public class HighTrafficFragment extends Fragment implements Common.OnBackClickListener {

    /**
     * Identifier for this <code>Fragment</code>.
     */
    public static final String FRAGMENT_NAME = "fragment_high_traffic";

    /**
     * @return A new instance of this <code>Fragment</code>.
     */
    public static HighTrafficFragment newInstance() {
        return new HighTrafficFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* This instantiates the object with a custom animation. */
        Slide slideTransition = new Slide();
        // The start edge is resolved against the layout direction: it is the left edge for
        // left-to-right layouts and the right edge for right-to-left layouts.
        slideTransition.setSlideEdge(GravityCompat.getAbsoluteGravity(GravityCompat.START,
                getResources().getConfiguration().getLayoutDirection()));
        slideTransition.setDuration(300);
        // Only an exit transition is set, so the slide plays when this fragment leaves and there
        // is no custom enter animation.
        setExitTransition(slideTransition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_high_traffic, container, false);

        ImageView image = view.findViewById(R.id.img_fragment_high_traffic);
        image.setColorFilter(
                ColorManager.getInstance().getColor(getActivity(), R.color.secondary));

        Button button = view.findViewById(R.id.btn_fragment_high_traffic_payment);
        // mutate() gives this button its own drawable state, so the tint does not spread to other
        // views that load the same background resource.
        button.getBackground().mutate().setColorFilter(
                ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        button.setOnClickListener(clickView -> {
            Intent intent = new Intent();
            // The extra holds the enum constant's name, for example "Payment", which the receiving
            // activity can map back with valueOf.
            intent.putExtra("bundle_key_high_traffic_option", Common.HighTrafficOption.Payment.name());
            // setResult must run before finish so the result travels back to the activity that
            // started this one.
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        });

        final ResidentProfile profile = Common.getResidentProfile(getActivity());
        button = view.findViewById(R.id.btn_fragment_high_traffic_work_order);
        // The button is hidden when either flag is set. For example, a student guarantor never
        // sees it, even if maintenance requests are otherwise allowed.
        button.setVisibility((profile.shouldHideMaintenanceRequest() || profile.isStudentGuarantor()) ?
                View.GONE : View.VISIBLE);

        button.getBackground().mutate().setColorFilter(
                ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        button.setOnClickListener(clickView -> {
            Intent intent = new Intent();
            intent.putExtra("bundle_key_high_traffic_option", Common.HighTrafficOption.WorkOrder.name());
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        });

        button = view.findViewById(R.id.btn_fragment_high_traffic_not_now);
        // Not now uses the clickable-background colour rather than the secondary accent, so it
        // reads as the lesser option.
        button.getBackground().mutate().setColorFilter(
                ColorManager.getInstance().getColor(getContext(), R.color.background_dark_clickable), PorterDuff.Mode.SRC_IN);
        button.setOnClickListener(clickView -> {
            // RESULT_CANCELED carries no intent, so the caller gets null data for this choice.
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host must be an AppCompatActivity, or this cast throws.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            // The bar is hidden, but it is still styled, so these settings apply if another screen
            // shows it again.
            bar.hide();
            bar.setBackgroundDrawable(
                    new ColorDrawable(
                            ColorManager.getInstance().getColor(getActivity(),
                                    R.color.background_dark_content)));
            bar.setDisplayShowTitleEnabled(false);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
            bar.setTitle("");
        }

        Window window = getActivity().getWindow();
        // The window needs this flag before setStatusBarColor has any visible effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(
                ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    /**
     * Displays the phone's settings menu filtered on the security options.
     */
    private void onSettingsButtonClicked() {
        startActivity(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS));
    }

    @Override
    public boolean onBackClicked() {
        // Back gives the same cancelled result as the not-now button. Returning true tells callers
        // the back action was consumed.
        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
        return true;
    }
}
