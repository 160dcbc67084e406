/*
 * Shows the resident's name card on the home screen: initials or a stored profile photo, the full
 * name, a property or on-behalf subtitle, the account balance, an optional balance due, and
 * buttons for one-time payment, autopay and guarantor resident selection. onCreateView wires the
 * views and click handlers, then updateLabels fills them from the ResidentProfile held in
 * mProfile. OnEvent reruns updateLabels or toggles the loading spinners as payment-info requests
 * start and end. The balance reads "--" until a payment-info-loaded or payment-made event sets
 * mShowRealBalance. Tapping the photo opens a camera/album menu that requests the needed
 * permission first, and onRequestPermissionsResult resumes the chosen action once it is granted.
 */
package com.evremex.systems.rentcafe.resident.thompson.views.redesign;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.data.ProfilePhotoTable;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.utils.Translator;
import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.GuarantorResidentSelectionActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentAutopayStartFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentMakeOneTimeActivity;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class HomeNameCardFragment extends Fragment implements HomeActivity.HomeActivityListener {
    ///////////////////////// Public Constants /////////////////////////
    public static final String FRAGMENT_NAME = "fragment_home_name_card";

    ///////////////////////// Private Members //////////////////////////
    private ResidentProfile mProfile;

    /**
     * Made visible by updateLabels only for student guarantors, who use it to pick which resident
     * the card speaks for; it is GONE for everyone else.
     */
    private ImageButton mResidentSwitchButton;
    /**
     * Holds the payment buttons; updateLabels hides it for maintenance-only portals or when the
     * payment section is hidden.
     */
    private View mBottomSection;
    private TextView mInitialLabel;
    private TextView mNameLabel;
    private TextView mSubtitleLabel;
    private TextView mBalanceLabel;
    private Button mPaymentButton;
    private Button mAutopayButton;
    private ImageView mPhotoIcon;

    /**
     * Spinner shown in place of the balance while a payment-info request is running.
     */
    private ImageView mLoadingIcon;
    /**
     * Shown only when the profile reports showBalanceDue(); otherwise updateLabels sets it GONE.
     */
    private View mBalanceDueSection;
    private TextView mBalanceDueLabel;
    private ImageView mBalanceDueLoadingIcon;
    /**
     * False until an EVENT_PAYMENT_INFO_LOADED or EVENT_ONE_TIME_PAYMENT_MADE event arrives, and
     * nothing in this class sets it back to false. While it is false, updateLabels shows "--"
     * instead of the profile's account balance.
     */
    private boolean mShowRealBalance = false;

    ///////////////////////// Public Methods ///////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView reads the profile again before it builds the view, so this value is
        // replaced there.
        mProfile = Common.getResidentProfile(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home_name_card, container, false);

        // Re-read each time the view is recreated. It must be non-null here, because the autopay
        // label check below calls it with no null check.
        mProfile = Common.getResidentProfile(getActivity());

        mBottomSection = view.findViewById(R.id.section_fragment_home_bottom);
        mInitialLabel = (TextView) view.findViewById(R.id.lbl_fragment_home_initials);
        mNameLabel = (TextView) view.findViewById(R.id.lbl_fragment_home_name);
        mSubtitleLabel = (TextView) view.findViewById(R.id.lbl_fragment_home_subtitle);
        mPhotoIcon = (ImageView) view.findViewById(R.id.img_fragment_home);

        mPhotoIcon.setContentDescription(getString(R.string.acc_id_home_profile_image));
        // Tints the icon a solid dark colour so it serves as the background behind the initials.
        // configureProfilePicture removes this tint when a stored photo is found.
        mPhotoIcon.setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.c_dark), PorterDuff.Mode.SRC_IN);

        mLoadingIcon = (ImageView) view.findViewById(R.id.img_fragment_home_balance_spinner);
        // The spinner starts out visible because the balance is not known until payment info
        // arrives.
        mLoadingIcon.setAnimation(Common.createRotationAnimation(0, 360, 1000));
        mLoadingIcon.setVisibility(View.VISIBLE);
        // Accessibility descriptions are set only when Common.IS_QA is true.
        if (Common.IS_QA) {
            mLoadingIcon.setContentDescription(getString(R.string.acc_id_loading));
        }

        mBalanceLabel = (TextView) view.findViewById(R.id.lbl_fragment_home_balance);
        // INVISIBLE rather than GONE keeps the label's layout space, so the card does not shift
        // when EVENT_PAYMENT_INFO_REQUEST_END reveals it.
        mBalanceLabel.setVisibility(View.INVISIBLE);
        if (Common.IS_QA) {
            mBalanceLabel.setContentDescription(getString(R.string.acc_id_home_balance));
        }

        mBalanceDueSection = view.findViewById(R.id.section_fragment_home_balance_due);
        mBalanceDueLabel = (TextView) view.findViewById(R.id.lbl_fragment_home_balance_due);
        mBalanceDueLabel.setVisibility(View.INVISIBLE);

        mBalanceDueLoadingIcon = (ImageView) view.findViewById(R.id.img_fragment_home_balance_due_spinner);
        // The animation is attached now, but the balance-due spinner is only made visible by a
        // request-start event, and only if balance due is shown.
        mBalanceDueLoadingIcon.setAnimation(Common.createRotationAnimation(0, 360, 1000));

        View buttonsSection = view.findViewById(R.id.section_fragment_home_buttons);
        buttonsSection.setVisibility(View.VISIBLE);

        View balanceSection = view.findViewById(R.id.section_fragment_home_balance);
        balanceSection.setVisibility(View.VISIBLE);

        mPaymentButton = (Button) view.findViewById(R.id.btn_fragment_home_payment);
        mPaymentButton.getBackground().setColorFilter(ColorManager.getInstance().getColor(getActivity(),
                R.color.primary), PorterDuff.Mode.SRC_IN);

        // Opens the one-time payment screen with the profile and the currently selected guarantor
        // resident. The result is delivered to the host activity under
        // INTENT_REQUEST_CODE_MAKE_ONE_TIME_PAYMENT, not to this fragment.
        mPaymentButton.setOnClickListener(v -> {
            // Ignores a click that arrives after the fragment has been detached from its activity.
            if (getActivity() != null) {
                // Start the payment activity
                Intent intent = new Intent(getActivity(), PaymentMakeOneTimeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("bundle_key_selected_profile", mProfile);
                bundle.putSerializable("bundle_key_selected_resident", Common.getGuarantorResident(getActivity()));
                intent.putExtras(bundle);
                getActivity().startActivityForResult(intent, HomeActivity.INTENT_REQUEST_CODE_MAKE_ONE_TIME_PAYMENT);
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        mAutopayButton = (Button) view.findViewById(R.id.btn_fragment_home_autopay);
        mAutopayButton.getBackground().setColorFilter(ColorManager.getInstance().getColor(getActivity(),
                R.color.secondary), PorterDuff.Mode.SRC_IN);

        // Autopay opens BlankActivity with the same profile and resident extras, plus
        // PaymentAutopayStartFragment's canonical name under the start-with-fragment key. The
        // result goes to the activity under INTENT_REQUEST_CODE_PAYMENT.
        mAutopayButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), BlankActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("bundle_key_selected_profile", mProfile);
                bundle.putSerializable("bundle_key_selected_resident", Common.getGuarantorResident(getActivity()));
                bundle.putString("bundle_key_start_with_fragment_name",
                        PaymentAutopayStartFragment.class.getCanonicalName());
                intent.putExtras(bundle);
                getActivity().startActivityForResult(intent, HomeActivity.INTENT_REQUEST_CODE_PAYMENT);
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        // A non-empty custom autopay label replaces the button text after content translation and
        // then custom-label translation. Otherwise the layout's text stays.
        if (mProfile.getAutopayLabel() != null && !mProfile.getAutopayLabel().isEmpty()) {
            mAutopayButton.setText(Translator.translateCustomLabel(getActivity(), Translator.translateContent(getActivity(), mProfile.getAutopayLabel())));
        }

        mResidentSwitchButton = (ImageButton) view.findViewById(R.id.btn_fragment_home_name_card_residents);
        // Acts only for student guarantors. It casts the host to HomeActivity to read the selected
        // resident, so it needs that activity as its host, and it marks the picker as cancellable.
        mResidentSwitchButton.setOnClickListener(v -> {
            if (mProfile != null && mProfile.isStudentGuarantor()) {
                Intent intent = new Intent(getActivity(),
                        GuarantorResidentSelectionActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("bundle_key_selected_profile", mProfile);
                bundle.putSerializable("bundle_key_selected_resident",
                        ((HomeActivity) getActivity()).getGuarantorResident());
                bundle.putBoolean("bundle_key_cancellable", true);
                intent.putExtras(bundle);
                getActivity().startActivityForResult(intent, HomeActivity.INTENT_REQUEST_CODE_RESIDENT_SELECTION);
            }
        });

        // Fills the card once now; later refreshes come through OnEvent.
        updateLabels();

        if (Common.IS_QA) {
            mLoadingIcon.setContentDescription(getString(R.string.acc_id_loading));
            mPaymentButton.setContentDescription(getString(R.string.acc_id_home_one_time_payment));
            mAutopayButton.setContentDescription(getString(R.string.acc_id_home_autopay));
        }

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // This fragment issues its requests through its own requestPermissions, so the results
        // arrive here. Only the first grant result is checked because each request asks for
        // exactly one permission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Camera permission
            case Common.PERMISSION_REQUEST_CODE_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Resumes the camera flow the user chose before the permission prompt; a
                    // denial does nothing.
                    takeProfilePhoto();
                }
                break;

            // Storage permission
            case Common.PERMISSION_REQUEST_CODE_ALBUM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLibraryPhoto();
                }
                break;
        }
    }

    @Override
    public void OnEvent(int eventCode, Bundle eventData) {
        // Each case that touches views first checks getView(), because before onCreateView or
        // after the view is destroyed the view fields are unset or refer to a dead layout.
        switch(eventCode) {
            case HomeActivity.EVENT_PROFILE_UPDATED:
                if (getView() != null) {
                    updateLabels();
                }
                break;

            case HomeActivity.EVENT_PAYMENT_INFO_REQUEST_START:
                if (getView() != null) {
                    mLoadingIcon.setVisibility(View.VISIBLE);
                    // The animation is attached again because the request-end case clears it.
                    mLoadingIcon.setAnimation(Common.createRotationAnimation(0, 360, 1000));
                    mBalanceLabel.setVisibility(View.INVISIBLE);
                    // The balance-due spinner is only touched when balance due is shown; otherwise
                    // its section is GONE anyway.
                    if (mProfile.showBalanceDue()) {
                        mBalanceDueLoadingIcon.setVisibility(View.VISIBLE);
                        mBalanceDueLoadingIcon.setAnimation(Common.createRotationAnimation(0, 360, 1000));
                        mBalanceDueLabel.setVisibility(View.INVISIBLE);
                    }
                }
                break;

            case HomeActivity.EVENT_PAYMENT_INFO_REQUEST_END:
                if (getView() != null) {
                    // Stop the animations and show the balance labels
                    mLoadingIcon.setVisibility(View.GONE);
                    // cancel() stops the rotation and clearAnimation() detaches it, so the next
                    // request-start can attach a fresh one.
                    if (mLoadingIcon.getAnimation() != null) {
                        mLoadingIcon.getAnimation().cancel();
                        mLoadingIcon.clearAnimation();
                    }
                    mLoadingIcon.setVisibility(View.GONE);
                    mBalanceLabel.setVisibility(View.VISIBLE);

                    if (mProfile.showBalanceDue()) {
                        mBalanceDueLoadingIcon.setVisibility(View.GONE);
                        if (mBalanceDueLoadingIcon.getAnimation() != null) {
                            mBalanceDueLoadingIcon.getAnimation().cancel();
                            mBalanceDueLoadingIcon.clearAnimation();
                        }
                        mBalanceDueLoadingIcon.setVisibility(View.GONE);
                        mBalanceDueLabel.setVisibility(View.VISIBLE);
                    }
                }
                break;

            // Both events mean the profile balance is current. The flag is set even without a
            // view, so the next onCreateView, which calls updateLabels, shows the real amount.
            case HomeActivity.EVENT_PAYMENT_INFO_LOADED:
            case HomeActivity.EVENT_ONE_TIME_PAYMENT_MADE:
                mShowRealBalance = true;
                if (getView() != null) {
                    updateLabels();
                }
                break;
        }
    }

    ///////////////////////// Private Methods //////////////////////////
    private void updateLabels() {
        // Does nothing without a profile. Otherwise it rebuilds every label, the photo handler and
        // the button states from mProfile.
        if (mProfile != null) {
            // Initials come from the first character of the first and last names. For example
            // "ana" and "Ruiz" give "aR", which is uppercased to "AR" further down. An empty name
            // adds nothing, and neither name getter may return null here.
            StringBuilder sb = new StringBuilder();
            if (mProfile.getFirstName().length() > 0) {
                sb.append(mProfile.getFirstName().charAt(0));
            }
            if (mProfile.getLastName().length() > 0) {
                sb.append(mProfile.getLastName().charAt(0));
            }

            // Set the name of the current resident.
            mNameLabel.setText(mProfile.getFullName());

            // Set the text of the property name section label.
            if (mProfile.isStudentGuarantor()) {
                // A guarantor sees the on-behalf text naming the selected resident, or an empty
                // subtitle if no resident is selected.
                GuarantorResident resident = Common.getGuarantorResident(getActivity());
                String prop = resident != null
                        ? getString(R.string.guarantor_on_behalf, resident.getFullName()) : "";
                mSubtitleLabel.setText(prop);
                mResidentSwitchButton.setVisibility(View.VISIBLE);
            } else {
                // Other residents see the property name with the unit code appended. For example
                // "Oak Plaza" and "12B" give "Oak Plaza, 12B"; a null or empty unit code leaves
                // just the property name.
                String prop = mProfile.getPropertyName();
                if (mProfile.getUnitCode() != null && !mProfile.getUnitCode().isEmpty()) {
                    prop += ", " + mProfile.getUnitCode();
                }
                mSubtitleLabel.setText(prop);
                mResidentSwitchButton.setVisibility(View.GONE);
            }

            // Until payment info has loaded, the balance already held in the profile is not
            // displayed.
            if (mShowRealBalance) {
                NumberFormat formatter = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
                String currencyBalance = formatter.format(mProfile.getAccountBalance());
                mBalanceLabel.setText(currencyBalance);

            } else {
                mBalanceLabel.setText("--");
            }

            if (mProfile.showBalanceDue()) {
                mBalanceDueSection.setVisibility(View.VISIBLE);

                NumberFormat formatter = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
                String currencyBalance = formatter.format(mProfile.getBalanceDue());
                mBalanceDueLabel.setText(currencyBalance);

                // When a balance-due line shares the card, the balance text auto-sizes between the
                // extra-small and large dimensions. Both are converted to sp and truncated to int,
                // with a 2-unit step, and unit code 2 is TypedValue.COMPLEX_UNIT_SP. Auto-sizing
                // exists only from API 26.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBalanceLabel.setAutoSizeTextTypeUniformWithConfiguration((int) pixelsToSp(getResources()
                            .getDimension(R.dimen.txt_size_extra_small)), (int)
                            pixelsToSp(getResources().getDimension(R.dimen.txt_size_large)), 2, 2);
                }
            } else {
                // Without a balance-due line, the balance gets the larger fixed 2-extra-large
                // size.
                mBalanceDueSection.setVisibility(View.GONE);
                // getDimension returns pixels, but setTextSize(float) treats its value as sp, so
                // the value is converted to sp first.
                mBalanceLabel.setTextSize(pixelsToSp(getResources().getDimension(R.dimen.txt_size_2_extra_large)));
            }

            // Set the initial label.
            mInitialLabel.setText(sb.toString().toUpperCase());
            mInitialLabel.setContentDescription(getString(R.string.acc_id_home_profile_image));

            // Profile image
            configureProfilePicture();

            // Set button states
            boolean isPaymentAvailable = !mProfile.isMaintenanceOnlyPortal()
                    && !mProfile.hasLimitedAccess()
                    && !mProfile.hidePaymentSection()
                    && (mProfile.isThirdPartyPaymentEnabled()
                    || mProfile.isOneTimeCreditCardEnabled()
                    || mProfile.isOneTimeDebitCardEnabled()
                    || mProfile.isOneTimeAchEnabled());
            // Autopay shares payment's portal, access and hidden-section checks. It also requires
            // that autopay is not disabled, and it looks at the recurring methods instead of the
            // one-time or third-party ones.
            boolean isAutopayAvailable = !mProfile.isMaintenanceOnlyPortal()
                    && !mProfile.hasLimitedAccess()
                    && !mProfile.shouldDisableAutopay()
                    && !mProfile.hidePaymentSection()
                    && (mProfile.isRecurringAchEnabled()
                    || mProfile.isRecurringCreditCardEnabled()
                    || mProfile.isRecurringDebitCardEnabled());

            // Unavailable buttons stay on screen, disabled at half opacity. shouldHideAutopay
            // removes the autopay button entirely, whether or not it is enabled.
            mPaymentButton.setEnabled(isPaymentAvailable);
            mPaymentButton.setAlpha(isPaymentAvailable ? 1.0f : 0.5f);
            mAutopayButton.setEnabled(isAutopayAvailable);
            mAutopayButton.setAlpha(isAutopayAvailable ? 1.0f : 0.5f);
            mAutopayButton.setVisibility(mProfile.shouldHideAutopay() ? View.GONE : View.VISIBLE);

            // The bottom section is hidden for maintenance-only portals or when payments are hidden.
            mBottomSection.setVisibility(mProfile.isMaintenanceOnlyPortal()
                    || mProfile.hidePaymentSection() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Divides by scaledDensity, which includes the user's font scale. For example, 48 px at a
     * scaledDensity of 3.0 gives 16 sp.
     */
    private float pixelsToSp(float px) {
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    private void configureProfilePicture() {
        // Get the current username to query for profile picture
        ProfilePhotoTable ppTable = new ProfilePhotoTable(getActivity());
        // The table is opened only for a single lookup keyed by the saved username and closed
        // again before any decoding.
        ppTable.open();

        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        String username = prefs.getString(getString(R.string.pref_key_username), "");
        String encodedImage = ppTable.getProfilePhoto(username);
        ppTable.close();

        // Load the image if we have one saved locally.
        if (encodedImage != null && encodedImage.length() > 0) {
            // The photo is decoded by Common.decodeRoundedBitmap into a square whose side is the
            // button_height_2_extra_large dimension in pixels.
            int pixelSize = (int)getResources().getDimension(R.dimen.button_height_2_extra_large);

            RoundedBitmapDrawable rbd = Common.decodeRoundedBitmap(getActivity(), getResources(),
                    encodedImage, pixelSize, pixelSize);
            mPhotoIcon.setImageDrawable(rbd);

            // A photo was loaded, so hide the initials.
            mInitialLabel.setVisibility(View.INVISIBLE);
            // A fully transparent OVERLAY filter replaces the SRC_IN tint from onCreateView. That
            // tint would otherwise paint the photo's opaque pixels a solid colour.
            mPhotoIcon.setColorFilter(Color.parseColor("#00000000"), PorterDuff.Mode.OVERLAY);

        } else {
            // The initials label sits behind the icon; tint the image to act as its background color.
            mPhotoIcon.setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.c_dark),
                    PorterDuff.Mode.SRC_IN);
        }

        // The dropdown and the photo's click listener are rebuilt on every updateLabels call, and
        // the newest listener replaces the previous one.
        IconActionDropDown dropDown = new IconActionDropDown(getContext());
        dropDown.setTitle(getString(R.string.profile_edit_photo));
        dropDown.setOptions(new ArrayList<>(Arrays.asList(getString(R.string.camera), getString(R.string.album))));
        dropDown.setOnOptionSelectedListener((view, option, selectedIndex) -> {
            // Index 0 is the camera and 1 is the album, matching the option order above.
            if (selectedIndex == 0) {
                try {
                    // Without the permission, the request goes through the fragment so that
                    // onRequestPermissionsResult continues the flow. Exceptions are logged, not
                    // rethrown.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[] {Manifest.permission.CAMERA}, Common.PERMISSION_REQUEST_CODE_CAMERA);
                    } else {
                        takeProfilePhoto();
                    }
                } catch (Exception e) {
                    Common.logException(e);
                }
            } else if (selectedIndex == 1) {
                try {
                    // Same pattern for the album, gated on READ_EXTERNAL_STORAGE and
                    // PERMISSION_REQUEST_CODE_ALBUM.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Common.PERMISSION_REQUEST_CODE_ALBUM);
                    } else {
                        getLibraryPhoto();
                    }
                } catch (Exception e) {
                    Common.logException(e);
                }
            }
        });

        mPhotoIcon.setOnClickListener(vw -> {
            // Allow the user to take a photo or go to the library.
            dropDown.showOptionsDialog();
        });
    }

    private void takeProfilePhoto() {

        String profilePhotoPath = "";

        try {
            // The name prefix carries the capture time to the second; createTempFile then appends
            // a unique suffix and ".jpg".
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "ResidentProfilePicture_" + timeStamp + "_";

            // App-specific external pictures directory.
            File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File image = File.createTempFile(imageFileName, ".jpg", storageDir);

            if (image != null) {
                profilePhotoPath = image.getAbsolutePath();

                // The camera app receives a content URI from the app's FileProvider authority,
                // which is the package name plus ".provider". A raw file URI cannot be exposed to
                // another app on newer Android versions.
                Uri uri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", image);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The camera writes into the temp file, and the result goes to the activity under
                // INTENT_REQUEST_CODE_PHOTO_CAMERA.
                getActivity().startActivityForResult(intent, Common.INTENT_REQUEST_CODE_PHOTO_CAMERA);
            }
        } catch (Exception e) {
            Common.logException(e);
        }

        // The host HomeActivity receives the file path. If creating the file threw, it receives
        // the initial empty path instead.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity)getActivity()).setProfilePhotoPath(profilePhotoPath);
        }
    }

    private void getLibraryPhoto() {
        try {
            if (getActivity() != null) {
                Intent intent;
                intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                final Intent chooserIntent = Intent.createChooser(intent,
                        getString(R.string.photos));

                // The result goes to the activity under INTENT_REQUEST_CODE_PHOTO_ALBUM.
                getActivity().startActivityForResult(chooserIntent, Common.INTENT_REQUEST_CODE_PHOTO_ALBUM);
            }
        } catch (Exception e) {
            Common.logException(e);
        }
    }
}
