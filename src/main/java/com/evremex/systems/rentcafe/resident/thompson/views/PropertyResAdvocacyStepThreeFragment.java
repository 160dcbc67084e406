/*
 * Shows a read-only review of one ResidentAdvocacy model: nickname, formatted SMS number, profile
 * photo, and commute, pet and interest chips. The user can then opt in or opt out, and the model's
 * view-mode flag decides which. The model arrives in the arguments bundle and is read in onCreate.
 * onCreateView builds the static views, and onActivityCreated fills the photo, the chips and the
 * action button state. In edit mode, opt-in is enabled only after both agreement checkboxes are
 * ticked. In view mode, opt-out runs after a confirmation dialog. Either way ResAdvocacySaveTask
 * sends the model through the web service and ends in a thank-you dialog that finishes the
 * activity, or in an error or certificate dialog.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentAdvocacy;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.PaymentStepView;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.LinkMovementMethodExtension;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PropertyResAdvocacySaveWs;

import java.util.ArrayList;

/**
 * Build it through newInstance so the model travels in the arguments. mResAdvocacy is one shared
 * instance that chip clicks, the edit button and the opt actions change in place, and that the
 * save task later sends and reads.
 */
public class PropertyResAdvocacyStepThreeFragment extends Fragment {

    public static final String FRAGMENT_NAME = "res_advocacy_three";
    /**
     * Key under which newInstance stores the model and onCreate reads it back.
     */
    private static final String BUNDLE_KEY_RES_ADVOCACY = "bundle_key_res_advocacy";

    private ImageView               mProfileImageView;
    /**
     * Chip containers that updateOptionSelectionSection empties and refills.
     */
    private FlexboxLayout           mInterestContainer, mPetsContainer, mCommuteContainer;
    private FormEditText            mPhoneText;
    /**
     * Opt-in or opt-out button; updateOptInButton recomputes its enabled state and alpha whenever
     * an agreement flag changes.
     */
    private Button                  mActionButton;
    private ResidentAdvocacy        mResAdvocacy;
    /**
     * Both flags start false on every new instance, so in edit mode the action button starts
     * disabled until both checkboxes are ticked.
     */
    private boolean                 mHasAgreedToTermsAndConditions, mHasAgreedToSms;
    /**
     * Current save request, kept so that a new opt action or onStop can cancel it before anything
     * else happens.
     */
    private ResAdvocacySaveTask     mSaveTask;

