/*
 * Runs the second screen of a three-step resident advocacy flow, editing a ResidentAdvocacy taken
 * from the fragment arguments: display name, SMS number, profile photo, and the commute, pet and
 * interest choices. Every edit writes straight into mResAdvocacy, so that one object is the state
 * shared by the view listeners, the photo tasks and the next step,
 * PropertyResAdvocacyStepThreeFragment. A camera photo goes through a temporary file whose path is
 * held in mProfilePhotoPath between takePhoto and onActivityResult. A picked image is decoded and
 * downsampled in onActivityResult. Either way an AsyncTask encodes it to a string stored as the
 * profile image, and onPhotoUpdated then redraws the photo area. The photo area and the chip
 * sections need the view from onCreateView, so they are first drawn in onActivityCreated.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentAdvocacy;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.controls.PaymentStepView;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormControl;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.FormValidator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class PropertyResAdvocacyStepTwoFragment extends Fragment {
    /**
     * Key under which newInstance stores the serialized advocacy and onCreate reads it back.
     */
    private static final String BUNDLE_KEY_RES_ADVOCACY = "bundle_key_res_advocacy";
    public static final String FRAGMENT_NAME = "res_advocacy_two";

    /**
     * The advocacy being edited; onCreate guarantees it is non-null, and the listeners, chip
     * toggles and photo tasks all write into this one instance.
     */
    private ResidentAdvocacy mResAdvocacy;
    private ImageView mProfileImageView;
    private ImageView mCameraImageView;
    /**
     * Shared by both image views; onPhotoUpdated resets its option list, so index 2 (delete)
     * exists only while a photo is set.
     */
    private IconActionDropDown mPhotoDropDown;
    private FlexboxLayout mInterestContainer;
    private FlexboxLayout mPetsContainer;
    private FlexboxLayout mCommuteContainer;
    /**
     * Absolute path of the temp file the camera writes to; takePhoto sets it before launching the
     * capture and the camera branch of onActivityResult reads it back. It stays empty when no file
     * could be created.
     */
    private String mProfilePhotoPath = "";
    private FormEditText mPhoneText;
    /**
     * Created in onCreateView; mPhoneText is the only control added to it, so validate() checks
     * the phone number alone.
     */
    private FormValidator mFormValidator = null;

    /**
     * Selects which of the three chip sections updateOptionSelectionSection draws and which
     * selected list a chip tap toggles.
     */
    private enum OptionSelectionType { Commute, Pet, Interest }

    public PropertyResAdvocacyStepTwoFragment() {
        // Required empty public constructor
    }

    /**
     * A null advocacy leaves the arguments without the key, and onCreate then starts from a new
     * ResidentAdvocacy.
     */
    public static PropertyResAdvocacyStepTwoFragment newInstance(ResidentAdvocacy resAdvocacy) {
        PropertyResAdvocacyStepTwoFragment fragment = new PropertyResAdvocacyStepTwoFragment();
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
        // Needed for onCreateOptionsMenu to be called and add the close action.
        setHasOptionsMenu(true);
        if (getArguments() != null && (getArguments().containsKey(BUNDLE_KEY_RES_ADVOCACY))) {
            mResAdvocacy = (ResidentAdvocacy) getArguments().getSerializable(BUNDLE_KEY_RES_ADVOCACY);
        }
        // Covers both a missing argument and a stored null, so later code never null-checks
        // mResAdvocacy.
        if (mResAdvocacy == null) {
            mResAdvocacy = new ResidentAdvocacy();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ScrollView rootView = (ScrollView) inflater.inflate(R.layout.fragment_property_res_advocacy_two, container, false);

        ((TextView) rootView.findViewById(R.id.lbl_fragment_property_res_advocacy_profile_photo)).setText(getString(R.string.res_advocacy_profile_photo).toUpperCase());
        ((TextView) rootView.findViewById(R.id.lbl_fragment_property_res_advocacy_commute)).setText(getString(R.string.res_advocacy_commute).toUpperCase());
        ((TextView) rootView.findViewById(R.id.lbl_fragment_property_res_advocacy_pet)).setText(getString(R.string.res_advocacy_pet).toUpperCase());
        ((TextView) rootView.findViewById(R.id.lbl_fragment_property_res_advocacy_interests)).setText(getString(R.string.res_advocacy_interests).toUpperCase());

        mFormValidator = new FormValidator(getActivity());
        mProfileImageView = (ImageView) rootView.findViewById(R.id.img_fragment_property_res_advocacy_profile);
        mCameraImageView = (ImageView) rootView.findViewById(R.id.img_fragment_property_res_advocacy_camera);
        // Tints the placeholder camera icon shown while there is no photo.
        mCameraImageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.c_light_x1));
        mInterestContainer = (FlexboxLayout) rootView.findViewById(R.id.container_fragment_property_res_advocacy_interests);
        mPetsContainer = (FlexboxLayout) rootView.findViewById(R.id.container_fragment_property_res_advocacy_pet);
        mCommuteContainer = (FlexboxLayout) rootView.findViewById(R.id.container_fragment_property_res_advocacy_commute);

        // Show and hide profile photo elements base on if the property adds the ability
        rootView.findViewById(R.id.lbl_fragment_property_res_advocacy_profile_photo).setVisibility(mResAdvocacy.hideProfilePic() ? View.GONE : View.VISIBLE);
        // The photo section and its label are hidden together when hideProfilePic() is true; the
        // image listeners stay attached but are unreachable while the section is gone.
        View profileImageView = rootView.findViewById(R.id.section_fragment_property_res_advocacy_profile_image);
        profileImageView.setVisibility(mResAdvocacy.hideProfilePic() ? View.GONE : View.VISIBLE);
        Common.setDrawableBackgroundColor(getActivity(), profileImageView, R.color.background_dark_clickable);

        mPhotoDropDown = new IconActionDropDown(getContext());
        mPhotoDropDown.setTitle(getString(R.string.profile_edit_photo));
        // Starts with all three options; onPhotoUpdated later drops delete when there is no photo,
        // which is why the listener below keys on indices 0 to 2.
        mPhotoDropDown.setOptions(new ArrayList<>(Arrays.asList(getString(R.string.camera), getString(R.string.album), getString(R.string.delete))));
        mPhotoDropDown.setOnOptionSelectedListener((view, option, optionIndex) -> {
            if (optionIndex == 0) { // Camera
                try {
                    // Without camera permission the request goes out and
                    // onRequestPermissionsResult calls takePhoto once it is granted; with
                    // permission the capture starts at once.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, Common.PERMISSION_REQUEST_CODE_CAMERA);
                    } else {
                        takePhoto();
                    }
                } catch (Exception e) {
                    Common.logException(e);
                }
            } else if (optionIndex == 1) { // Library
                try {
                    // Same pattern for the picker: a granted request leads to getLibraryPhoto
                    // through onRequestPermissionsResult.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Common.PERMISSION_REQUEST_CODE_ALBUM);
                    } else {
                        getLibraryPhoto();
                    }
                } catch (Exception e) {
                    Common.logException(e);
                }
            } else if (optionIndex == 2) { // Delete
                // Confirming clears both the encoded image and its URL, because onPhotoUpdated
                // shows a photo if either is non-empty; clearing only one would leave the other on
                // screen.
                Common.createWarningDialog(getActivity(), getString(R.string.delete_photo_confirm), "",
                        getString(R.string.label_continue), getString(R.string.cancel),
                        (dialog, which) -> {
                            mResAdvocacy.setProfileImage("");
                            mResAdvocacy.setProfileImageUrl("");
                            onPhotoUpdated();
                        },
                        (dialog, which) -> dialog.dismiss()
                );
            }
        });

        // Both the photo and the placeholder icon open the same options dialog, whichever is
        // visible.
        mProfileImageView.setOnClickListener(v -> mPhotoDropDown.showOptionsDialog());
        mCameraImageView.setOnClickListener(v -> mPhotoDropDown.showOptionsDialog());

        // Display Name
        FormEditText displayNameEdit = rootView.findViewById(R.id.txt_fragment_property_res_advocacy_name);
        displayNameEdit.setTitle(getString(R.string.res_advocacy_display_name).toUpperCase());
        displayNameEdit.setText(mResAdvocacy.getNickName());
        displayNameEdit.setSeparatorVisible(true);
        // Never validated, so a blank name is accepted here and replaced by the resident's first
        // name when Next is pressed.
        displayNameEdit.setValidationMode(FormControl.VALIDATE_NEVER);
        displayNameEdit.setTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // Saves the name on every edit, so no read-back is needed when leaving the step.
                mResAdvocacy.setNickName(editable.toString());
            }
        });

        // SMS Phone Number
        mPhoneText = rootView.findViewById(R.id.txt_fragment_property_res_advocacy_sms);
        mPhoneText.setTitle(getString(R.string.res_advocacy_sms).toUpperCase());
        // The stored number is shown formatted; the watcher below writes back whatever the field
        // holds, which can include the formatting characters.
        mPhoneText.setText(PhoneNumberUtils.formatNumber(mResAdvocacy.getSmsPhoneNumber()));
        mPhoneText.setSeparatorVisible(true);
        // Checked only on submit at first; a failed submit widens the mode in the Next handler.
        mPhoneText.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
        // Passes for any value with a non-blank character: "   " fails, " 5" passes.
        mPhoneText.addValidationRule((control) ->
                mPhoneText.getValue() != null &&
                        mPhoneText.getValue().trim().length() > 0);
        mPhoneText.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        mPhoneText.setTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                mResAdvocacy.setSmsPhoneNumber(editable.toString());
            }
        });
        // Attached to the inner EditText so the number is reformatted as it is typed.
        mPhoneText.getEditText().addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        mFormValidator.addControl(mPhoneText);

        // Next Button
        Button nextButton = (Button) rootView.findViewById(R.id.btn_fragment_property_res_advocacy_two);
        // mutate() keeps the tint on this button's drawable instead of on a drawable state other
        // views may share.
        nextButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        nextButton.setOnClickListener(v -> {
            // Only the phone rule is checked here; the display name can be blank.
            if (mFormValidator.validate()) {
                // An empty name falls back to the first name from the stored resident profile
                // before the advocacy moves on.
                if ((mResAdvocacy.getNickName() == null) || (mResAdvocacy.getNickName().length() == 0)) {
                    ResidentProfile resProfile = Common.getResidentProfile(getActivity());
                    mResAdvocacy.setNickName(resProfile.getFirstName());
                }

                // Navigation happens only when the host is BlankActivity, whose content container
                // is replaced; in any other host the press validates and fills the name but stays
                // on this step.
                if (getActivity() instanceof BlankActivity) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.container_activity_blank_content, PropertyResAdvocacyStepThreeFragment.newInstance(mResAdvocacy));
                    // On the back stack, so Back returns to this step with its fields intact.
                    ft.addToBackStack(null);
                    ft.commit();
                }
            } else {
                // After a failed submit the validator also checks during and after input, so the
                // phone error is re-evaluated as the user edits rather than only on the next
                // press.
                mFormValidator.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_DURING_INPUT | FormControl.VALIDATE_ON_SUBMIT);
                if (!mPhoneText.validate()) {
                    Common.announceAccessibility(getActivity(), mPhoneText.getAccessibilityLabel());
                    // Posted so the scroll runs after pending layout, bringing the phone field
                    // into view.
                    rootView.post(() -> rootView.scrollTo(0, mPhoneText.getTop()));
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so the image views and chip containers exist when the calls
        // below draw into them.
        super.onActivityCreated(savedInstanceState);

        // Analytics
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());

        // Draws the initial photo state and trims the delete option when the advocacy arrived
        // without a photo.
        onPhotoUpdated();
        updateOptionSelectionSection(OptionSelectionType.Commute);
        updateOptionSelectionSection(OptionSelectionType.Interest);
        updateOptionSelectionSection(OptionSelectionType.Pet);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Only a grant of the single requested permission retries the action; a denial ends
            // silently and the user can pick the option again.
            case Common.PERMISSION_REQUEST_CODE_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    takePhoto();
                }

                return;
            }
            case Common.PERMISSION_REQUEST_CODE_ALBUM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    getLibraryPhoto();
                }

                return;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_CANCELED (the user backing out of the camera or picker) returns silently; any
        // other non-OK code shows a snackbar.
        if (resultCode != Activity.RESULT_OK) {
            if (resultCode != Activity.RESULT_CANCELED) {
                // getString requires an attached fragment, hence the isAdded check alongside the
                // view check.
                if ((getView() != null) && (isAdded())) {
                    try {
                        Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 300", Snackbar.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return;
        }

        // Album path: decode the picked image twice, first for its size, then downsampled, so a
        // large photo is not loaded at full resolution.
        if (requestCode == Common.INTENT_REQUEST_CODE_PHOTO_ALBUM) {
            InputStream in = null;
            try {
                in = getActivity().getContentResolver().openInputStream(data.getData());
                // Decode image size
                BitmapFactory.Options o = new BitmapFactory.Options();
                // The bounds pass fills only o.outWidth and o.outHeight without allocating pixels,
                // but it consumes the stream, which is why it is closed and reopened before the
                // real decode.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, o);
                in.close();
                in = getActivity().getContentResolver().openInputStream(data.getData());
                o.inJustDecodeBounds = false;

                // Target bounds handed to the sample-size calculation; the encode task applies the
                // same 1024 by 1024 limit afterwards.
                int width_tmp = 1024;
                int height_tmp = 1024;

                Bitmap original;
                try {
                    // Find the correct scale value. It should be the power of 2.
                    int scale = Common.calculateInSampleSize(o, width_tmp, height_tmp);
                    o.inSampleSize = scale;

                    // Decode with inSampleSize
                    original = BitmapFactory.decodeStream(in, null, o);
                } catch (OutOfMemoryError | Exception e) {
                    // Force a smaller inSampleSize since the original seemed to be too large
                    int scale = Common.calculateInSampleSize(o, 512, 512);
                    o.inSampleSize = scale;
                    o.inJustDecodeBounds = false;
                    // The failed decode may already have read from the stream, so a fresh one is
                    // opened before retrying with the 512 target.
                    in.close();
                    in = getActivity().getContentResolver().openInputStream(data.getData());
                    original = BitmapFactory.decodeStream(in, null, o);
                }
                // Encoding runs off the main thread; if the retry decode also throws, the outer
                // handlers below show a snackbar instead.
                new PhotoEncodeFromBitmapTask().execute(original);
            } catch (FileNotFoundException e) {
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 304", Snackbar.LENGTH_LONG).show();
                }
            } catch (OutOfMemoryError oome) {
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 303", Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Common.logException(ex);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 303", Snackbar.LENGTH_LONG).show();
                }
            } finally {
                // The stream opened last is closed here, after the decode attempts.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        Common.logException(e);
                    }
                }
            }
        } else if (requestCode == Common.INTENT_REQUEST_CODE_PHOTO_CAMERA) {
            try {
                new PhotoEncodeFromFileTask().execute(mProfilePhotoPath);
            } catch (OutOfMemoryError oome) {
                Common.logException(oome);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 302", Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Common.logException(e);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 301", Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            // The step header lives in the host activity; hosts without that container get no step
            // indicator.
            RelativeLayout tabLayout = (RelativeLayout) getActivity().findViewById(R.id.container_activity_blank_header);
            if (tabLayout != null) {
                // Rebuilt on every resume, replacing whatever the header held, so coming back from
                // step three restores this step's indicator.
                PaymentStepView stepView = new PaymentStepView(getContext());
                String[] resAdvocacyStep = {getString(R.string.res_advocacy_info).toUpperCase(),
                        getString(R.string.res_advocacy_details).toUpperCase(),
                        getString(R.string.res_advocacy_review).toUpperCase()};
                stepView.setLabels(resAdvocacyStep);

                tabLayout.removeAllViews();
                tabLayout.addView(stepView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

                int padding = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
                stepView.setPadding(padding, padding, padding, padding);
                // Index 1 marks the second of the three labels as current.
                stepView.setSelectedIndex(1);
            }

            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // Passing null restores the theme's default up indicator.
                actionBar.setHomeAsUpIndicator(null);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.close, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides every item except close, including items other menu owners may have added.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(item.getItemId() == R.id.action_close);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_close) {
            // Make sure that the user wishes to close the activity due to it not being saved
            Common.createWarningDialog(getActivity(), getString(R.string.discard_your_changes), "",
                    getString(R.string.label_continue), getString(R.string.cancel),
                    (dialog, which) -> getActivity().finish(),
                    (dialog, which) -> dialog.dismiss()
            );
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Returning true marks the close item as handled.
        return true;
    }

    /**
     * Redraws one chip section from scratch: clears its container, then adds one chip per
     * available option, colored as selected when any selected entry matches ignoring case. Each
     * chip's click toggles its option in mResAdvocacy's selected list and calls this method again,
     * so chip colors always come from the list, never from chip state.
     */
    private void updateOptionSelectionSection(OptionSelectionType optionSelectionType) {
        // Runs on every redraw, so each chip tap also dismisses the keyboard left open from the
        // text fields.
        Common.hideSoftKeyboard(getActivity());

        FlexboxLayout containerView = null;
        // Despite the names, these hold the lists for whichever section was requested, not only
        // pets.
        ArrayList<String> availablePets = null;
        ArrayList<String> selectedPets = null;

        if (optionSelectionType == OptionSelectionType.Interest) {
            containerView = mInterestContainer;
            availablePets = mResAdvocacy.getAvailableInterests();
            selectedPets = mResAdvocacy.getSelectedInterests();
        } else if (optionSelectionType == OptionSelectionType.Commute) {
            containerView = mCommuteContainer;
            availablePets = mResAdvocacy.getAvailableCommuteTypes();
            selectedPets = mResAdvocacy.getSelectedCommuteTypes();
        } else if (optionSelectionType == OptionSelectionType.Pet) {
            containerView = mPetsContainer;
            availablePets = mResAdvocacy.getAvailablePetTypes();
            selectedPets = mResAdvocacy.getSelectedPetTypes();
        }

        if (containerView == null) {
            return;
        }

        // Cleared before the null check, so a section with no available list ends up empty rather
        // than keeping old chips.
        containerView.removeAllViews();
        if (availablePets == null) {
            return;
        }

        int margin = getResources().getDimensionPixelSize(R.dimen.margin);
        // Duplicates in the available list give duplicate chips, and tapping either toggles the
        // same selected entries.
        for (String currentPet : availablePets) {
            // Determine if the option has been selected
            boolean petSelected = false;
            if ((selectedPets != null) && (selectedPets.size() > 0)) {
                for (String selectedPet : selectedPets) {
                    // Matching here ignores case, as does the click handler's toggle. A selected
                    // "Dogs" shows "dogs" as selected, and tapping it removes "Dogs".
                    if (currentPet.equalsIgnoreCase(selectedPet)) {
                        petSelected = true;
                        break;
                    }
                }
            }

            FlexboxLayout.LayoutParams opLaparams = new FlexboxLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only left and top margins are set, which spaces chips from each other and from the
            // row above without a trailing gap.
            opLaparams.leftMargin = margin;
            opLaparams.rightMargin = 0;
            opLaparams.topMargin = margin;
            opLaparams.bottomMargin = 0;
            TextView optionView = new TextView(getActivity());
            optionView.setLayoutParams(opLaparams);
            optionView.setPadding(margin,margin,margin,margin);
            optionView.setBackground(getResources().getDrawable(R.drawable.background_border_solid_gray));
            // Color shows selection: the valid color when selected, the clickable dark color
            // otherwise.
            Common.setDrawableBackgroundColor(getActivity(), optionView, petSelected ? R.color.c_success_valid : R.color.background_dark_clickable);
            optionView.setText(currentPet);
            optionView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.txt_size_default));
            optionView.setTextColor(Color.WHITE);
            optionView.setOnClickListener(optionClicked -> {
                // The selected list is fetched at tap time, so the toggle works on the list
                // mResAdvocacy holds then.
                if (optionSelectionType == OptionSelectionType.Interest) {
                    // Add or remove from the selected list
                    toggleOption(mResAdvocacy.getSelectedInterests(), currentPet);
                } else if (optionSelectionType == OptionSelectionType.Commute) {
                    // Add or remove from the selected list
                    toggleOption(mResAdvocacy.getSelectedCommuteTypes(), currentPet);
                } else if (optionSelectionType == OptionSelectionType.Pet) {
                    // Add or remove from the selected list
                    toggleOption(mResAdvocacy.getSelectedPetTypes(), currentPet);
                }

                // Redrawn so the tapped chip's color matches the updated list.
                updateOptionSelectionSection(optionSelectionType);
            });

            containerView.addView(optionView);
        }
    }

    /**
     * Removes every entry matching the option regardless of case, or adds the option when none
     * matched, so a tap toggles what the chip's color shows.
     */
    private void toggleOption(ArrayList<String> selected, String option) {
        boolean removed = false;
        // Walking backwards keeps the remaining indices valid after a removal. With ["Dogs",
        // "Cats", "DOGS"] and option "dogs": i=2 removes "DOGS", i=1 keeps "Cats", i=0 removes
        // "Dogs", leaving ["Cats"].
        for (int i = selected.size() - 1; i >= 0; i--) {
            if (option.equalsIgnoreCase(selected.get(i))) {
                selected.remove(i);
                removed = true;
            }
        }
        // Only when nothing matched is the option added, in the chip's own casing.
        if (!removed) {
            selected.add(option);
        }
    }

    /**
     * Creates a uniquely named temp .jpg, records its path, and starts the camera with a
     * FileProvider URI for that file so the capture is written there; onActivityResult then
     * encodes the file from mProfilePhotoPath.
     */
    private void takePhoto() {
        try {
            // Cleared first so a failed file creation leaves no path from an earlier capture.
            mProfilePhotoPath = "";
            File photoFile = null;
            try {
                // Locale.US keeps the timestamp in ASCII digits on any device locale;
                // createTempFile adds its own random part, so two captures in the same second
                // still get distinct files.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                String imageFileName = "ResidentGuest" + timeStamp + "_";
                // If this returns null, createTempFile falls back to the default temporary
                // directory.
                File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                photoFile = File.createTempFile(imageFileName, ".jpg", storageDir);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Common.logException(e);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
                }
            }

            if (photoFile != null) {
                mProfilePhotoPath = photoFile.getAbsolutePath();
                // The authority, package name plus ".provider", has to match the FileProvider the
                // app declares, or getUriForFile throws and the outer catch shows the snackbar.
                Uri photoURI = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", photoFile);
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePictureIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);


                // The result comes back to onActivityResult under the camera request code.
                startActivityForResult(takePictureIntent, Common.INTENT_REQUEST_CODE_PHOTO_CAMERA);
            } else {
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general) + " Error Code: 301",
                            Snackbar.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            if (getView() != null) {
                Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private void getLibraryPhoto() {
        try {
            Intent photoPickerIntent = new Intent();
            // Any image type, limited to openable content so onActivityResult can stream it
            // through the content resolver.
            photoPickerIntent.setType("image/*");
            photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
            photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(photoPickerIntent, getString(R.string.photos)), Common.INTENT_REQUEST_CODE_PHOTO_ALBUM);
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    /**
     * Shows the encoded image if present, else loads the URL, else the camera placeholder; encoded
     * data wins when both are set. It also resets the dropdown options so delete is offered only
     * while a photo exists.
     */
    private void onPhotoUpdated() {
        // Returns when there is no view, as when called before onCreateView or when a task
        // finishes after the view is destroyed.
        if ((getView() == null) || (mProfileImageView == null) || (mCameraImageView == null)) { return; }

        // Determine what type of image to show
        boolean isImageByteEncoding = (mResAdvocacy.getProfileImage() != null) && (mResAdvocacy.getProfileImage().length() > 0);
        boolean isImageByUrl = (mResAdvocacy.getProfileImageUrl() != null) && (mResAdvocacy.getProfileImageUrl().length() > 0);

        // Both sides come from one dimension, so the decoded photo is square; the cast drops any
        // fraction of a pixel.
        int targetWidth = (int)getResources().getDimension(R.dimen.button_height_3_extra_large);
        int targetHeight = (int)getResources().getDimension(R.dimen.button_height_3_extra_large);
        if (isImageByteEncoding) {
            // Get the image view decoded
            RoundedBitmapDrawable roundedBitmap = Common.decodeRoundedBitmap(getActivity(), getResources(), mResAdvocacy.getProfileImage(), targetWidth, targetHeight);
            mProfileImageView.setImageDrawable(roundedBitmap);
            mProfileImageView.setVisibility(View.VISIBLE);
            mCameraImageView.setVisibility(View.GONE);
        } else if (isImageByUrl) {
            try {
                // Fetched asynchronously into the image view; a failure to start it is logged and
                // the view is still made visible.
                Common.FetchImageFromUrlTask fetchImageFromUrlTask = new Common.FetchImageFromUrlTask(mResAdvocacy.getProfileImageUrl(), mProfileImageView);
                fetchImageFromUrlTask.setImageType(Common.FetchImageFromUrlTask.ImageType.ProfilePhoto);
                fetchImageFromUrlTask.setCheckImageViewValidityUsingProperty(false);
                fetchImageFromUrlTask.setPlaceholderImage(false);
                fetchImageFromUrlTask.execute();
            } catch (Exception e) {
                Common.logException(e);
            }
            mProfileImageView.setVisibility(View.VISIBLE);
            mCameraImageView.setVisibility(View.GONE);
        } else {
            mProfileImageView.setVisibility(View.GONE);
            mCameraImageView.setVisibility(View.VISIBLE);
        }

        // Force the drop down to have a delete option since there is a photo to delete
        if (!isImageByteEncoding && !isImageByUrl) {
            // With only two options, the listener's delete branch (index 2) cannot be reached
            // until a photo is set again.
            mPhotoDropDown.setOptions(new ArrayList<>(Arrays.asList(getString(R.string.camera), getString(R.string.album))));
        } else {
            mPhotoDropDown.setOptions(new ArrayList<>(Arrays.asList(getString(R.string.camera), getString(R.string.album), getString(R.string.delete))));
        }
    }

    /**
     * Encodes a decoded bitmap off the main thread, with a progress dialog shown from onPreExecute
     * until onPostExecute or onCancelled.
     */
    private class PhotoEncodeFromBitmapTask extends AsyncTask<Bitmap, Void, String> {
        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }
        @Override
        protected String doInBackground(Bitmap... bitmaps) {
            String imageByteEncoding = "";
            try {
                if ((bitmaps != null) && (bitmaps.length > 0)) {
                    // Encoded within the same 1024 by 1024 bounds the album decode targeted.
                    imageByteEncoding = Common.bitmapToBase64String(bitmaps[0], 1024, 1024);
                }
            } catch (Throwable e) {
                Common.logException(e);
                // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the
                // dialog still closes and the profile image stays unchanged.
                cancel(true);
            }
            // Empty when no bitmap was passed; onPostExecute then stores the empty string and
            // onPhotoUpdated falls back to the URL or the camera icon.
            return imageByteEncoding;
        }

        @Override
        protected void onPostExecute(String imageByteEncoding) {
            try {
                Common.hideProgressDialog(getActivity());

                // Set the byte encoding for the photo
                mResAdvocacy.setProfileImage(imageByteEncoding);
                // Redraws from the new encoding, and the delete option returns with it.
                onPhotoUpdated();
            } catch (Throwable e) {
                Common.logException(e);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            Common.hideProgressDialog(getActivity());
        }
    }

    /**
     * Same flow as the bitmap task, but encodes the camera's file from its path.
     */
    private class PhotoEncodeFromFileTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected String doInBackground(String... paths) {
            String imageByteEncoding = "";
            try {
                // An empty argument list yields an empty encoding, handled as in the bitmap task.
                if (paths.length > 0) {
                    imageByteEncoding = Common.imageFileToBase64String(paths[0], 1024, 1024);
                }
            } catch (Throwable e) {
                Common.logException(e);
                // Cancelling routes to onCancelled, which hides the dialog and leaves the profile
                // image unchanged.
                cancel(true);
            }
            return imageByteEncoding;
        }

        @Override
        protected void onPostExecute(String imageByteEncoding) {
            try {
                Common.hideProgressDialog(getActivity());

                // Set the byte encoding for the photo
                mResAdvocacy.setProfileImage(imageByteEncoding);
                // Shows the captured photo and restores the delete option.
                onPhotoUpdated();
            } catch (Exception e) {
                Common.logException(e);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            Common.hideProgressDialog(getActivity());
        }
    }
}