    /**
     * A null model leaves the key out of the bundle, so onCreate falls back to a new empty
     * ResidentAdvocacy.
     */
    public static PropertyResAdvocacyStepThreeFragment newInstance(ResidentAdvocacy resAdvocacy) {
        PropertyResAdvocacyStepThreeFragment fragment = new PropertyResAdvocacyStepThreeFragment();
        Bundle args = new Bundle();
        if (resAdvocacy != null) {
            args.putSerializable(BUNDLE_KEY_RES_ADVOCACY, resAdvocacy);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so the fragment receives the options-menu callbacks that add and filter the close
        // item.
        setHasOptionsMenu(true);

        if (getArguments() != null && getArguments().containsKey(BUNDLE_KEY_RES_ADVOCACY)) {
            mResAdvocacy = (ResidentAdvocacy) getArguments().getSerializable(BUNDLE_KEY_RES_ADVOCACY);
        }

        // After this fallback mResAdvocacy is never null, and every later callback dereferences it
        // without a check.
        if (mResAdvocacy == null) {
            mResAdvocacy = new ResidentAdvocacy();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout's root must be a ScrollView, or this cast throws ClassCastException.
        ScrollView rootView = (ScrollView) inflater.inflate(R.layout.fragment_property_res_advocacy_three, container, false);

        TextView titleLabel = rootView.findViewById(R.id.lbl_fragment_property_res_advocacy_three_title);
        // View mode reuses the step-one title instead of the step-three title.
        titleLabel.setText(getString(mResAdvocacy.isInViewMode() ? R.string.res_advocacy_step_one_title : R.string.res_advocacy_step_three_title).toUpperCase());

        TextView messageLabel = rootView.findViewById(R.id.lbl_fragment_property_res_advocacy_three_message);
        messageLabel.setText(getString(mResAdvocacy.isInViewMode() ? R.string.res_advocacy_step_three_message_alt : R.string.res_advocacy_step_three_message));

        TextView profilePhotoLabel = rootView.findViewById(R.id.lbl_fragment_property_res_advocacy_profile_photo);
        profilePhotoLabel.setText(getString(R.string.res_advocacy_profile_photo).toUpperCase());

        TextView commuteLabel = rootView.findViewById(R.id.lbl_fragment_property_res_advocacy_commute);
        commuteLabel.setText(getString(R.string.res_advocacy_commute).toUpperCase());

        TextView petLabel = rootView.findViewById(R.id.lbl_fragment_property_res_advocacy_pet);
        petLabel.setText(getString(R.string.res_advocacy_pet).toUpperCase());

        TextView interestsLabel = rootView.findViewById(R.id.lbl_fragment_property_res_advocacy_interests);
        interestsLabel.setText(getString(R.string.res_advocacy_interests).toUpperCase());

        mProfileImageView   = rootView.findViewById(R.id.img_fragment_property_res_advocacy_profile);
        mInterestContainer  = rootView.findViewById(R.id.container_fragment_property_res_advocacy_interests);
        mPetsContainer      = rootView.findViewById(R.id.container_fragment_property_res_advocacy_pet);
        mCommuteContainer   = rootView.findViewById(R.id.container_fragment_property_res_advocacy_commute);

        // A profile image counts only when its string is non-null and non-empty; the URL test
        // below follows the same rule.
        boolean hasProfileImage = mResAdvocacy.getProfileImage() != null && mResAdvocacy.getProfileImage().length() > 0;
        boolean hasProfileImageUrl = mResAdvocacy.getProfileImageUrl() != null && mResAdvocacy.getProfileImageUrl().length() > 0;
        View photoSection = rootView.findViewById(R.id.section_fragment_property_res_advocacy_profile_photo);
        // The photo section is hidden when hideProfilePic is true, even if an image or URL exists,
        // and also when neither is present.
        photoSection.setVisibility(mResAdvocacy.hideProfilePic() || (!hasProfileImage && !hasProfileImageUrl) ? View.GONE : View.VISIBLE);

        FormEditText displayNameText = rootView.findViewById(R.id.txt_fragment_property_res_advocacy_name);
        displayNameText.setTitle(getString(R.string.res_advocacy_display_name).toUpperCase());
        displayNameText.setText(mResAdvocacy.getNickName());
        displayNameText.setSeparatorVisible(true);
        // Nickname is display-only on this review step.
        displayNameText.setEditable(false);

        FormEditText phoneText = rootView.findViewById(R.id.txt_fragment_property_res_advocacy_sms);
        phoneText.setTitle(getString(R.string.res_advocacy_sms).toUpperCase());
        phoneText.setText(PhoneNumberUtils.formatNumber(mResAdvocacy.getSmsPhoneNumber()));
        phoneText.setSeparatorVisible(true);
        phoneText.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        // The field gets a phone input type, but editing is turned off, so the number is shown
        // only.
        phoneText.setEditable(false);

        View legalSection = rootView.findViewById(R.id.section_fragment_property_res_advocacy_legal);
        legalSection.setVisibility(mResAdvocacy.isInViewMode() ? View.GONE : View.VISIBLE);

        // The terms phrase is passed as a format argument, so it appears inside the localized
        // sentence and can be located again below.
        String i_agree_to = getString(R.string.i_agree_to, getString(R.string.terms_and_conditions));
        final SpannableStringBuilder termsAndConditionsStringBuilder = new SpannableStringBuilder(i_agree_to);
        ClickableSpan termsAndConditionsClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Opens the information screen and passes the stored resident profile under the
                // key it expects.
                Intent intent = new Intent(getActivity(), InformationActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        };
        // The span runs from the first position of the terms phrase to the end of the sentence. If
        // indexOf returns -1, the start falls back to 0 and the whole sentence becomes clickable.
        if (termsAndConditionsStringBuilder.length() > 0) {
            int indexStart = i_agree_to.indexOf(getString(R.string.terms_and_conditions));
            if (indexStart < 0) {
                indexStart = 0;
            }
            termsAndConditionsStringBuilder.setSpan(termsAndConditionsClickableSpan, indexStart, i_agree_to.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextView termsLabel = rootView.findViewById(R.id.lbl_fragment_property_res_advocacy_terms);
        termsLabel.setVisibility(mResAdvocacy.isInViewMode() ? View.GONE : View.VISIBLE);
        termsLabel.setText(termsAndConditionsStringBuilder);
        termsLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
        // Without a link movement method, the TextView would not send taps to the ClickableSpan.
        termsLabel.setMovementMethod(LinkMovementMethodExtension.getInstance());

        CheckBox termSwitch = rootView.findViewById(R.id.switch_fragment_property_res_advocacy_terms);
        // Each toggle stores its flag and re-evaluates the action button at once.
        termSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            mHasAgreedToTermsAndConditions = isChecked;
            updateOptInButton();
        });

        View smsSection = rootView.findViewById(R.id.section_fragment_property_res_advocacy_sms);
        smsSection.setVisibility(mResAdvocacy.isInViewMode() ? View.GONE : View.VISIBLE);

        String smsDisclosure = getString(R.string.res_advocacy_sms_disclosure);
        String i_agree_to_sms_disclosure = getString(R.string.res_advocacy_sms_terms, smsDisclosure);
        final SpannableStringBuilder smsStringBuilder = new SpannableStringBuilder(i_agree_to_sms_disclosure);
        ClickableSpan smsClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                String actualUrl = Common.getResidentProfile(getActivity()).getSMSDisclosureURL();
                String defaultUrl = "https://sms-terms.example";
                // An absent or empty disclosure URL on the profile falls back to the fixed
                // address.
                String url = actualUrl != null && actualUrl.length() > 0 ? actualUrl : defaultUrl;
                WebViewFragment fragment = WebViewFragment.newInstance(url, "", true, true,
                        "", Common.WebViewType.General, "", "", "");
                // Replaces the shared content container and adds a back-stack entry, so Back
                // returns to this step; the same name serves as both tag and back-stack name.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.container_activity_blank_content, fragment, "lease_renewal_signing");
                ft.addToBackStack("lease_renewal_signing");
                ft.commit();
            }
        };
        if (smsStringBuilder.length() > 0) {
            int indexStart = i_agree_to_sms_disclosure.indexOf(smsDisclosure);
            if (indexStart < 0) {
                indexStart = 0;
            }
            // Unlike the terms span, this one covers only the disclosure phrase, from start to
            // start plus its length. For a phrase of 14 characters found at 21, characters 21 to
            // 35 become clickable.
            smsStringBuilder.setSpan(smsClickableSpan, indexStart, indexStart + smsDisclosure.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextView smsLabel = rootView.findViewById(R.id.lbl_fragment_property_res_advocacy_sms);
        smsLabel.setVisibility(mResAdvocacy.isInViewMode() ? View.GONE : View.VISIBLE);
        smsLabel.setText(smsStringBuilder);
        smsLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
        smsLabel.setMovementMethod(LinkMovementMethodExtension.getInstance());

        CheckBox smsSwitch = rootView.findViewById(R.id.switch_fragment_property_res_advocacy_sms);
        smsSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            mHasAgreedToSms = isChecked;
            updateOptInButton();
        });

        Button editButton = rootView.findViewById(R.id.btn_fragment_property_res_advocacy_three_edit);
        // The edit button shows only in view mode, the reverse of the legal and SMS sections.
        editButton.setVisibility(!mResAdvocacy.isInViewMode() ? View.GONE : View.VISIBLE);
        // mutate() gives this button its own drawable state, so the tint does not spread to other
        // views sharing the same background drawable.
        editButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.background_dark_clickable), PorterDuff.Mode.SRC_IN);
        editButton.setOnClickListener(view -> {
            // Clears view mode on the shared model, empties the whole back stack, and opens step
            // one with that same instance. Step one therefore sees inViewMode false and the
            // current selections.
            if (!mResAdvocacy.isInViewMode()) { return; }
            mResAdvocacy.setInViewMode(false);
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container_activity_blank_content, PropertyResAdvocacyStepOneFragment.newInstance(mResAdvocacy, true));
                fragmentTransaction.commit();
            }
        });

        mActionButton = rootView.findViewById(R.id.btn_fragment_property_res_advocacy_three_action);
        // The label follows the mode: opt out when viewing an existing profile, opt in when
        // reviewing new details.
        mActionButton.setText(getString(mResAdvocacy.isInViewMode() ? R.string.opt_out : R.string.opt_in));
        mActionButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        mActionButton.setOnClickListener(view -> {
            if (mResAdvocacy.isInViewMode()) {
                // Only opt-out asks for confirmation; opt-in is already gated by the two
                // checkboxes.
                Common.createWarningDialog(getActivity(), getString(R.string.res_advocacy_opt_out_confirm), "", getString(R.string.label_continue), getString(R.string.cancel), (dialog, which) -> optOutOfResAdvocacy(), ((dialog, which) -> dialog.dismiss()));
            } else {
                optInToResAdvocacy();
            }
        });

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());

        // Runs once the view exists, so the initial enabled state is applied before the user
        // touches a checkbox.
        updateOptInButton();
        onPhotoUpdated();

        // Chips are built here, not in onCreateView, and each section is rebuilt from the model's
        // current lists.
        updateOptionSelectionSection(OptionSelectionType.Commute);
        updateOptionSelectionSection(OptionSelectionType.Interest);
        updateOptionSelectionSection(OptionSelectionType.Pet);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            RelativeLayout headerRelativeLayout = getActivity().findViewById(R.id.container_activity_blank_header);
            // In view mode the step header is cleared and the up button shows a close icon
            // instead.
            if (mResAdvocacy.isInViewMode()) {
                if (headerRelativeLayout != null) {
                    headerRelativeLayout.removeAllViews();
                }
                ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
                }
            } else if (headerRelativeLayout != null) {
                // An existing header is reused only when its first child is a PaymentStepView. If
                // the header holds some other view, nothing is created or selected.
                PaymentStepView paymentStepView = null;
                if (headerRelativeLayout.getChildCount() > 0) {
                    if (headerRelativeLayout.getChildAt(0) instanceof PaymentStepView) {
                        paymentStepView = (PaymentStepView) headerRelativeLayout.getChildAt(0);
                    }
                } else {
                    // An empty header gets a new three-label step view, so this step still shows
                    // progress when reached without a prior step's header.
                    paymentStepView = new PaymentStepView(getContext());
                    paymentStepView.setLabels(new String[]{ getString(R.string.res_advocacy_info).toUpperCase(), getString(R.string.res_advocacy_details).toUpperCase(), getString(R.string.res_advocacy_review).toUpperCase() });
                    headerRelativeLayout.removeAllViews();
                    headerRelativeLayout.addView(paymentStepView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    int padding = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
                    paymentStepView.setPadding(padding, padding, padding, padding);
                }
                if (paymentStepView != null) {
                    // Index 2 selects the third label, the review step.
                    paymentStepView.setSelectedIndex(2);
                }
            }
        }
    }

    @Override
    public void onStop() {
        // Cancels any running save when the fragment stops; a failure while cancelling is only
        // logged.
        try { if (mSaveTask != null) mSaveTask.cancel(true); } catch (Exception ex) { Common.logException(ex); }
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)  {
        inflater.inflate(R.menu.close, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        for(int index = 0; index < menu.size(); index++) {
            MenuItem item = menu.getItem(index);
            // Every menu item except close is hidden, and close shows only in edit mode.
            item.setVisible(!mResAdvocacy.isInViewMode() && item.getItemId() == R.id.action_close);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)  {
        if (item.getItemId() == R.id.action_close) {
            // Leaving asks first, then finishes the whole activity instead of popping just this
            // fragment.
            Common.createWarningDialog(getActivity(), getString(R.string.discard_your_changes), "", getString(R.string.label_continue), getString(R.string.cancel), (dialog, which) -> getActivity().finish(), ((dialog, which) -> dialog.dismiss()));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void optInToResAdvocacy() {
        if (mSaveTask != null) { mSaveTask.cancel(true); }

        // The active flag is set before the task starts, because the task sends the model and
        // onPostExecute reads isActive to pick the thank-you text.
        mResAdvocacy.setActive(true);
        mSaveTask = new ResAdvocacySaveTask();
        // THREAD_POOL_EXECUTOR runs the task in parallel, not queued behind other AsyncTasks on
        // the default serial executor.
        mSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void optOutOfResAdvocacy() {
        if (mSaveTask != null) { mSaveTask.cancel(true); }

        // Mirrors opt-in with the flag false, so the same task and callbacks serve both
        // directions.
        mResAdvocacy.setActive(false);
        mSaveTask = new ResAdvocacySaveTask();
        mSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateOptInButton() {
        // Checkbox listeners or onActivityCreated may call this before the views exist, so it
        // returns quietly in that case.
        if (getView() == null || mActionButton == null || mResAdvocacy == null) { return; }
        if (mResAdvocacy.isInViewMode()) {
            mActionButton.setEnabled(true);
            mActionButton.setAlpha(1f);
        } else {
            // Both agreements are required. With terms ticked and SMS not, the button is disabled
            // and drawn at 50% alpha.
            boolean shouldEnable = mHasAgreedToTermsAndConditions && mHasAgreedToSms;
            mActionButton.setEnabled(shouldEnable);
            mActionButton.setAlpha(shouldEnable ? 1f : 0.5f);
        }
    }

    private void updateOptionSelectionSection(OptionSelectionType type) {
        // The type picks the container and the option lists; a type with no matching branch leaves
        // the container null and ends the method.
        FlexboxLayout flexboxLayout = null;
        ArrayList<String> allOptions = null, selectedOptions = null;
        if (type == OptionSelectionType.Interest) {
            flexboxLayout = mInterestContainer;
            allOptions = mResAdvocacy.getSelectedInterests();
            selectedOptions = mResAdvocacy.getSelectedInterests();
        } else if (type == OptionSelectionType.Commute) {
            flexboxLayout = mCommuteContainer;
            allOptions = mResAdvocacy.getSelectedCommuteTypes();
            selectedOptions = mResAdvocacy.getSelectedCommuteTypes();
        } else if (type == OptionSelectionType.Pet) {
            flexboxLayout = mPetsContainer;
            allOptions = mResAdvocacy.getSelectedPetTypes();
            selectedOptions = mResAdvocacy.getSelectedPetTypes();
        }

        if (flexboxLayout == null) { return; }

        // The container is cleared first, so repeated calls after a click do not stack duplicate
        // chips.
        flexboxLayout.removeAllViews();

        // A null list leaves the section empty but already cleared.
        if (allOptions == null) { return; }

        int margin = getResources().getDimensionPixelSize(R.dimen.margin);
        for (String option : allOptions) {
            boolean isSelected = false;
            // Matching here ignores case, so "Bike" and "bike" both show the chip as selected.
            if (selectedOptions != null && selectedOptions.size() > 0) {
                for (String selectedOption : selectedOptions) {
                    if (option.equalsIgnoreCase(selectedOption)) {
                        isSelected = true;
                        break;
                    }
                }
            }

            FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only top and left margins are set, which spaces the chips apart as they wrap.
            params.setMargins(margin, margin, 0, 0);

            TextView textView = new TextView(getActivity());
            textView.setLayoutParams(params);
            textView.setPadding(margin, margin, margin, margin);
            textView.setBackground(getResources().getDrawable(R.drawable.background_border_solid_gray));
            // The gray-bordered background is tinted after it is set: the success color when
            // selected, the dark clickable color otherwise.
            Common.setDrawableBackgroundColor(getActivity(), textView, isSelected ? R.color.c_success_valid : R.color.background_dark_clickable);
            textView.setText(option);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txt_size_default));
            textView.setTextColor(Color.WHITE);

            // A click toggles the option in the model's list for its type. contains and remove use
            // exact, case-sensitive equals, unlike the case-insensitive check above, and remove
            // drops only the first match. The section is then rebuilt from the updated list.
            textView.setOnClickListener(v -> {
                if (type == OptionSelectionType.Interest) {
                    if (!mResAdvocacy.getSelectedInterests().contains(option)) {
                        mResAdvocacy.getSelectedInterests().add(option);
                    } else {
                        mResAdvocacy.getSelectedInterests().remove(option);
                    }
                } else if (type == OptionSelectionType.Commute) {
                    if (!mResAdvocacy.getSelectedCommuteTypes().contains(option)) {
                        mResAdvocacy.getSelectedCommuteTypes().add(option);
                    } else {
                        mResAdvocacy.getSelectedCommuteTypes().remove(option);
                    }
                } else if (type == OptionSelectionType.Pet) {
                    if (!mResAdvocacy.getSelectedPetTypes().contains(option)) {
                        mResAdvocacy.getSelectedPetTypes().add(option);
                    } else {
                        mResAdvocacy.getSelectedPetTypes().remove(option);
                    }
                }
                updateOptionSelectionSection(type);
            });

            flexboxLayout.addView(textView);
        }
    }

    private void onPhotoUpdated() {
        // Returns when called before the view exists or after it is destroyed.
        if (getView() == null || mProfileImageView == null) { return; }

        boolean hasProfileImage = mResAdvocacy.getProfileImage() != null && mResAdvocacy.getProfileImage().length() > 0;
        boolean hasProfileImageUrl = mResAdvocacy.getProfileImageUrl() != null && mResAdvocacy.getProfileImageUrl().length() > 0;
        // Local image data takes priority over the URL; it is decoded into a rounded bitmap sized
        // dim by dim from the same dimension.
        if (hasProfileImage) {
            int dim = (int) getResources().getDimension(R.dimen.button_height_3_extra_large);
            RoundedBitmapDrawable drawable = Common.decodeRoundedBitmap(getActivity(), getResources(), mResAdvocacy.getProfileImage(), dim, dim);
            mProfileImageView.setImageDrawable(drawable);
            mProfileImageView.setVisibility(View.VISIBLE);
        } else if (hasProfileImageUrl) {
            try {
                // The URL image loads asynchronously into the view, which is made visible right
                // away, before the download finishes; setup errors are only logged.
                Common.FetchImageFromUrlTask fetchImageFromUrlTask = new Common.FetchImageFromUrlTask(mResAdvocacy.getProfileImageUrl(), mProfileImageView);
                fetchImageFromUrlTask.setImageType(Common.FetchImageFromUrlTask.ImageType.ProfilePhoto);
                fetchImageFromUrlTask.setCheckImageViewValidityUsingProperty(false);
                fetchImageFromUrlTask.setPlaceholderImage(false);
                fetchImageFromUrlTask.execute();
            } catch (Exception ex) { Common.logException(ex); }
            mProfileImageView.setVisibility(View.VISIBLE);
        } else {
            // With neither an image nor a URL, the image view is removed from layout.
            mProfileImageView.setVisibility(View.GONE);
        }
    }

    // region Options / Option Sections
    private enum OptionSelectionType {
        /**
         * Selects which container and model list updateOptionSelectionSection uses.
         */
        Commute,
        Pet,
        Interest
    }
    // endregion

    // region Async Class(es)
    private class ResAdvocacySaveTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task has its own web service, and that service holds the error message and code the
         * UI-thread callbacks read after the request.
         */
        private final PropertyResAdvocacySaveWs mWebService;

        public ResAdvocacySaveTask() { mWebService = new PropertyResAdvocacySaveWs(); }

        @Override
        protected void onPreExecute() {
            // Announces loading for accessibility when a view exists, then shows the progress
            // dialog before the background work starts.
            if (getView() != null) { getView().announceForAccessibility(getString(R.string.loading_content)); }
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void...params) {
            try {
                // Sends the fragment's current model from the worker thread; the opt actions set
                // its active flag beforehand.
                mWebService.updateResAdvocacy(getActivity(), mResAdvocacy);
            } catch (RentCafeResidentException ex) {
                // Each failure records its detail on the web service and cancels the task, so
                // AsyncTask calls onCancelled, not onPostExecute.
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                // Certificate failures are marked by error code, not message, so onCancelled can
                // offer the certificate dialog.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }  catch (Exception ex) {
                // Other exceptions leave no message, so onCancelled falls back to the general
                // error text.
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // Skips all UI work when the fragment's view has been destroyed.
                if (getView() == null) { return; }

                getView().announceForAccessibility(getString(R.string.loading_finished));
                Common.hideProgressDialog(getActivity());

                // A timeout code logs the user out, a non-empty error message shows an error
                // dialog, and otherwise the thank-you dialog uses the opt-in or opt-out text
                // according to isActive.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {
                    // The Done button finishes the activity, so a successful save ends the whole
                    // flow.
                    Common.showConfirmationDialog(
                            getActivity(),
                            new SpannableString(getString(R.string.thank_you)),
                            getString(mResAdvocacy.isActive() ? R.string.res_advocacy_opt_in : R.string.res_advocacy_opt_out),
                            null,
                            true,
                            null,
                            null,
                            getString(R.string.done),
                            view -> getActivity().finish());
                }
            } catch (Exception ex) {
                // Any exception while handling the result is logged and replaced by the general
                // error dialog.
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // isAdded avoids touching the activity after the fragment has been detached.
                if (isAdded()) {
                    Common.hideProgressDialog(getActivity());
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // Retry builds a new task, because an AsyncTask instance can run only
                        // once; storing it in mSaveTask lets onStop cancel it.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mSaveTask = new ResAdvocacySaveTask();
                            mSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        String errMsg = mWebService.getErrorMessage();
                        // Uses the server's message when it is non-empty, and the general error
                        // string otherwise.
                        onAsyncTaskFailed(errMsg != null && errMsg.length() > 0 ? errMsg : getString(R.string.err_msg_general));
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * Hides the progress dialog and shows the error text, only while the view still exists.
         */
        private void onAsyncTaskFailed(String errMsg) {
            try {
                if (getView() != null) {
                    Common.hideProgressDialog(getActivity());
                    Common.createInformationDialog(getActivity(), "", errMsg);
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }
    // endregion
}
