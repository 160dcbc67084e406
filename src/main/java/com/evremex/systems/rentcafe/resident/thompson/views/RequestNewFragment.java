/*
 * Builds and runs the form a resident fills in to create a new maintenance or leasing-office
 * request, from loading its option lists through collecting photos and one voice memo to
 * validating and submitting it. Every edit flows into the single Request held in mEditedRequest:
 * drop-down listeners and text watchers write into it, updateUI() rebuilds the controls from it,
 * and onSaveInstanceState serializes it across rotation. onActivityCreated starts
 * RequestLookupTask unless a completed lookup was restored, and its onPostExecute fills the
 * request's lists and calls updateUI(). The submit button runs the FormValidator, an
 * emergency-priority check and the UDF checks in turn, and only then starts CreateRequestTask.
 * Photos come back through activity results and are Base64-encoded on background tasks, while
 * recordings arrive through the recorder and player callbacks.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.Photo;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.Request;
import com.evremex.systems.rentcafe.resident.thompson.classes.RequestProperty;
import com.evremex.systems.rentcafe.resident.thompson.classes.RequestRecording;
import com.evremex.systems.rentcafe.resident.thompson.classes.RequestUnit;
import com.evremex.systems.rentcafe.resident.thompson.classes.RequestUserDefinedField;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormControl;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.FormValidator;
import com.evremex.systems.rentcafe.resident.thompson.webservices.RequestCreateWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.RequestLookupWs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements the recorder, player, web-service-actor and photo-viewer callbacks so the child
 * views, the hosting CommonActivity and PhotoFragment all report back into this fragment and its
 * single mEditedRequest.
 */
public class RequestNewFragment extends Fragment implements RequestRecorderView.RequestRecorderListener,
                                                               RequestRecordingView.PlayerStateChangedListener,
                                                               CommonActivity.WebserviceActor, PhotoFragment.PhotoFragmentCallback {
    /**
     * Argument key holding a Common.RequestType constant name; newInstance writes it with name()
     * and onCreate parses it back with valueOf, so it must hold an exact constant name.
     */
    public final static String BUNDLE_KEY_REQUEST_TYPE = "argument_fragment_type";

    private final static String BUNDLE_KEY_PHOTO_PATH = "bundle_key_request_photo_path";  // String for photo file path
    private final static String BUNDLE_KEY_EDITED_REQUEST = "bundle_key_edited_request";    // The request being edited
    /**
     * Saved-state key for mHasCompletedRequestLookupTask; when it restores as true,
     * onActivityCreated does not start another lookup.
     */
    private final static String BUNDLE_KEY_HAS_COMPLETED_LOOK_UP_TASK = "bundle_key_has_completed_look_up_task";
    /**
     * Saved-state key for mHasSelectedOkToEnter, which decides whether updateUI() shows the user's
     * own OK-to-enter answer or the profile default.
     */
    private final static String BUNDLE_KEY_HAS_SELECTED_OK_TO_ENTER = "bundle_key_has_selected_ok_to_enter";
    static final String FRAGMENT_NAME = "fragment_name_request_new";
    /**
     * The one request being built. onCreate guarantees it is non-null, every listener writes into
     * it, updateUI() reads from it, and it is serialized whole in onSaveInstanceState.
     */
    private Request mEditedRequest;
    /**
     * Absolute path of the temp file handed to the camera. It is set just before the camera starts
     * and read when result code 200 arrives, so it is saved and restored through
     * BUNDLE_KEY_PHOTO_PATH in case the fragment is recreated in between.
     */
    private String mRequestPhotoPath = "";
    /**
     * Reset to false when a lookup starts and set true only when a lookup finishes with no error
     * message.
     */
    private boolean mHasCompletedRequestLookupTask = false;
    /**
     * Becomes true on the first OK-to-enter selection and never goes back to false within this
     * fragment, so later updateUI() calls keep trusting mEditedRequest.isOkToEnter() over the
     * profile default.
     */
    private boolean mHasSelectedOkToEnter = false;
    private Dialog mRecordingDialog = null; // Reference to dialog to display the voice recorder and recordings
    private IconActionDropDown mPropertyDropDown, mUnitDropDown, mOccupantDropDown, mCategoryDropDown, mSubCategoryDropDown, mLocationDropDown;
    /**
     * Category whose subcategory list is loaded into mSubCategoryDropDown. The category listener
     * compares each new choice against it to avoid reloading the same list, and the submit error
     * path uses it to decide whether the subcategory error applies.
     */
    private String mSubcategoryKey;
    private FormEditText mBriefDescriptionEditText, mAccessNoteEditText;
    private IconActionDropDown mOkToEnterDropDown, mPetDropDown, mPriorityDropDown;
    private Button mAddPhotoButton, mAddVoiceMemoButton, mSubmitButton;
    private RequestRecorderView mRecorderView; // Reference to the recorder view, when a new recording is being made
    /**
     * showRecordingDialog sets this before creating any recorder or player, so it is non-null
     * whenever a save or button callback from the dialog arrives.
     */
    private Boolean mIsNewRecording = null; // Whether or not the current recording modified from mRecordingDialog is a new recording
    private ResidentProfile mResidentProfile;    // Resident's profile
    /**
     * Most recent submit task; a new submit cancels the previous one, and onStop cancels it.
     */
    private CreateRequestTask mCreateRequestTask;
    /**
     * Most recent lookup task; replaced when a certificate-error retry runs, cancelled and
     * cleared in onStop, and started again in onResume while the lookup is not complete.
     */
    private RequestLookupTask mLookupTask;
    /**
     * Narratives delivered by the lookup. mCustomNarrative drives the bottom bar's visibility and
     * text; mEmergencyCustomNarrative, when non-empty, blocks any priority whose text contains
     * "emergency" or "urgent" and is shown to the user in its place.
     */
    private String mCustomNarrative, mEmergencyCustomNarrative;
    /**
     * Stays Maintenance when the arguments carry no type.
     */
    private Common.RequestType mRequestType = Common.RequestType.Maintenance;

    /**
     * Created in onCreateView, attached in onResume after updateUI() and detached in onPause, so
     * programmatic value restores do not echo back into the request.
     */
    private TextWatcher mBriefDescriptionWatcher, mAccessNoteWatcher;
    /**
     * Holds the controls checked on submit. Controls are added or removed as their visibility and
     * requirement change, both here and in updateUI().
     */
    private FormValidator mFormValidator = null;

    // UDF UI
    private final HashMap<String, IconActionDropDown> mUDFList = new HashMap<>();
    /**
     * UDF controls keyed by RequestUserDefinedField field id. updateUI() clears and rebuilds both
     * maps together with mUDFContainer, and submit reads each value back by the same id.
     */
    private final HashMap<String, FormEditText> mUDFText = new HashMap<>();
    /**
     * mUDFSection stays hidden unless the request has UDFs; mUDFContainer receives the generated
     * controls in field order.
     */
    private LinearLayout mUDFSection, mUDFContainer;

    /**
     * Stores the type by its enum name so the fragment can be recreated from its arguments alone;
     * e.g. RequestType.Maintenance is stored as the string "Maintenance".
     */
    public static RequestNewFragment newInstance(Common.RequestType requestType) {

        RequestNewFragment fragment = new RequestNewFragment();

        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_REQUEST_TYPE, requestType.name());
        fragment.setArguments(args);

        return fragment;
    }

    /*******************************************************************************************
     * Lifecycle Methods
     *******************************************************************************************/

    public void onCreate(Bundle savedInstanceState) {

        // Restores the request type from the arguments, then the saved edit state, and ends with a
        // non-null mEditedRequest that onCreateView can read.
        super.onCreate(savedInstanceState);

        // Lets this fragment receive the home button in onOptionsItemSelected.
        setHasOptionsMenu(true);

        if (getArguments() != null && getArguments().containsKey(BUNDLE_KEY_REQUEST_TYPE)) {
            // valueOf throws IllegalArgumentException for a string that is not an exact constant
            // name; newInstance always stores one.
            mRequestType = Common.RequestType.valueOf(getArguments().getString(BUNDLE_KEY_REQUEST_TYPE));
        }

        if (savedInstanceState != null) {
            // Recover the path of the photo, if one was taken
            if (savedInstanceState.getString(BUNDLE_KEY_PHOTO_PATH) != null) {
                try {
                    mRequestPhotoPath = savedInstanceState.getString(BUNDLE_KEY_PHOTO_PATH);
                    savedInstanceState.remove(BUNDLE_KEY_PHOTO_PATH);
                } catch (Exception ex) {
                    Common.logException(ex);
                }
            }

            // Recover the mEditedRequest being edited
            if (savedInstanceState.getSerializable(BUNDLE_KEY_EDITED_REQUEST) != null) {
                try {
                    // The saved request had its photo data moved out to temp files in
                    // onSaveInstanceState; restorePhotos() in onResume reads that data back.
                    mEditedRequest = (Request) savedInstanceState.getSerializable(BUNDLE_KEY_EDITED_REQUEST);
                    savedInstanceState.remove(BUNDLE_KEY_EDITED_REQUEST);
                } catch (Exception ex) {
                    Common.logException(ex);
                }
            }

            // Restore whether or not the request page has loaded the lookup data yet
            mHasCompletedRequestLookupTask = savedInstanceState.getBoolean(BUNDLE_KEY_HAS_COMPLETED_LOOK_UP_TASK);

            // Restore whether or not the user has selected ok to enter
            mHasSelectedOkToEnter = savedInstanceState.getBoolean(BUNDLE_KEY_HAS_SELECTED_OK_TO_ENTER);
        }

        // Covers both a first creation and a restore whose bundle held no request.
        if (mEditedRequest == null) {
            // Create the request to be edited
            mEditedRequest = new Request();
        }
    }

    /**
     * Inflates the fragment and invokes setup methods
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the fragment
        ScrollView inflatedView = (ScrollView) inflater.inflate(R.layout.fragment_request_new, container, false);

        // Perform common setup tasks for this fragment
        mResidentProfile = Common.getResidentProfile(getActivity());

        // A fresh validator per view creation, so it only ever holds controls belonging to this
        // view.
        mFormValidator = new FormValidator(getContext());

        boolean hasProperty; // Whether or not a property is selected

        FormControl.ValidationRule required = formControl -> (formControl.getValue() != null && !formControl.getValue().isEmpty());

        TextView headerTitleLabel = (TextView) inflatedView.findViewById(R.id.lbl_fragment_maintenance_request_new_title);
        headerTitleLabel.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
        headerTitleLabel.setText(getString(R.string.wo_new));

        TextView headerSubtitleLabel = (TextView) inflatedView.findViewById(R.id.lbl_fragment_maintenance_request_new_subheader);
        headerSubtitleLabel.setText(getString(R.string.wo_new_message));

        // Property drop down
        mPropertyDropDown = (IconActionDropDown) inflatedView.findViewById(R.id.dd_fragment_maintenance_request_property);
        // Hidden until updateUI() finds a property with a non-blank name in the lookup result and
        // supplies the options.
        mPropertyDropDown.setVisibility(View.GONE);
        mPropertyDropDown.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
        mPropertyDropDown.setTitle(getString(R.string.property));
        // Text and selection are both set from the request so a restored property shows as chosen.
        mPropertyDropDown.setText(mEditedRequest.getPropertyName());
        mPropertyDropDown.selectOption(mEditedRequest.getPropertyName());
        mPropertyDropDown.setShowSearchBar(true);
        // Matches the chosen name against the request's property list. Only a change to a
        // different, known property updates the request and then resets units and occupants
        // through onPropertyUpdated().
        mPropertyDropDown.setOnOptionSelectedListener((dropDown, value, index) -> {
            // Ignores selections that arrive after the view has been destroyed.
            if (getView() == null) {
                return;
            }

            try {
                // Re-selecting the current property does nothing, so unit and occupant choices are
                // not wiped.
                if (value != null && !value.equals(mEditedRequest.getPropertyName())) {
                    RequestProperty property = null;

                    // When two properties share a name the first one in the list wins.
                    for (RequestProperty p : mEditedRequest.getProperties()) {
                        if (p.getPropertyName() != null && p.getPropertyName().equals(value)) {
                            property = p;
                            break;
                        }
                    }

                    if (property != null) {
                        mEditedRequest.setProperty(property);
                        mEditedRequest.setPropertyId(property.getPropertyId());
                        mEditedRequest.setPropertyName(property.getPropertyName());
                        onPropertyUpdated();
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        });

        // Units and occupants are shown only when a property is selected
        mPropertyDropDown.setEnabled(true);
        // True only when a restored request already carries a property; on a fresh form the unit
        // and occupant drop-downs start hidden until onPropertyUpdated() shows them.
        hasProperty = mPropertyDropDown.getSelectedOption() != null && mPropertyDropDown.getSelectedOption().length() > 0;

        // Unit drop down
        mUnitDropDown = (IconActionDropDown) inflatedView.findViewById(R.id.dd_fragment_maintenance_request_unit);
        mUnitDropDown.setTitle(getString(R.string.unit));
        mUnitDropDown.setText(mEditedRequest.getUnitName());
        mUnitDropDown.selectOption(mEditedRequest.getUnitName());
        mUnitDropDown.setVisibility(hasProperty ? View.VISIBLE : View.GONE);
        mUnitDropDown.setEnabled(true);
        mUnitDropDown.setShowSearchBar(true);
        // Looks the chosen name up among the selected property's units and then narrows the
        // occupant list in onUnitUpdated(). A name with no match, such as the blank first option,
        // leaves the request unchanged.
        mUnitDropDown.setOnOptionSelectedListener((dropDown, value, index) -> {
            if (getView() == null) {
                return;
            }

            try {
                // Re-selecting the current unit name is ignored, like the property listener.
                if (value != null && !value.equals(mEditedRequest.getUnitName()) && mEditedRequest != null && mEditedRequest.getProperty() != null) {
                    RequestUnit unit = null;

                    for (RequestUnit u : mEditedRequest.getProperty().getUnits()) {
                        if (u.getUnitName() != null && u.getUnitName().equals(value)) {
                            unit = u;
                            break;
                        }
                    }

                    if (unit != null) {
                        mEditedRequest.setUnit(unit);
                        mEditedRequest.setUnitId(unit.getUnitId());
                        mEditedRequest.setUnitName(unit.getUnitName());
                        onUnitUpdated();
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        });

        // Occupant drop down
        mOccupantDropDown = (IconActionDropDown) inflatedView.findViewById(R.id.dd_fragment_maintenance_request_occupant);
        mOccupantDropDown.setTitle(getString(R.string.tenant));
        mOccupantDropDown.setText(mEditedRequest.getOccupantName());
        mOccupantDropDown.selectOption(mEditedRequest.getOccupantName());
        mOccupantDropDown.setVisibility(hasProperty ? View.VISIBLE : View.GONE);
        mOccupantDropDown.setEnabled(true);
        mOccupantDropDown.setShowSearchBar(true);
        // Stores the occupant's display name and the id it has in the offered units.
        mOccupantDropDown.setOnOptionSelectedListener((dropDown, value, index) -> {
            try {
                mEditedRequest.setOccupantName(value);
                mEditedRequest.setOccupantId("");
                if (mEditedRequest.getProperty() != null)
                    for (RequestUnit u : mEditedRequest.getUnit() != null ? Collections.singletonList(mEditedRequest.getUnit()) : mEditedRequest.getProperty().getUnits())
                        for (String key : u.getOccupants().keySet())
                            if (u.getOccupants().get(key).equals(value))
                                mEditedRequest.setOccupantId(key);
            }
            catch (Exception ex) {
                Common.logException(ex);
            }
        });

        // Priority drop down
        boolean showPriorities = mResidentProfile.shouldShowWorkOrderPriority();
        // Visibility and validation follow the profile setting here; updateUI() repeats this once
        // the lookup shows whether any non-blank priority exists.
        mPriorityDropDown = (IconActionDropDown) inflatedView.findViewById(R.id.dd_fragment_maintenance_request_priority);
        mPriorityDropDown.setTitle(getString(R.string.wo_priority));
        mPriorityDropDown.setVisibility(showPriorities ? View.VISIBLE : View.GONE);
        mPriorityDropDown.setValidationMode(showPriorities ? FormControl.VALIDATE_ON_SUBMIT : FormControl.VALIDATE_NEVER);
        mPriorityDropDown.setText(mEditedRequest.getPriority());
        mPriorityDropDown.selectOption(mEditedRequest.getPriority());
        mPriorityDropDown.setEnabled(true);
        mPriorityDropDown.setShowSearchBar(true);
        // With a non-empty emergency narrative, choosing a priority whose text contains
        // "emergency" or "urgent" in any case clears the displayed text, shows the narrative and
        // keeps the request's previous priority; e.g. "Urgent - Leak" is refused while "Normal" is
        // stored.
        mPriorityDropDown.setOnOptionSelectedListener((dropDown, value, index) -> {
            if (mEmergencyCustomNarrative != null && mEmergencyCustomNarrative.length() > 0 && value != null && (value.toLowerCase().contains("emergency") || value.toLowerCase().contains("urgent"))) {
                mPriorityDropDown.setText("");
                Common.createInformationDialog(getActivity(), "", mEmergencyCustomNarrative);
            }
            else {
                mEditedRequest.setPriority(value);
            }
        });
        // Each run clears and refills the error list, so the errors read on submit reflect only
        // the latest check.
        mPriorityDropDown.addValidationRule(control -> {
            mPriorityDropDown.getValidationErrors().clear();
            if (mPriorityDropDown.getValue() == null || mPriorityDropDown.getValue().length() == 0) {
                mPriorityDropDown.getValidationErrors().add(getString(R.string.wo_priority_required));
            }
            return (control.getValue() != null && control.getValue().length() > 0);
        });
        // Registered even while hidden; updateUI() later adjusts only its visibility and
        // validation mode.
        mFormValidator.addControl(mPriorityDropDown);

        // Category drop down
        mCategoryDropDown = (IconActionDropDown) inflatedView.findViewById(R.id.dd_fragment_maintenance_request_category);
        mCategoryDropDown.setTitle(getString(R.string.category));
        mCategoryDropDown.setText(mEditedRequest.getCategory());
        mCategoryDropDown.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
        mCategoryDropDown.selectOption(mEditedRequest.getCategory());
        mCategoryDropDown.setShowSearchBar(true);
        // Stores the category, then reloads the subcategory options only when the new category
        // differs from the one in mSubcategoryKey, clearing the previous subcategory selection
        // first.
        mCategoryDropDown.setOnOptionSelectedListener((dropDown, value, index) -> {
            if (getView() == null) {
                return;
            }

            try {
                mEditedRequest.setCategory(value);

                if (value != null && !value.equals(mSubcategoryKey)) {
                    mSubCategoryDropDown.clearSelected();

                    if (mCategoryDropDown.getSelectedOption() != null) {
                        // A category missing from the subcategory map leaves mSubcategoryKey and
                        // the subcategory options as they were.
                        if (mEditedRequest.getAllSubcategories().containsKey(mCategoryDropDown.getSelectedOption())) {
                            mSubcategoryKey = mCategoryDropDown.getSelectedOption();
                            ArrayList<String> subcategories = mEditedRequest.getAllSubcategories().get(mSubcategoryKey);

                            // Subcategories count only if at least one entry is non-blank; e.g. a
                            // list holding just "" hides the drop-down.
                            boolean hasSubCategories = false;
                            if (subcategories != null) {
                                for (String s : subcategories) {
                                    if (s != null && s.trim().length() > 0) {
                                        hasSubCategories = true;
                                        break;
                                    }
                                }

                                if (mResidentProfile.isRequestSubcategoryRequired()) {
                                    // When subcategories are required the blank entries are
                                    // removed so they cannot be picked; this edits the list held
                                    // in the request's map itself.
                                    subcategories.removeAll(Collections.singletonList(""));
                                }
                            }

                            mSubCategoryDropDown.setOptions(subcategories);
                            mSubCategoryDropDown.setVisibility(hasSubCategories ? View.VISIBLE : View.GONE);

                            mSubCategoryDropDown.setValidationMode(hasSubCategories && mResidentProfile.isRequestSubcategoryRequired() ? FormControl.VALIDATE_ON_SUBMIT : FormControl.VALIDATE_NEVER);

                            StringBuilder subCategoryString = new StringBuilder();
                            subCategoryString.append(getString(R.string.wo_subcategory));

                            if (hasSubCategories && mResidentProfile.isRequestSubcategoryRequired()) {
                                // Requiring the subcategory: the rule fails until a non-blank
                                // value is chosen and adds the required message, and the control
                                // is registered so submit checks it.
                                mSubCategoryDropDown.addValidationRule(formControl -> {
                                    mSubCategoryDropDown.getValidationErrors().clear();
                                    if (mSubCategoryDropDown.getValue() == null || mSubCategoryDropDown.getValue().length() == 0) {
                                        mSubCategoryDropDown.getValidationErrors().add(getString(R.string.wo_subcategory_required));
                                    }
                                    return (formControl.getValue() != null && formControl.getValue().length() > 0);
                                });
                                mFormValidator.addControl(mSubCategoryDropDown);
                            }
                            else {
                                // An optional subcategory leaves the validator and its title gains
                                // the optional suffix.
                                mFormValidator.removeControl(mSubCategoryDropDown);
                                subCategoryString.append(" ").append(getString(R.string.optional));
                            }

                            mSubCategoryDropDown.setTitle(subCategoryString.toString());
                        }
                    }
                    else {
                        mSubCategoryDropDown.setVisibility(View.GONE);
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        });
        mCategoryDropDown.setEnabled(true);
        // Same clear-then-check pattern as the priority rule: one required message when the value
        // is null or empty.
        mCategoryDropDown.addValidationRule(formControl -> {
            mCategoryDropDown.getValidationErrors().clear();
            if (mCategoryDropDown.getValue() == null || mCategoryDropDown.getValue().length() == 0) {
                mCategoryDropDown.getValidationErrors().add(getString(R.string.wo_category_required));
            }
            return (formControl.getValue() != null && formControl.getValue().length() > 0);
        });
        mFormValidator.addControl(mCategoryDropDown);

        // SubCategory drop down
        StringBuilder subCategoryString = new StringBuilder();
        // The starting title depends only on the profile; the category listener rewrites it per
        // category later.
        subCategoryString.append(getString(R.string.wo_subcategory));
        if (!mResidentProfile.isRequestSubcategoryRequired()) {
            subCategoryString.append(" ").append(getString(R.string.optional));
        }

        // The subcategory drop-down starts visible only when a category was restored; afterwards
        // the category listener controls its visibility.
        boolean showSubCategory = mCategoryDropDown.getSelectedOption() != null && mCategoryDropDown.getSelectedOption().length() > 0;
        mSubCategoryDropDown = (IconActionDropDown) inflatedView.findViewById(R.id.dd_fragment_maintenance_request_sub_category);
        mSubCategoryDropDown.setTitle(subCategoryString.toString());
        mSubCategoryDropDown.setText(mEditedRequest.getSubcategory());
        mSubCategoryDropDown.selectOption(mEditedRequest.getSubcategory());
        mSubCategoryDropDown.setVisibility(showSubCategory ? View.VISIBLE : View.GONE);
        mSubCategoryDropDown.setEnabled(true);
        mSubCategoryDropDown.setShowSearchBar(true);
        // A subcategory choice goes straight into the request with no further lookup.
        mSubCategoryDropDown.setOnOptionSelectedListener((dropDown, value, index) -> mEditedRequest.setSubcategory(value));

        // Location drop down
        boolean showLocation = (mRequestType == Common.RequestType.Maintenance);
        // Location applies only to Maintenance requests and is never registered with the
        // validator; updateUI() also hides it when every location is blank.
        mLocationDropDown = (IconActionDropDown) inflatedView.findViewById(R.id.dd_fragment_maintenance_request_location);
        mLocationDropDown.setTitle(getString(R.string.wo_location) + " " + getString(R.string.optional) + " ");
        mLocationDropDown.setText(mEditedRequest.getLocation());
        mLocationDropDown.selectOption(mEditedRequest.getLocation());
        mLocationDropDown.setVisibility(showLocation ? View.VISIBLE : View.GONE);
        mLocationDropDown.setValidationMode(FormControl.VALIDATE_NEVER);
        mLocationDropDown.setEnabled(true);
        mLocationDropDown.setShowSearchBar(true);
        mLocationDropDown.setOnOptionSelectedListener((dropDown, value, index) -> mEditedRequest.setLocation(value));

        // OK-to-enter shows for Maintenance unless the profile default is Hide; access
        // instructions show for Maintenance when the profile enables them; the access header shows
        // if either is shown.
        boolean showOkToEnter = (mRequestType == Common.RequestType.Maintenance && mResidentProfile.getWorkOrderPermissionToEnterDefault() != Common.WorkOrderPermissionToEnter.Hide);
        boolean showAccessInstructions = (mRequestType == Common.RequestType.Maintenance && mResidentProfile.shouldShowWorkOrderAccessInstruction());
        boolean showAccessSection = showOkToEnter || showAccessInstructions;
        // Access notes are required only when they are shown and the profile demands them.
        boolean accessInstructionRequired = showAccessInstructions && mResidentProfile.isAccessInstructionRequired();

        TextView propertyAccessTextView = (TextView) inflatedView.findViewById(R.id.lbl_fragment_maintenance_request_new_property_access);
        propertyAccessTextView.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
        // The access header and caption follow showAccessSection, which is already false for
        // non-Maintenance requests.
        propertyAccessTextView.setVisibility(mRequestType != Common.RequestType.LeasingOffice && showAccessSection ? View.VISIBLE : View.GONE);

        TextView accessTextView = (TextView) inflatedView.findViewById(R.id.lbl_fragment_request_new_access);
        accessTextView.setVisibility(mRequestType != Common.RequestType.LeasingOffice && showAccessSection ? View.VISIBLE : View.GONE);

        // OK to Enter
        mOkToEnterDropDown = (IconActionDropDown) inflatedView.findViewById(R.id.dd_fragment_request_new_ok_to_enter);
        mOkToEnterDropDown.setTitle(getString(R.string.wo_ok_to_enter));
        // Options are rebuilt from scratch so index 0 is always Yes and index 1 No; the default
        // switch below and updateUI() select by those indexes.
        mOkToEnterDropDown.getOptions().clear();
        mOkToEnterDropDown.addOption(getString(R.string.yes));
        mOkToEnterDropDown.addOption(getString(R.string.no));
        mOkToEnterDropDown.setValidationMode(showOkToEnter ? FormControl.VALIDATE_ON_SUBMIT : FormControl.VALIDATE_NEVER);
        mOkToEnterDropDown.setVisibility(showOkToEnter ? View.VISIBLE : View.GONE);
        mOkToEnterDropDown.setEnabled(showOkToEnter);

        // Fails until a Yes or No is chosen; only checked on submit when the control is shown.
        mOkToEnterDropDown.addValidationRule(control -> {
            mOkToEnterDropDown.getValidationErrors().clear();
            if (mOkToEnterDropDown.getValue() == null || mOkToEnterDropDown.getValue().length() == 0) {
                mOkToEnterDropDown.getValidationErrors().add(getString(R.string.wo_ok_to_enter_required));
            }
            return (control.getValue() != null && control.getValue().length() > 0);
        });

        // Any option whose text contains the localized Yes counts as permission; with English
        // strings "Yes" stores true and "No" stores false. The pet question's visibility is
        // recomputed after each change.
        mOkToEnterDropDown.setOnOptionSelectedListener((dropDown, value, index) -> {
            mHasSelectedOkToEnter = true;
            mEditedRequest.setIsOkToEnter(value.trim().toLowerCase().contains(getString(R.string.yes).toLowerCase()));
            setPetVisibility();
        });

        // Registered only when shown, so a hidden OK-to-enter never blocks submit.
        if (showOkToEnter) {
            mFormValidator.addControl(mOkToEnterDropDown);
        }

        // Set the default
        switch (mResidentProfile.getWorkOrderPermissionToEnterDefault()) {
            // Yes and No preselect index 0 or 1 and copy the choice into the request; UserSelect
            // leaves the text blank so validation forces a choice; Hide keeps the control hidden
            // and marks the request OK to enter.
            case Yes:
                mEditedRequest.setIsOkToEnter(true);
                mOkToEnterDropDown.selectOption(0);
                mOkToEnterDropDown.setText(mOkToEnterDropDown.getSelectedOption());
                break;
            case No:
                mEditedRequest.setIsOkToEnter(false);
                mOkToEnterDropDown.selectOption(1);
                mOkToEnterDropDown.setText(mOkToEnterDropDown.getSelectedOption());
                break;
            case UserSelect:
                mOkToEnterDropDown.setText("");
                break;
            case Hide:
                mEditedRequest.setIsOkToEnter(true);
                break;
        }

        // The pet question starts visible only for Maintenance with Yes already selected;
        // setPetVisibility(), run from updateUI() in onResume, also applies the profile's pet
        // setting.
        boolean showPolicyToEnter = mRequestType == Common.RequestType.Maintenance && mOkToEnterDropDown.getSelectedOption().toLowerCase().contains(getString(R.string.yes).toLowerCase());
        mPetDropDown = (IconActionDropDown) inflatedView.findViewById(R.id.dd_fragment_request_new_has_pet);
        mPetDropDown.setTitle(getString(R.string.wo_pets));
        mPetDropDown.getOptions().clear();
        mPetDropDown.addOption(getString(R.string.yes));
        mPetDropDown.addOption(getString(R.string.no));
        // Defaults to No unless the request already records a pet.
        mPetDropDown.selectOption(mEditedRequest.hasPet() ? 0 :  1);
        mPetDropDown.setText(mPetDropDown.getSelectedOption());
        mPetDropDown.setVisibility(showPolicyToEnter ? View.VISIBLE : View.GONE);
        mPetDropDown.setEnabled(true);
        mPetDropDown.setValidationMode(FormControl.VALIDATE_NEVER);
        // Uses the same localized-Yes containment test as OK to enter.
        mPetDropDown.setOnOptionSelectedListener((dropDown, value, index) -> mEditedRequest.setHasPet(value.trim().toLowerCase().contains(getString(R.string.yes).toLowerCase())));

        // Brief Description
        mBriefDescriptionEditText = (FormEditText) inflatedView.findViewById(R.id.txt_fragment_maintenance_request_problem_description);
        // Multi-line input with a Done action; the box grows from one to twenty lines and scrolls
        // vertically beyond that.
        mBriefDescriptionEditText.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        mBriefDescriptionEditText.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mBriefDescriptionEditText.getEditText().setHorizontallyScrolling(false);
        mBriefDescriptionEditText.getEditText().setMinLines(1);
        mBriefDescriptionEditText.getEditText().setMaxLines(20);
        mBriefDescriptionEditText.getEditText().setVerticalScrollBarEnabled(true);
        mBriefDescriptionEditText.getEditText().setEnabled(true);
        mBriefDescriptionEditText.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
        // Restores text from the request; the watcher is attached later in onResume, so this set
        // does not write back.
        mBriefDescriptionEditText.setValue(mEditedRequest.getFullDescription());
        mBriefDescriptionEditText.setEnabled(true);
        mBriefDescriptionEditText.setFocusable(true);
        mBriefDescriptionEditText.setFocusableInTouchMode(true);
        mBriefDescriptionEditText.setVisibility(View.VISIBLE);
        // Description is always required: an empty value adds the description-required message and
        // fails submit.
        mBriefDescriptionEditText.addValidationRule(control -> {
            mBriefDescriptionEditText.getValidationErrors().clear();
            if (mBriefDescriptionEditText.getValue() == null || mBriefDescriptionEditText.getValue().length() == 0) {
                mBriefDescriptionEditText.getValidationErrors().add(getString(R.string.wo_description_required));
            }
            return (control.getValue() != null && control.getValue().length() > 0);
        });
        mFormValidator.addControl(mBriefDescriptionEditText);
        // Copies every edit into the request with all "<" and ">" removed; e.g. typing "a<b>c"
        // stores "abc" while the field still shows "a<b>c".
        mBriefDescriptionWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mEditedRequest.setFullDescription(s.toString().replaceAll("<", "").replaceAll(">", ""));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        // Access Notes
        mAccessNoteEditText = (FormEditText) inflatedView.findViewById(R.id.txt_fragment_request_access_notes);
        // The title switches between the required and optional wording to match
        // accessInstructionRequired.
        mAccessNoteEditText.setTitle(getString(accessInstructionRequired ? R.string.wo_access_notes : R.string.wo_access_notes_optional));
        mAccessNoteEditText.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        mAccessNoteEditText.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mAccessNoteEditText.getEditText().setHorizontallyScrolling(false);
        mAccessNoteEditText.getEditText().setMinLines(3);
        mAccessNoteEditText.getEditText().setMaxLines(20);
        mAccessNoteEditText.getEditText().setVerticalScrollBarEnabled(true);
        mAccessNoteEditText.setVisibility(showAccessInstructions ? View.VISIBLE : View.GONE);
        mAccessNoteEditText.setValue(mEditedRequest.getAccessNotes());
        mAccessNoteEditText.setValidationMode(accessInstructionRequired ? FormControl.VALIDATE_ON_SUBMIT : FormControl.VALIDATE_NEVER);
        mAccessNoteEditText.setEnabled(true);
        mAccessNoteEditText.setFocusable(true);
        mAccessNoteEditText.setFocusableInTouchMode(true);
        mAccessNoteEditText.getEditText().setEnabled(true);
        // Same stripping of "<" and ">" as the description watcher, written into the access notes.
        mAccessNoteWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mEditedRequest.setAccessNotes(s.toString().replaceAll("<", "").replaceAll(">", ""));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        // Registered with the validator only when required; otherwise an empty note passes submit.
        if (accessInstructionRequired) {
            mAccessNoteEditText.addValidationRule(control -> {
                mAccessNoteEditText.getValidationErrors().clear();
                if (mAccessNoteEditText.getValue() == null || mAccessNoteEditText.getValue().length() == 0) {
                    mAccessNoteEditText.getValidationErrors().add(getString(R.string.wo_access_notes_required));
                }
                return (control.getValue() != null && control.getValue().length() > 0);
            });
            mFormValidator.addControl(mAccessNoteEditText);
        }

        // Photos
        final IconActionDropDown attachmentOption = new IconActionDropDown(getContext());
        attachmentOption.setVisibility(View.GONE);
        attachmentOption.setOptions(new ArrayList<>(Arrays.asList(getString(R.string.camera), getString(R.string.album))));
        attachmentOption.setTitle(getString(R.string.photos));
        attachmentOption.setOnOptionSelectedListener((dropDown, value, index) -> {
            // Take a picture
            if (index == 0) {
                try {
                    // Checks in order camera hardware, the five-photo cap, then the runtime camera
                    // permission; asking for permission uses request code 1, which
                    // onRequestPermissionsResult resumes.
                    if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        Snackbar.make(inflatedView, getString(R.string.camera_unavailable), Snackbar.LENGTH_LONG).show();
                    }
                    else if (mEditedRequest.getPhotos().size() >= 5) {
                        Snackbar.make(inflatedView, getString(R.string.wo_photos_max), Snackbar.LENGTH_LONG).show();
                    }
                    else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        // Check for camera permission
                        requestPermissions(new String[] {Manifest.permission.CAMERA}, Common.PERMISSION_REQUEST_CODE_CAMERA);
                    }
                    else {
                        // Permission is already granted, so the camera starts at once.
                        takeRequestPhotos();
                    }
                }
                catch (Exception ex) {
                    Common.logException(ex);
                    Snackbar.make(inflatedView, getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
                }
            }

            // Open an image from the photo gallery
            else if (index == 1) {
                // The gallery path applies the same five-photo cap; its result arrives in
                // onActivityResult with request code 100.
                if (mEditedRequest.getPhotos().size() < 5) {
                    Intent photoPickerIntent = new Intent();
                    photoPickerIntent.setType("image/*");
                    photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                    photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(Intent.createChooser(photoPickerIntent, getString(R.string.photos)), Common.INTENT_REQUEST_CODE_PHOTO_ALBUM);
                }
                else {
                    // The indefinite snackbar stays until the user taps OK.
                    Snackbar alert = Snackbar.make(inflatedView, getString(R.string.wo_photos_max), Snackbar.LENGTH_INDEFINITE);
                    alert.setAction(getString(android.R.string.ok), alertView -> alert.dismiss());
                    alert.show();
                }
            }
        });

        View photoSection = inflatedView.findViewById(R.id.section_fragment_maintenance_request_new_attachment);
        View photoDisplaySection = inflatedView.findViewById(R.id.section_fragment_maintenance_request_new_attachment_view);
        photoSection.setVisibility(View.VISIBLE);
        photoDisplaySection.setVisibility(View.VISIBLE);

        mAddPhotoButton = (Button) inflatedView.findViewById(R.id.btn_fragment_maintenance_request_submit_add_photos);
        mAddPhotoButton.setOnClickListener(view -> attachmentOption.showOptionsDialog());
        // onPhotosUpdated() re-evaluates this whenever the photo list changes.
        mAddPhotoButton.setVisibility(mResidentProfile.canAddWorkOrderAttachment() ? View.VISIBLE : View.GONE);

        // Voice Memos
        Common.getWhiteLabelCompany();
        // At most one memo: the add button stays hidden once a recording exists or when
        // attachments are not allowed.
        final boolean hasVoiceRecording = mEditedRequest.getRecordings().size() >= 1 || !mResidentProfile.canAddWorkOrderAttachment();

        mAddVoiceMemoButton = (Button) inflatedView.findViewById(R.id.btn_fragment_maintenance_request_submit_add_voice);
        // -1 tells showRecordingDialog to open a recorder for a new recording.
        mAddVoiceMemoButton.setOnClickListener(view -> showRecordingDialog(-1));
        mAddVoiceMemoButton.setVisibility(mResidentProfile.canAddWorkOrderAttachment() && !hasVoiceRecording && mRequestType == Common.RequestType.Maintenance ? View.VISIBLE : View.GONE);

        // UDF
        mUDFSection = (LinearLayout) inflatedView.findViewById(R.id.section_fragment_request_new_udf);
        // Stays hidden until updateUI() finds UDFs in the lookup result.
        mUDFSection.setVisibility(View.GONE);

        mUDFContainer = (LinearLayout) inflatedView.findViewById(R.id.container_fragment_request_new_udf);

        // Submit button
        mSubmitButton = (Button) inflatedView.findViewById(R.id.btn_fragment_maintenance_request_submit);
        // Validation runs in stages, each gated on the previous one passing: the FormValidator,
        // the emergency-priority block, UDF text fields, then UDF lists. Only when all pass are
        // UDF values copied into the request and CreateRequestTask started; otherwise the error
        // dialog is built.
        mSubmitButton.setOnClickListener(view -> {
            boolean isValid = mFormValidator.validate();

            if (isValid) {
                // A valid form still fails when an emergency narrative exists and the stored
                // priority contains "emergency" or "urgent"; the priority control is cleared so
                // the user must pick again.
                if (mEmergencyCustomNarrative != null && !mEmergencyCustomNarrative.isEmpty() &&
                        mEditedRequest.getPriority() != null && (mEditedRequest.getPriority().toLowerCase().contains("emergency")
                        || mEditedRequest.getPriority().toLowerCase().contains("urgent"))) {
                    mPriorityDropDown.setText("");
                    mPriorityDropDown.setValue("");
                    isValid = false;
                }
            }

            // Validate the UDF text fields
            if (isValid) {
                // Stops at the first failing UDF text field and scrolls to it; post defers the
                // scroll until the current layout pass is done.
                for (String id : mUDFText.keySet()) {
                    FormEditText udfEditText = mUDFText.get(id);
                    if (udfEditText != null) {
                        if (!udfEditText.validate()) {
                            isValid = false;
                            inflatedView.post(() -> inflatedView.scrollTo(0, udfEditText.getTop()));
                            break;
                        }
                    }
                }
            }

            // Validate the UDF list fields
            if (isValid) {
                // Same first-failure stop and scroll for UDF drop-downs.
                for (String id : mUDFList.keySet()) {
                    IconActionDropDown udfDropDown = mUDFList.get(id);
                    if (udfDropDown != null) {
                        if (!udfDropDown.validate()) {
                            isValid = false;
                            inflatedView.post(() -> inflatedView.scrollTo(0, udfDropDown.getTop()));
                            break;
                        }
                    }
                }
            }

            if (isValid) {
                // Copy UDFs
                ArrayList<RequestUserDefinedField> mList = new ArrayList<>();
                // Walks the request's own field list, taking text from a FormEditText or the
                // selected option from a drop-down matched by field id; a field with neither
                // control keeps its current value.
                for (RequestUserDefinedField u : mEditedRequest.getUserDefinedFields()) {
                    FormEditText fe = mUDFText.get(u.getFieldId());
                    IconActionDropDown ld = mUDFList.get(u.getFieldId());

                    if (fe != null) {
                        u.setFieldValue(fe.getValue());

                    }
                    else if (ld != null) {
                        u.setFieldValue(ld.getSelectedOption());
                    }

                    mList.add(u);
                }

                mEditedRequest.setUserDefinedFields(mList);

                // Cancel out of any existing tasks
                if (mCreateRequestTask != null) {
                    mCreateRequestTask.cancel(true);
                }

                // Submit the work order to the server
                mCreateRequestTask = new CreateRequestTask();
                // Runs on the thread pool so it is not queued behind other AsyncTasks on the
                // serial executor.
                mCreateRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Show errors
            else {
                // Recomputed because the subcategory error only applies when the loaded category
                // has at least one non-blank subcategory.
                boolean hasSubcategory = false;

                if (mSubcategoryKey != null && !mSubcategoryKey.isEmpty()) {
                    ArrayList<String> subcategories = mEditedRequest.getAllSubcategories().get(mSubcategoryKey);
                    if (subcategories != null) {
                        for (String s : subcategories) {
                            if (s != null && !s.trim().isEmpty()) {
                                hasSubcategory = true;
                                break;
                            }
                        }
                    }
                }

                // Create the warning message
                StringBuilder sb = new StringBuilder();

                // Priority messages are collected only when the priority was shown at creation
                // time.
                if (showPriorities) {
                    if (mEmergencyCustomNarrative != null && !mEmergencyCustomNarrative.isEmpty() && mEditedRequest.getPriority() != null &&
                            (mEditedRequest.getPriority().toLowerCase().contains("emergency") || mEditedRequest.getPriority().toLowerCase().contains("urgent"))) {
                        sb.append(mEmergencyCustomNarrative).append(System.lineSeparator());
                    }

                    // validate() reruns the rule, which refills the error list read just below.
                    if (!mPriorityDropDown.validate()) {
                        for (String error : mPriorityDropDown.getValidationErrors()) {
                            sb.append(error).append(System.lineSeparator());
                        }
                    }

                    if (sb.length() > 0) {
                        Common.announceAccessibility(getActivity(), mPriorityDropDown.getAccessibilityLabel());
                        inflatedView.post(() -> inflatedView.scrollTo(0, mPriorityDropDown.getTop()));
                    }
                }

                // Category errors are checked whether or not priorities are shown.
                if (!mCategoryDropDown.validate()) {
                    for (String error : mCategoryDropDown.getValidationErrors()) {
                        sb.append(error).append(System.lineSeparator());
                    }
                    Common.announceAccessibility(getActivity(), mCategoryDropDown.getAccessibilityLabel());
                    inflatedView.post(() -> inflatedView.scrollTo(0, mCategoryDropDown.getTop()));
                }

                // The subcategory message applies only when the profile requires it and the loaded
                // category has a non-blank subcategory.
                if (mResidentProfile.isRequestSubcategoryRequired() && hasSubcategory && !mSubCategoryDropDown.validate()) {
                    for (String error : mSubCategoryDropDown.getValidationErrors()) {
                        sb.append(error).append(System.lineSeparator());
                    }
                    Common.announceAccessibility(getActivity(), mSubCategoryDropDown.getAccessibilityLabel());
                    inflatedView.post(() -> inflatedView.scrollTo(0, mSubCategoryDropDown.getTop()));
                }

                // The OK-to-enter message applies only when that control is shown.
                if (showOkToEnter && !mOkToEnterDropDown.validate()) {
                    for (String error : mOkToEnterDropDown.getValidationErrors()) {
                        sb.append(error).append(System.lineSeparator());
                    }
                    Common.announceAccessibility(getActivity(), mOkToEnterDropDown.getAccessibilityLabel());
                    inflatedView.post(() -> inflatedView.scrollTo(0, mOkToEnterDropDown.getTop()));
                }

                if (!mBriefDescriptionEditText.validate()) {
                    for (String error : mBriefDescriptionEditText.getValidationErrors()) {
                        sb.append(error).append(System.lineSeparator());
                    }
                    Common.announceAccessibility(getActivity(), mBriefDescriptionEditText.getAccessibilityLabel());
                    inflatedView.post(() -> inflatedView.scrollTo(0, mBriefDescriptionEditText.getTop()));
                }

                // Access-note messages apply only when the notes are required.
                if (accessInstructionRequired && !mAccessNoteEditText.validate()) {
                    for (String error : mAccessNoteEditText.getValidationErrors()) {
                        sb.append(error).append(System.lineSeparator());
                    }
                    Common.announceAccessibility(getActivity(), mAccessNoteEditText.getAccessibilityLabel());
                    inflatedView.post(() -> inflatedView.scrollTo(0, mAccessNoteEditText.getTop()));
                }

                // One dialog lists every collected message, one per line.
                if (sb.length() > 0) {
                    Common.createInformationDialog(getActivity(), getString(R.string.review_information), sb.toString());
                }

                mFormValidator.setValidationModeAllExcept(7, 0);
            }
        });

        // mutate() gives this button its own drawable state, so the tint does not reach other
        // views sharing the same background.
        Drawable submitBackground = mSubmitButton.getBackground().mutate();
        submitBackground.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        mSubmitButton.setVisibility(View.VISIBLE);
        mSubmitButton.setEnabled(true);

        // In test builds, controls get identifying content descriptions.
        if (Common.IS_QA) {
            headerTitleLabel.setContentDescription(getString(R.string.acc_id_general_header_title));
            headerSubtitleLabel.setContentDescription(getString(R.string.acc_id_general_header_detail));
            mPriorityDropDown.setContentDescription(getString(R.string.acc_id_wo_priority));
            mCategoryDropDown.setContentDescription(getString(R.string.acc_id_wo_category));
            mSubCategoryDropDown.setContentDescription(getString(R.string.acc_id_wo_subcategory));
            mLocationDropDown.setContentDescription(getString(R.string.acc_id_wo_location));
            mOkToEnterDropDown.setContentDescription(getString(R.string.acc_id_wo_ok_to_enter));
            mPetDropDown.setContentDescription(getString(R.string.acc_id_wo_has_pet));
            mBriefDescriptionEditText.setContentDescription(getString(R.string.acc_id_wo_description));
            mAccessNoteEditText.setContentDescription(getString(R.string.acc_id_wo_access_notes));
            mAddPhotoButton.setContentDescription(getString(R.string.acc_id_attachment_photo));
            mAddVoiceMemoButton.setContentDescription(getString(R.string.acc_id_attachment_voice));
            mAddVoiceMemoButton.setContentDescription(getString(R.string.acc_id_wo_edit_voice_memo));
            mSubmitButton.setContentDescription(getString(R.string.acc_id_submit));
        }

        return inflatedView;
    }

    /**
     * Sets up the activity and starts the lookup task
     */
    public void onActivityCreated(Bundle savedInstanceState) {

        // Hides the pager, tabs and bottom bar while the form is open, registers this fragment as
        // a web-service actor, and installs a back listener that brings them back.
        super.onActivityCreated(savedInstanceState);

        // Analytics
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.WorkOrder.name());

        if (getActivity() instanceof CommonActivity) {
            CommonActivity actionBarActivity = (CommonActivity) getActivity();
            actionBarActivity.setViewPagerVisibility(View.GONE);
            actionBarActivity.findViewById(R.id.tabs_activity_common_header).setVisibility(View.GONE);
            actionBarActivity.addWebserviceActor(this);
            final BottomMenuBar bottomBar = actionBarActivity.getBottomMenuBar();
            bottomBar.setVisibility(View.GONE);

            // On back, restores the caller's title or a per-type default and re-shows the bottom
            // bar, its action button, and for non-LeasingOffice requests the tabs and pager.
            actionBarActivity.addOnBackPressedListener(() -> {
                if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") &&
                        getArguments().getString("bundle_key_fragment_title") != null &&
                        !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
                    Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
                }
                else {
                    Common.setCustomTitle(getActivity(), mRequestType == Common.RequestType.LeasingOffice ?
                            getString(R.string.wo_office_requests) :
                            getString(R.string.wo).toUpperCase());
                }

                bottomBar.setVisibility(View.VISIBLE);
                bottomBar.getActionButton().setVisibility(View.VISIBLE);
                actionBarActivity.findViewById(R.id.tabs_activity_common_header).setVisibility(mRequestType == Common.RequestType.LeasingOffice ? View.GONE : View.VISIBLE);
                actionBarActivity.setViewPagerVisibility(mRequestType == Common.RequestType.LeasingOffice ? View.GONE : View.VISIBLE);
                return true;
            });
        }

		// Retrieve UI data
        if (!mHasCompletedRequestLookupTask) {
            // An earlier lookup is cancelled so only one task populates the form.
            if (mLookupTask != null) {
                mLookupTask.cancel(true);
            }

            // Skipped when a completed lookup was restored from saved state, so a rotation does
            // not refetch.
            mLookupTask = new RequestLookupTask();
            mLookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void onResume() {

        super.onResume();

        // Checks for user inactivity each time the form returns to the foreground.
        Common.checkUserInactivity(getActivity());

        // Restarts a lookup that was cancelled when the form was stopped.
        if (!mHasCompletedRequestLookupTask && mLookupTask == null) {
            mLookupTask = new RequestLookupTask();
            mLookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // A title passed in the arguments takes precedence over the per-type default.
        if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") &&
                getArguments().getString("bundle_key_fragment_title") != null &&
                !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        }
        else {
            Common.setCustomTitle(getActivity(), getString(mRequestType == Common.RequestType.LeasingOffice ? R.string.wo_office_request : R.string.menu_wo_new).toUpperCase());
        }

        // updateUI() runs before the text watchers are attached, so the values it sets are not
        // echoed back into the request.
        updateUI();
        mBriefDescriptionEditText.getEditText().addTextChangedListener(mBriefDescriptionWatcher);
        mAccessNoteEditText.getEditText().addTextChangedListener(mAccessNoteWatcher);
        // Reads photo data saved to temp files during onSaveInstanceState back into the request
        // and redraws the thumbnails; the memo buttons are rebuilt from the recording count.
        restorePhotos();
        onRecordingCountUpdated(mEditedRequest.getRecordings().size());

        if (getActivity() instanceof CommonActivity && getView() != null) {
            // Add flag for back confirm
            CommonActivity ca = (CommonActivity) getActivity();
            // Turns on the host's confirm-before-leaving behavior while the form is active.
            ca.setNeedsBackConfirm(true);

            // Hide view pager
            ca.setViewPagerVisibility(View.GONE);
            ca.findViewById(R.id.tabs_activity_common_header).setVisibility(View.GONE);

            // Restore narrative to bottom bar
            BottomMenuBar bb = ca.getBottomMenuBar();
            // The bottom bar is visible only to carry a non-empty narrative, and its action button
            // stays hidden.
            bb.setVisibility(mCustomNarrative == null || mCustomNarrative.isEmpty() ? View.GONE : View.VISIBLE);
            ca.getBottomMenuBar().getActionButton().setVisibility(View.GONE);
            ca.getBottomMenuBar().hideActionButton();

            // Show narrative if previously shown
            if (mCustomNarrative != null && !mCustomNarrative.isEmpty()) {
                ca.getBottomMenuBar().showNarrativeDialog();
            }

            // Update the bottom bar focus order traversal
            try {
                // Makes accessibility traversal visit the bottom bar after the submit button;
                // setTraversalAfter needs API 22, and any failure here is ignored.
                final View bottomBarLayout = ca.findViewById(R.id.container_activity_common_bottom_menu_bar);
                final View bottomView = getView().findViewById(R.id.btn_fragment_maintenance_request_submit);
                bottomBarLayout.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info)
                    {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                            info.setTraversalAfter(bottomView);
                        }
                    }
                });
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Handles the photo taken with the camera or picked from the gallery
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_CANCELED is ignored, and any other result shows error 300.
        if (resultCode == Activity.RESULT_OK) {
            // Encode the photo taken with the camera
            if (requestCode == Common.INTENT_REQUEST_CODE_PHOTO_CAMERA) {
                // 200 is the camera request from takeRequestPhotos(); the full-size file at
                // mRequestPhotoPath is encoded on a background task that adds the photo.
                try {
                    // Resample the saved image to control its size.
                    new RequestPhotoEncodeFromFileTask().execute(mRequestPhotoPath);
                }
                catch (OutOfMemoryError ex) {
                    Common.logException(ex);
                    if (getView() != null) {
                        Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 302", Snackbar.LENGTH_LONG).show();
                    }
                }
                catch (Exception ex) {
                    Common.logException(ex);
                    if (getView() != null) {
                        Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 301", Snackbar.LENGTH_LONG).show();
                    }
                }
            }

            // Grab the picture from the gallery and save it
            else if (requestCode == Common.INTENT_REQUEST_CODE_PHOTO_ALBUM) {
                // 100 is the gallery pick; a missing activity or URI ends handling early, which
                // also skips the bottom-bar refresh below.
                if (getActivity() == null || data == null || data.getData() == null) {
                    return;
                }

                InputStream imageStream = null;
                try {
                    imageStream = getActivity().getContentResolver().openInputStream(data.getData());
                    // Decodes at a sample size aimed at 1024x1024, and retries with one aimed at
                    // 512x512 if the first decode throws or runs out of memory.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(imageStream, null, options);
                    imageStream.close();
                    imageStream = getActivity().getContentResolver().openInputStream(data.getData());
                    options.inJustDecodeBounds = false;
                    Bitmap selectedImage;
                    try {
                        options.inSampleSize = Common.calculateInSampleSize(options, 1024, 1024);
                        selectedImage = BitmapFactory.decodeStream(imageStream, null, options);
                    }
                    catch (OutOfMemoryError | Exception ex) {
                        // Retry with a smaller sample size
                        options.inSampleSize = Common.calculateInSampleSize(options, 512, 512);
                        options.inJustDecodeBounds = false;
                        imageStream.close();
                        imageStream = getActivity().getContentResolver().openInputStream(data.getData());
                        selectedImage = BitmapFactory.decodeStream(imageStream, null, options);
                    }

                    // Encode and add the newly selected image
                    new RequestPhotoEncodeFromBitmapTask().execute(selectedImage);
                }
                catch (FileNotFoundException ex) {
                    if (getView() != null) {
                        Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 304", Snackbar.LENGTH_LONG).show();
                    }
                }
                catch (OutOfMemoryError ex) {
                    if (getView() != null) {
                        Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 303", Snackbar.LENGTH_LONG).show();
                    }
                }
                catch (Exception ex) {
                    Common.logException(ex);

                    if (getView() != null) {
                            Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 303", Snackbar.LENGTH_LONG).show();
                    }
                }
                finally {
                    // Close the stream if necessary
                    if (imageStream != null) {
                        try {
                            imageStream.close();
                        }
                        catch (Exception e) {
                            Common.logException(e);
                        }
                    }
                }
            }

            // Resume ui
            if (getActivity() instanceof CommonActivity) {
                // After a successful result, re-applies the same back-confirm flag and narrative
                // bottom-bar state that onResume sets.
                CommonActivity ca = (CommonActivity) getActivity();
                ca.setNeedsBackConfirm(true);
                final BottomMenuBar b = ca.getBottomMenuBar();
                b.setVisibility(mCustomNarrative == null || mCustomNarrative.length() <= 0 ? View.GONE : View.VISIBLE);
                ca.getBottomMenuBar().getActionButton().setVisibility(View.GONE);

                if (mCustomNarrative != null && mCustomNarrative.length() > 0) {
                    ca.getBottomMenuBar().showNarrativeDialog();
                }
            }
        }
        else if (resultCode != Activity.RESULT_CANCELED && getView() != null && isAdded()) {
            try {
                Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 300", Snackbar.LENGTH_LONG).show();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void onPause() {

        // Watchers are detached here and reattached in onResume after updateUI(), keeping restores
        // from writing back.
        mBriefDescriptionEditText.getEditText().removeTextChangedListener(mBriefDescriptionWatcher);
        mAccessNoteEditText.getEditText().removeTextChangedListener(mAccessNoteWatcher);

        super.onPause();
    }

    public void onStop() {

        try {
            // Pending tasks are cancelled so their callbacks do not update a stopped form; then
            // the list title from the arguments, if any, is restored.
            if (mCreateRequestTask != null) {
                mCreateRequestTask.cancel(true);
            }
            if(mLookupTask != null)	{
				mLookupTask.cancel(true);
				mLookupTask = null;
			}

            // Restore the list title
            if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_list_title") &&
                    getArguments().getString("bundle_key_fragment_list_title") != null &&
                    !getArguments().getString("bundle_key_fragment_list_title").isEmpty()) {
                Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_list_title"), false);
            }
        }
        catch (Exception ex) {
            Common.logException(ex);
        }

        super.onStop();
    }

    /**
     * Handles the home button, confirming before leaving the form
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home while the photo viewer is visible only pops that viewer. Otherwise a confirm dialog
        // appears, and only a confirmed cancel clears the back-confirm flag and goes back.
        if (item.getItemId() == android.R.id.home) {
            // Cancel back press for photo
            if (getActivity() != null && getFragmentManager() != null) {
                // The tag matches the one used when onPhotosUpdated() opens the viewer.
                PhotoFragment photoFragment = (PhotoFragment) getFragmentManager().findFragmentByTag("bulletin_board_photo_fragment");
                if (photoFragment != null && photoFragment.isVisible()) {
                    getActivity().onBackPressed();
                    return true;
                }
            }
            Common.showConfirmCancelDialog(getContext(), view -> {
                // Remove need for confirm after cancel is confirmed
                if (getActivity() instanceof CommonActivity) {
                    ((CommonActivity) getActivity()).setNeedsBackConfirm(false);
                }

                if (getActivity() != null) {
                    // Handle backpressed to close fragment
                    getActivity().onBackPressed();
                }
            });
            Common.hideProgressDialog(getActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Nothing is reloaded when this is called.
     */
    public void refreshWebData() {}

    /**
     * Callback for the result from requesting permissions.  The photo or recording only
     * continues if permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the camera permission asked from the attachment dialog and 3 the audio
        // permission from requestAudioPermission(); each resumes the interrupted action only when
        // the first result is granted.
        switch (requestCode) {

            // Request to access the camera
            case Common.PERMISSION_REQUEST_CODE_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeRequestPhotos();
                }
                break;
            }

            // Permission was granted to record audio
            case Common.PERMISSION_REQUEST_CODE_AUDIO: {
                // Recording starts only if a recorder view from showRecordingDialog still exists.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && mRecorderView != null) {
                    mRecorderView.startRecording();
                }
            }
        }
    }

    /**
     * Store the information needed in case of a screen rotation
     */
    public void onSaveInstanceState(Bundle outState) {

        // Photo data is moved out to temp files named by list index and the encoded string
        // emptied, so the serialized request does not carry the Base64 data; e.g. the third photo
        // is saved under "2". restorePhotos() reverses this.
        if (getActivity() != null) {
            // Set/update the request being edited
            for (int i = 0; i < mEditedRequest.getPhotos().size(); i++) {
                Photo p = mEditedRequest.getPhotos().get(i);
                if (p.getEncodedPhotoString() != null && !p.getEncodedPhotoString().isEmpty()) {
                    p.setPhotoFilePath(Common.saveEncodedBitmapToTempFile(getActivity(), p.getEncodedPhotoString(), Integer.toString(i)));
                    p.setEncodedPhotoString("");
                }
            }
            outState.putSerializable(BUNDLE_KEY_EDITED_REQUEST, mEditedRequest);

            // Save whether or not the request page has loaded the lookup data yet
            outState.putBoolean(BUNDLE_KEY_HAS_COMPLETED_LOOK_UP_TASK, mHasCompletedRequestLookupTask);

            // Save the path of the photo taken
            outState.putString(BUNDLE_KEY_PHOTO_PATH, mRequestPhotoPath);

            // Save whether or not the user has selected ok to enter
            outState.putBoolean(BUNDLE_KEY_HAS_SELECTED_OK_TO_ENTER, mHasSelectedOkToEnter);
        }

        super.onSaveInstanceState(outState);
    }

    /*******************************************************************************************
     * Private Helpers
     *******************************************************************************************/

    private void setPetVisibility() {
        // The pet question shows only when the profile enables it, the request is Maintenance and
        // the OK-to-enter selection contains the localized Yes; it is never validated.
        boolean showPolicyToEnter = mResidentProfile.shouldShowWorkOrderPetQuestion() && mRequestType == Common.RequestType.Maintenance &&
                mOkToEnterDropDown.getSelectedOption().toLowerCase().contains(getString(R.string.yes).toLowerCase());
        mPetDropDown.setText(mPetDropDown.getSelectedOption());
        mPetDropDown.setVisibility(showPolicyToEnter ? View.VISIBLE : View.GONE);
        mPetDropDown.setValidationMode(FormControl.VALIDATE_NEVER);
    }

    /**
     * Updates the display
     */
    private void updateUI() {
        // Base the display off of the request settings and property data
        try {
            // Property options
            ArrayList<String> propertyNames = new ArrayList<>();
            // Rebuilds every control from mEditedRequest, after the lookup and on each resume; an
            // exception is logged and leaves the form partly updated.
            for (RequestProperty property : mEditedRequest.getProperties()) {
                propertyNames.add(property.getPropertyName());
            }
            // Titles are reset to their base text on each call.
            mPriorityDropDown.setTitle(getString(R.string.wo_priority));
            mCategoryDropDown.setTitle(getString(R.string.category));
            mSubCategoryDropDown.setTitle(getString(R.string.wo_subcategory));
            mLocationDropDown.setTitle(getString(R.string.wo_location) + " " + getString(R.string.optional) + " ");
            // Option lists come straight from the request, so they are whatever the lookup stored.
            mPropertyDropDown.setOptions(propertyNames);
            mCategoryDropDown.setOptions(mEditedRequest.getCategories());
            mPriorityDropDown.setOptions(mEditedRequest.getPriorities());
            mLocationDropDown.setOptions(mEditedRequest.getLocations());

            // Properties are available
            boolean hasProperty = false;
            for (RequestProperty property : mEditedRequest.getProperties()) {
                // A property counts only if its name is non-blank after trimming.
                if (property.getPropertyName() != null && !property.getPropertyName().trim().isEmpty()) {
                    hasProperty = true;
                    break;
                }
            }

            // Priorities
            boolean validPriorities = false;
            for (String priority : mEditedRequest.getPriorities()) {
                // Blank priorities do not count; e.g. a list holding only "" hides the priority
                // control.
                if (!priority.trim().isEmpty()) {
                    validPriorities = true;
                    break;
                }
            }

            // Locations
            boolean validLocations = false;
            for (String location : mEditedRequest.getLocations()) {
                // Blank locations likewise do not count toward showing the location control.
                if (!location.trim().isEmpty()) {
                    validLocations = true;
                    break;
                }
            }

            mPropertyDropDown.setText(mEditedRequest.getPropertyName());
            mPropertyDropDown.setVisibility(hasProperty ? View.VISIBLE : View.GONE);
            mPropertyDropDown.setValidationMode(hasProperty ? FormControl.VALIDATE_ON_SUBMIT : FormControl.VALIDATE_NEVER);
            // With properties present the first one is preselected and the property becomes
            // required; with none the property leaves the validator.
            if (hasProperty) {
                mPropertyDropDown.selectOption(0);
                mFormValidator.addControl(mPropertyDropDown);
            }
            else {
                mFormValidator.removeControl(mPropertyDropDown);
            }

            mCategoryDropDown.setText(mEditedRequest.getCategory());

            // Priority shows only when a non-blank priority exists and the profile allows it.
            boolean showPriorities = validPriorities && mResidentProfile.shouldShowWorkOrderPriority();
            mPriorityDropDown.setText(mEditedRequest.getPriority());
            mPriorityDropDown.setVisibility(showPriorities ? View.VISIBLE : View.GONE);
            mPriorityDropDown.setValidationMode(showPriorities ? FormControl.VALIDATE_ON_SUBMIT : FormControl.VALIDATE_NEVER);

            boolean showLocation = validLocations && mRequestType == Common.RequestType.Maintenance;
            mLocationDropDown.setText(mEditedRequest.getLocation());
            mLocationDropDown.setVisibility(showLocation ? View.VISIBLE : View.GONE);

            boolean showOkToEnter = (mRequestType == Common.RequestType.Maintenance && mResidentProfile.getWorkOrderPermissionToEnterDefault() != Common.WorkOrderPermissionToEnter.Hide);

            // Once the user has chosen, their choice wins over the profile default; the second
            // selectOption call re-selects by the text of the option the index picked.
            if (mHasSelectedOkToEnter) {
                // Set the ok to enter selection based on the user's selection
                if (mEditedRequest.isOkToEnter()) {
                    mOkToEnterDropDown.selectOption(0);
                }
                else {
                    mOkToEnterDropDown.selectOption(1);
                }

                mOkToEnterDropDown.selectOption(mOkToEnterDropDown.getSelectedOption());
                mOkToEnterDropDown.setVisibility(showOkToEnter ? View.VISIBLE : View.GONE);
                mOkToEnterDropDown.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
                mOkToEnterDropDown.setText(mOkToEnterDropDown.getSelectedOption());
            }

            // Backfill from the permission to enter setting
            else {
                // Without a user choice the profile default is applied again, in the same way as
                // in onCreateView; UserSelect clears any selection with -1.
                switch (mResidentProfile.getWorkOrderPermissionToEnterDefault()) {
                    case Yes:
                        mOkToEnterDropDown.selectOption(0);
                        mOkToEnterDropDown.selectOption(mOkToEnterDropDown.getSelectedOption());
                        mOkToEnterDropDown.setVisibility(showOkToEnter ? View.VISIBLE : View.GONE);
                        mOkToEnterDropDown.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
                        mOkToEnterDropDown.setText(mOkToEnterDropDown.getSelectedOption());
                        break;
                    case No:
                        mOkToEnterDropDown.selectOption(1);
                        mOkToEnterDropDown.selectOption(mOkToEnterDropDown.getSelectedOption());
                        mOkToEnterDropDown.setVisibility(showOkToEnter ? View.VISIBLE : View.GONE);
                        mOkToEnterDropDown.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
                        mOkToEnterDropDown.setText(mOkToEnterDropDown.getSelectedOption());
                        break;
                    case UserSelect:
                        mOkToEnterDropDown.selectOption(-1);
                        mOkToEnterDropDown.setVisibility(showOkToEnter ? View.VISIBLE : View.GONE);
                        mOkToEnterDropDown.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
                        mOkToEnterDropDown.setText("");
                        break;
                    case Hide:
                        mOkToEnterDropDown.setValidationMode(FormControl.VALIDATE_NEVER);
                        mOkToEnterDropDown.setVisibility(View.GONE);
                        break;
                }
            }

            // Runs after OK-to-enter is settled, because the pet question depends on its
            // selection.
            setPetVisibility();

            // When called from onResume the watchers are still detached, so these sets do not
            // write back.
            mBriefDescriptionEditText.setValue(mEditedRequest.getFullDescription());
            mAccessNoteEditText.setValue(mEditedRequest.getAccessNotes());

            // Process user defined fields
            mUDFList.clear();
            mUDFText.clear();
            mUDFContainer.removeAllViews();

            if (mEditedRequest.getUserDefinedFields() != null && !mEditedRequest.getUserDefinedFields().isEmpty()) {
                mUDFSection.setVisibility(View.VISIBLE);

                int padding = getResources().getDimensionPixelSize(R.dimen.margin);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(padding, padding, padding, 0);

                // Position counter appended to each control's test content description, shared by
                // list and text fields.
                int which_id = 0;
                for (RequestUserDefinedField u : mEditedRequest.getUserDefinedFields()) {
                    if (u.isList()) {
                        IconActionDropDown dropDown = new IconActionDropDown(getActivity());
                        dropDown.setLayoutParams(layoutParams);
                        // Optional fields get the optional suffix after their name; required
                        // fields show the bare name.
                        String hint = u.isRequired() ? u.getFieldName() : u.getFieldName() + " " + getString(R.string.optional);
                        dropDown.setTitle(hint);
                        dropDown.setOptions(u.getListValues());
                        dropDown.selectOption(u.getFieldValue());
                        // A list choice is written into the field at once; submit also copies the
                        // selection by field id.
                        dropDown.setOnOptionSelectedListener((dd, value, index) -> u.setFieldValue(value));
                        dropDown.setValidationMode(u.isRequired() ? FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_DURING_INPUT | FormControl.VALIDATE_ON_SUBMIT : FormControl.VALIDATE_NEVER);
                        // Required lists fail until the selected option is non-blank and show a
                        // required footnote meanwhile; optional lists always pass.
                        dropDown.addValidationRule(formControl -> {
                            boolean isUdpSet = true;
                            if (u.isRequired()) {
                                isUdpSet = (dropDown.getSelectedOption() != null && dropDown.getSelectedOption().trim().length() > 0);
                                dropDown.setFootnote(isUdpSet ? "" : getString(R.string.required_field));
                            }
                            return isUdpSet;
                        });
                        mUDFContainer.addView(dropDown);
                        mUDFList.put(u.getFieldId(), dropDown);

                        if (Common.IS_QA) {
                            dropDown.setContentDescription(getString(R.string.acc_id_wo_edit_udf_list) + which_id);
                        }
                    }
                    else {
                        // Text fields are single-line with a Next action, so the keyboard moves on
                        // to the following field.
                        FormEditText field = new FormEditText(getActivity());
                        field.setLayoutParams(layoutParams);
                        String hint = u.isRequired() ? u.getFieldName() : u.getFieldName() + " " + getString(R.string.optional);
                        field.setTitle(hint);
                        field.setHintColor(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x2));
                        field.getEditText().setMaxLines(1);
                        field.getEditText().setMinLines(1);
                        field.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
                        field.getEditText().setRawInputType(InputType.TYPE_CLASS_TEXT);
                        field.setValue(u.getFieldValue());
                        field.getEditText().addTextChangedListener(new TextWatcher() {
                            @Override
                            public void afterTextChanged(Editable s) {
                                u.setFieldValue(s.toString());
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }
                        });
                        field.setValidationMode(u.isRequired() ? FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_DURING_INPUT | FormControl.VALIDATE_ON_SUBMIT : FormControl.VALIDATE_NEVER);
                        // Required text fails when blank after trimming and shows the error on the
                        // text layout; optional text always passes.
                        field.addValidationRule(control -> {
                            boolean isUdpSet = true;
                            if (u.isRequired()) {
                                isUdpSet = (field.getValue() != null && field.getValue().trim().length() > 0);
                                field.getTextLayout().setError(isUdpSet ? "" : getString(R.string.required_field));
                            }
                            return isUdpSet;
                        });
                        mUDFContainer.addView(field);
                        mUDFText.put(u.getFieldId(), field);

                        if (Common.IS_QA) {
                            field.setContentDescription(getString(R.string.acc_id_wo_edit_udf_txt) + which_id);
                        }
                    }

                    which_id++;
                }
            }
            else {
                mUDFSection.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {
            Common.logException(ex);
        }
    }

    /*******************************************************************************************
     * Common Activity WebserviceActor Methods
     *******************************************************************************************/

    public Dialog showLoadingDialog() {
        // Returns the host's progress dialog, or null outside CommonActivity.
        if (getActivity() instanceof CommonActivity) {
            return ((CommonActivity) getActivity()).showProgressDialog(true);
        }

        return null;
    }

    @Override
    public void onCancelWebData() {
        // Cancelling the loading dialog also hides it and leaves the form through back.
        if (getActivity() instanceof CommonActivity && getView() != null) {
            Common.hideProgressDialog(getActivity());
            getActivity().onBackPressed();
        }
    }

    /*******************************************************************************************
     * Private Helpers
     *******************************************************************************************/

    /**
     * Creates the confirmation window for delivering mEditedRequest information
     *
     * @param success whether or not the work order was submitted successfully
     */
    private void showConfirmationWindow(final boolean success) {
        // Colors the upper-cased thank-you line by spanning from its first occurrence to the end
        // of the message.
        String confirmationMessage = getString(R.string.thank_you).toUpperCase();
        SpannableString completionMessage = new SpannableString(
                getString(mRequestType == Common.RequestType.Maintenance ? R.string.wo_saved : R.string.wo_office_saved) + "\n\n" + confirmationMessage);
        completionMessage.setSpan(new ForegroundColorSpan(ColorManager.getInstance().getColor(getActivity(), R.color.secondary)),
                completionMessage.toString().indexOf(confirmationMessage), completionMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Done finishes the host activity with RESULT_OK; the extra tells the caller whether the
        // submission succeeded.
        View.OnClickListener doneButtonListener = view -> {
            if (getActivity() != null) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("bundle_key_show_rate_us", success);
                getActivity().setResult(Activity.RESULT_OK, returnIntent);
                getActivity().finish();
            }
        };

        // Success shows the thank-you message; failure shows the general error with the try-again
        // text, both ending through the same Done listener.
        if (success) {
            Common.showConfirmationDialog(getActivity(), completionMessage, "", "", true, null, null,
                    getString(R.string.done).toUpperCase(), doneButtonListener);
        }
        else {
            Common.showConfirmationDialog(getActivity(), new SpannableString(getString(R.string.err_msg_general)), getString(R.string.err_msg_general_try_again), null,
                    false, null, null, getString(R.string.done).toUpperCase(),
                    doneButtonListener);
        }
    }

    /**
     * Sets the encoded string
     */
    private void restorePhotos() {
        // Only photos that have a file path and no encoded data are read back from their temp
        // files.
        for (Photo p : mEditedRequest.getPhotos()) {
            if (p.getPhotoFilePath() != null && p.getPhotoFilePath().length() > 0 &&
                    (p.getEncodedPhotoString() == null || p.getEncodedPhotoString().length() == 0)) {
                p.setEncodedPhotoString(Common.readEncodedBitmapFromTempFile(getActivity(), p.getPhotoFilePath()));
            }
        }

        onPhotosUpdated();
    }

    /**
     * Launches the camera to take a photo of a maintenance issue
     */
    private void takeRequestPhotos() {

        if (getActivity() == null) {
			return;
		}

        // Cleared first so a failed file creation leaves no stale path for the result handler.
        mRequestPhotoPath = "";
        File requestPhoto = null;
        try {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "ResidentWoAttachment_" + timeStamp + "_";

            // createTempFile appends a unique part between prefix and suffix in the app's external
            // pictures directory, e.g. ResidentWoAttachment_<timestamp>_<unique>.jpg.
            requestPhoto = File.createTempFile(imageFileName,  /* prefix */
                    ".jpg",  /* suffix */
                    getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
            );
        }
        catch (IOException ex) {
            ex.printStackTrace();
            if (getView() != null) {
                Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
            }
        }
        catch (Exception ex) {
            Common.logException(ex);
            if (getView() != null) {
                Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
            }
        }

        try {
            if (requestPhoto != null) {
                mRequestPhotoPath = requestPhoto.getAbsolutePath();
                // The FileProvider authority is the package name plus ".provider"; getUriForFile
                // fails unless the app declares a provider with that authority.
                Uri photoURI = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", requestPhoto);
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePictureIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The result returns to onActivityResult with request code 200.
                startActivityForResult(takePictureIntent, Common.INTENT_REQUEST_CODE_PHOTO_CAMERA);
            }
            else if (getView() != null) {
                Snackbar.make(getView(), getString(R.string.err_msg_general) + " Error Code: 301", Snackbar.LENGTH_LONG).show();
            }
        }
        catch (Exception ex) {
            if (getView() != null) {
                Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Refreshes the photo thumbnails and the add photo button
     */
    private void onPhotosUpdated() {
        if (getView() == null) {
            return;
        }

        // Thumbnails are rebuilt from scratch each call from the request's current photo list.
        int count = (mEditedRequest != null && mEditedRequest.getPhotos() != null ? mEditedRequest.getPhotos().size() : 0);

        LinearLayout container = getView().findViewById(R.id.container_fragment_maintenance_request_photos);
        container.removeAllViews();

        int defaultSize = (int) getResources().getDimension(R.dimen.button_height_2_extra_large);
        int margin = (int) getResources().getDimension(R.dimen.tile_home_padding);

        for (int i = 0; i < count; i++) {
            Photo p = mEditedRequest.getPhotos().get(i);
            ImageView photoView = new ImageView(getActivity());
            photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final LinearLayout.LayoutParams paramsThumbnail = new LinearLayout.LayoutParams(defaultSize, defaultSize);
            photoView.setLayoutParams(paramsThumbnail);
            photoView.setContentDescription(getString(R.string.wo_photos_acc));

            final int index = i;
            // Opens PhotoFragment on the whole list at this index; the target fragment lets it
            // call onPhotoDeleted here, and back confirmation is turned off while viewing.
            photoView.setOnClickListener(view -> {
                // Show the image in a horizontal swipe view
                if (getFragmentManager() != null) {
                    // Hide the activity back button while reviewing the images
                    if (getActivity() instanceof CommonActivity) {
                        ((CommonActivity) getActivity()).setNeedsBackConfirm(false);
                    }

                    PhotoFragment fragment = PhotoFragment.newInstance(mEditedRequest.getPhotos(), index);
                    fragment.setTargetFragment(this, 0);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container_activity_common_content, fragment, "bulletin_board_photo_fragment");
                    transaction.addToBackStack("bulletin_board_photo_fragment");
                    transaction.commit();
                }
            });

            // Add a margin around each photo in the container
            LinearLayout.LayoutParams containerLayoutParams = (LinearLayout.LayoutParams) photoView.getLayoutParams();
            // Edits the params already set on the view, adding the margin around each thumbnail.
            containerLayoutParams.setMargins(margin, margin, margin, margin);

            // Draw bitmap into photo view
            try {
                // Decodes at thumbnail size; a failure is logged and leaves that thumbnail blank.
                photoView.setImageBitmap(Common.decodeBitmap(getActivity(), p.getEncodedPhotoString(), defaultSize, defaultSize));
            }
            catch (Exception ex) {
                Common.logException(ex);
            }

            container.addView(photoView);
        }

        // Hidden at five photos, or for Maintenance when attachments are not allowed; e.g. with
        // four photos and attachments allowed it stays visible.
        mAddPhotoButton.setVisibility((!mResidentProfile.canAddWorkOrderAttachment() && mRequestType == Common.RequestType.Maintenance) || mEditedRequest.getPhotos().size() >= 5 ? View.GONE : View.VISIBLE);
    }

    /**
     * @param count Total number of recordings
     */
    private void onRecordingCountUpdated(int count) {
        // Returns early without a host or view, since the containers live in the view.
        if (getActivity() == null || getView() == null) {
            return;
        }

        LinearLayout container = getView().findViewById(R.id.container_fragment_maintenance_request_voice_memo);
        container.removeAllViews();

        final int tiny = (int) getResources().getDimension(R.dimen.tile_home_padding);
        final int defaultSize = (int) getResources().getDimension(R.dimen.button_height_2_extra_large);

        // Add a button for playing each recording, if recordings exist
        for (int i = 0; i < count; i++) {
            // One play button per recording, each opening the dialog on its own index.
            ImageView recordingButton = new ImageView(getContext());
            recordingButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_request_recorder_play));
            recordingButton.setBackgroundColor(ColorManager.getInstance().getColor(getContext(), R.color.c_dark));
            LinearLayout.LayoutParams recordingLayoutParams = new LinearLayout.LayoutParams(defaultSize, defaultSize);
            recordingLayoutParams.setMargins(tiny, tiny, tiny, tiny);
            recordingButton.setLayoutParams(recordingLayoutParams);
            final int index = i;
            recordingButton.setOnClickListener(view -> showRecordingDialog(index));

            container.addView(recordingButton);
        }

        // Enable the button for adding additional recordings
        final boolean hasVoiceRecording = mEditedRequest.getRecordings().size() >= 1 || !mResidentProfile.canAddWorkOrderAttachment();
        mAddVoiceMemoButton.setVisibility(hasVoiceRecording || mRequestType != Common.RequestType.Maintenance ? View.GONE : View.VISIBLE);
    }

    /**
     * Triggered after the user has completed the selection of a property.
     */
    private void onPropertyUpdated() {
        // Returns without change unless a property object and a non-empty name are set.
        if (mEditedRequest == null || mEditedRequest.getProperty() == null || mEditedRequest.getPropertyName() == null || mEditedRequest.getPropertyName().length() == 0) {
            return;
        }

        // Reset selections
        mEditedRequest.setUnitId("");
        mEditedRequest.setUnitName("");
        mEditedRequest.setOccupantId("");
        mEditedRequest.setOccupantName("");
        mUnitDropDown.clearSelected();
        mOccupantDropDown.clearSelected();

        ArrayList<String> units = new ArrayList<>();
        ArrayList<String> occupants = new ArrayList<>();
        // Only named units contribute, and occupants are gathered across all of them because
        // choosing a unit is optional.
        for (RequestUnit u : mEditedRequest.getProperty().getUnits()) {
            if (u.getUnitName() != null && u.getUnitName().length() > 0) {
                units.add(u.getUnitName());

                for (String key : u.getOccupants().keySet()) {
                    occupants.add(u.getOccupants().get(key));
                }
            }
        }

        // Add empty unit if units exist, since the selection of unit is optional
        if (units.size() > 0) {
            // A blank first option lets the user leave the unit empty; e.g. units A and B become
            // "", A, B.
            units.add(0, "");
        }

        // Add empty occupant if occupants exist, since the selection of occupant is optional
        if (occupants.size() > 0) {
            // Occupants get the same blank first option.
            occupants.add(0, "");
        }

        mUnitDropDown.setOptions(units);
        mUnitDropDown.setVisibility(units.size() > 0 ? View.VISIBLE : View.GONE);
        mOccupantDropDown.setOptions(occupants);
        mOccupantDropDown.setVisibility(occupants.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Triggered after the user has completed the selection of a mUnit.
     */
    private void onUnitUpdated() {
        if (mEditedRequest == null) {
            return;
        }

        else if (mEditedRequest.getProperty() == null || mEditedRequest.getPropertyName() == null || mEditedRequest.getPropertyName().length() == 0) {
            // Without a property every unit and occupant value is cleared.
            mEditedRequest.setUnit(null);
            mEditedRequest.setUnitId("");
            mEditedRequest.setUnitName("");
            mEditedRequest.setOccupantId("");
            mEditedRequest.setOccupantName("");
            mUnitDropDown.clearSelected();
            mOccupantDropDown.clearSelected();
            return;
        }

        ArrayList<String> occupants = new ArrayList<>();

        // Populate limited option set, if a mUnit was selected
        if (mEditedRequest.getUnit() != null) {
            // A chosen unit narrows the occupants to that unit's own map values.
            for (String key : mEditedRequest.getUnit().getOccupants().keySet()) {
                occupants.add(mEditedRequest.getUnit().getOccupants().get(key));
            }
        }
        // Populate wide option set, once again because the mUnit selection is optional
        else {
            // With no unit, occupants of every named unit are offered again.
            for (RequestUnit u : mEditedRequest.getProperty().getUnits()) {
                if (u.getUnitName() != null && u.getUnitName().length() > 0) {
                    for (String key : u.getOccupants().keySet()) {
                        occupants.add(u.getOccupants().get(key));
                    }
                }
            }
        }

        // Check whether the currently selected occupant is in the list of possible options
        if (mEditedRequest.getOccupantName() != null && mEditedRequest.getOccupantName().length() > 0) {
            // Keeps the occupant only if its name still appears among the new options; e.g.
            // switching to a unit that does not house the chosen occupant clears it.
            boolean occupantIntact = false;
            for (String occupant : occupants) {
                if (occupant.equals(mEditedRequest.getOccupantName())) {
                    occupantIntact = true;
                    break;
                }
            }

            if (!occupantIntact) {
                mEditedRequest.setOccupantId("");
                mEditedRequest.setOccupantName("");
                mOccupantDropDown.clearSelected();
            }
        }
        // Reset occupant selection
        else {
            mEditedRequest.setOccupantId("");
            mEditedRequest.setOccupantName("");
            mOccupantDropDown.clearSelected();
        }

        // Set the final data
        mOccupantDropDown.setOptions(occupants);
        // The occupant drop-down is hidden when the new list is empty.
        mOccupantDropDown.setVisibility(occupants.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /*******************************************************************************************
     * PhotoFragment Callback Methods
     *******************************************************************************************/

    @Override
    public void onPhotoDeleted(ArrayList<Photo> photos) {
        // Replaces the contents of the existing photo list with the photos PhotoFragment kept,
        // then redraws the thumbnails.
        if (this.mEditedRequest != null) {
            this.mEditedRequest.getPhotos().clear();
            this.mEditedRequest.getPhotos().addAll(photos);
            onPhotosUpdated();
        }
    }

    /*******************************************************************************************
     * Voice Memo Methods
     *******************************************************************************************/

    /**
     * @param index Index value of the given recording being displayed.
     *              Showing a negative value means a new recording is being made.
     */
    private void showRecordingDialog(int index) {
        // A finishing or missing host means no dialog is shown.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Only one recording dialog exists at a time; an open one is cancelled first.
        if (mRecordingDialog != null) {
            mRecordingDialog.cancel();
            mRecordingDialog = null;
        }

        final Dialog recordingDialog = new Dialog(getActivity(), R.style.PaymentConfirmationDialog);
        mRecordingDialog = recordingDialog;
        recordingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        recordingDialog.setContentView(R.layout.dialog_record_container);
        if (recordingDialog.getWindow() != null) {
            recordingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        final LinearLayout recordingContainer = (LinearLayout) recordingDialog.findViewById(R.id.section_dialog_record_container_recorder_view);

        // Recorder or player shown in the dialog
        final View blurView;

        // A negative index opens a recorder for a new recording; otherwise the player for that
        // index, or an empty dialog if the index is out of range.
        mIsNewRecording = index < 0;
        boolean deleteCurrentRecording = false;
        if (mIsNewRecording) {
            // Show a recorder for a new recording
            mRecorderView = new RequestRecorderView(getContext());
            mRecorderView.setRequestRecorderListener(this);
            mRecorderView.setBackgroundColor(ColorManager.getInstance().getColor(getContext(), R.color.background_dark_content));
            blurView = mRecorderView;
            recordingContainer.addView(blurView);
        }
        // Playing an existing recording
        else {
            if (mEditedRequest != null && mEditedRequest.getRecordings() != null && mEditedRequest.getRecordings().size() > 0 &&
                    mEditedRequest.getRecordings().size() > index) {
                RequestRecording recording = mEditedRequest.getRecordings().get(index);
                // Only recordings marked new can be deleted from this dialog.
                deleteCurrentRecording = recording != null && recording.isNew();

                RequestRecordingView recordingView = new RequestRecordingView(getContext());
                recordingView.setPlayerListener(this);
                recordingView.setRecording(recording, index);
                recordingView.setBackgroundColor(ColorManager.getInstance().getColor(getContext(), R.color.background_dark_content));
                blurView = recordingView;
                recordingContainer.addView(blurView);
            }
            else {
                blurView = null;
            }
        }

        // Configure the negative button
        TextView negativeButton = (TextView) recordingDialog.findViewById(R.id.btn_dialog_record_container_negative);
        // The negative button reads Cancel for new and non-deletable recordings and Delete
        // otherwise.
        negativeButton.setText(getString(mIsNewRecording || !deleteCurrentRecording ? R.string.cancel : R.string.delete));
        negativeButton.setContentDescription(getString(android.R.string.no));
        // For a new recording, stops it and clears all recordings; for an existing new one, closes
        // the dialog and asks to confirm deletion; for anything else it just closes.
        negativeButton.setOnClickListener(view -> {
            // Cancel the recording in progress
            if (mIsNewRecording) {
                if (blurView != null) {
                    if (blurView instanceof RequestRecorderView) {
                        ((RequestRecorderView) blurView).stopRecording();
                    }
                    else {
                        ((RequestRecordingView) blurView).stopPlaying();
                    }
                    // Clearing the whole list removes the recording just made, since at most one
                    // recording can exist.
                    mEditedRequest.getRecordings().clear();
                    onRecordingCountUpdated(mEditedRequest.getRecordings().size());
                }

                recordingDialog.cancel();
            }

            // Delete existing recording
            else {
                if (mEditedRequest != null && mEditedRequest.getRecordings() != null && mEditedRequest.getRecordings().size() > 0 &&
                        mEditedRequest.getRecordings().size() > index) {
                    RequestRecording recording = mEditedRequest.getRecordings().get(index);
                    if (recording != null && recording.isNew()) {
                        recordingDialog.cancel();
                        // Confirming deletes through onPlayerDeletedRecording; declining only
                        // dismisses.
                        Common.createWarningDialog(getActivity(),
                                "",
                                getString(R.string.wo_recording_delete),
                                getString(android.R.string.ok),
                                getString(android.R.string.cancel),
                                (dialog, which) -> onPlayerDeletedRecording(index),
                                (dialog, which) -> {
                                    recordingDialog.dismiss();
                                });
                    }
                    else {
                        recordingDialog.cancel();
                    }
                }
                else {
                    recordingDialog.cancel();
                }
            }
        });

        // Configure the positive button
        TextView positiveButton = (TextView) recordingDialog.findViewById(R.id.btn_dialog_record_container_positive);
        positiveButton.setText(getString(R.string.done));
        positiveButton.setContentDescription(getString(android.R.string.yes));
        // Stops recording or playback and redraws the memo buttons; the saved recording itself
        // arrives through onRecorderSavedRecording.
        positiveButton.setOnClickListener(view -> {
            if (blurView != null) {
                if (blurView instanceof RequestRecorderView) {
                    ((RequestRecorderView) blurView).stopRecording();
                }
                else {
                    ((RequestRecordingView) blurView).stopPlaying();
                }
                onRecordingCountUpdated(mEditedRequest.getRecordings().size());
            }

            recordingDialog.dismiss();
        });

        recordingDialog.show();
    }

    @Override
    public boolean hasAudioPermission() {
        // Audio permission is treated as granted below API 23 and when the fragment has no host.
        return (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
                getActivity() == null ||
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public boolean canAddNewRecording() {
        // Limits the request to a single voice memo.
        return mEditedRequest.getRecordings().size() < 1;
    }

    @Override
    public void requestAudioPermission() {
        // The result arrives in onRequestPermissionsResult with request code 3.
        requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, Common.PERMISSION_REQUEST_CODE_AUDIO);
    }

    @Override
    public void onRecorderStartedRecording() {
        Common.hideSoftKeyboard(getActivity());

        // Stop playing any recording
        if (getView() != null) {
            // Stops any RequestRecordingView found in the memo container before recording starts.
            LinearLayout voicesContainer = getView().findViewById(R.id.container_fragment_maintenance_request_voice_memo);
            if (voicesContainer != null) {
                for (int i = 0; i < voicesContainer.getChildCount(); i++) {
                    if (voicesContainer.getChildAt(i) != null && voicesContainer.getChildAt(i) instanceof RequestRecordingView) {
                        ((RequestRecordingView) voicesContainer.getChildAt(i)).stopPlaying();
                    }
                }
            }
        }
    }

    @Override
    public void onRecorderSavedRecording(RequestRecording recording) {
        // Appends the recording, then redraws the memo buttons only when the dialog was opened for
        // a new recording.
        mEditedRequest.getRecordings().add(recording);

        // Update the UI for a new recording being made
        if (mIsNewRecording) {
            onRecordingCountUpdated(mEditedRequest.getRecordings().size());
        }

        if (getView() != null) {
            // The add button reappears only with no recording and attachments allowed.
            mAddVoiceMemoButton.setVisibility((mEditedRequest.getRecordings().size() < 1 && mResidentProfile.canAddWorkOrderAttachment()) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPlayerDeletedRecording(int index) {
        if (getView() == null) {
            return;
        }

        try {
            // Remove the recording and update the number of recording buttons, or hide the buttons
            if (mEditedRequest.getRecordings().size() > index) {
                mEditedRequest.getRecordings().remove(index);
                onRecordingCountUpdated(mEditedRequest.getRecordings().size());
            }

            // Update the add memo button
            mAddVoiceMemoButton.setVisibility(mEditedRequest.getRecordings().size() < 1 ? View.VISIBLE : View.GONE);

            // Dismiss the dialog
            if (mRecordingDialog != null) {
                mRecordingDialog.dismiss();
            }
        }
        catch (Exception ex) {
            Common.logException(ex);
        }
    }

    /*******************************************************************************************
     * Async Classes
     *******************************************************************************************/

    /**
     * Retrieves the lookup data for a new request
     */
    private class RequestLookupTask extends AsyncTask<Void, Void, Void> {
        /**
         * A fresh web service per task, so error state from an earlier run is not carried over.
         */
        private final RequestLookupWs mWebService = new RequestLookupWs();

        @Override
        protected void onPreExecute() {
            // Marked incomplete while loading, so a save during loading does not skip the next
            // lookup.
            mHasCompletedRequestLookupTask = false;

            if (getView() != null) {
                getView().announceForAccessibility(getString(R.string.loading_content));
            }

            showLoadingDialog();
        }

        /**
         * Retrieve the UI data to support new work orders from the server
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Failures are recorded on the web service and the task cancelled, which makes
                // AsyncTask call onCancelled instead of onPostExecute.
                mWebService.getRequestLookup(getActivity(), mRequestType);
            }
            catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException ex) {
                // A certificate error is flagged by code so onCancelled can offer a retry.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }
            return null;
        }

        /**
         * Populates the form with the lookup data, or shows an error
         */
        @Override
        protected void onPostExecute(Void param) {
            try {
                // A destroyed view means the result is dropped.
                if (getView() == null) {
                    return;
                }

                getView().announceForAccessibility(getString(R.string.loading_finished));

                Common.hideProgressDialog(getActivity());

                // Clear all request data
                mEditedRequest.setPriorities(null);
                mEditedRequest.setCategories(null);
                mEditedRequest.setSubcategories(null);
                mEditedRequest.setAllSubcategories(null);
                mEditedRequest.setLocations(null);

                // A timeout logs out, any error message shows the retry dialog, and only an empty
                // message applies the result.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                }
                else if (!mWebService.getErrorMessage().isEmpty()) {
                    showFatalErrorMessage();
                }
                else {
                    // Update the new mEditedRequest
                    mHasCompletedRequestLookupTask = true;
                    // Lookup data replaces the request's lists, then updateUI() rebuilds the
                    // controls from them.
                    mEmergencyCustomNarrative = mWebService.getEmergencyCustomNarrative();
                    mEditedRequest.setPriorities(mWebService.getPriorities());
                    mEditedRequest.setCategories(mWebService.getCategories());
                    mEditedRequest.setAllSubcategories(mWebService.getAllSubcategories());
                    mEditedRequest.setLocations(mWebService.getLocations());
                    mEditedRequest.setUserDefinedFields(mWebService.getUserDefinedFields());
                    mEditedRequest.setProperties(mWebService.getProperties());

                    updateUI();
                }

                if (getActivity() instanceof CommonActivity) {
                    // The narrative is picked by request type and shown on the bottom bar when
                    // non-empty, even after an error.
                    mCustomNarrative = (mRequestType == Common.RequestType.Maintenance ? mWebService.getMaintenanceCustomNarrative() : mWebService.getLeasingOfficeCustomNarrative());
                    ((CommonActivity) getActivity()).getBottomMenuBar().setVisibility(mCustomNarrative != null && mCustomNarrative.length() > 0 ?
                            View.VISIBLE :
                            View.GONE);
                    ((CommonActivity) getActivity()).getBottomMenuBar().getActionButton().setVisibility(View.GONE);
                    ((CommonActivity) getActivity()).getBottomMenuBar().setNarrativeText(mCustomNarrative);

                    if (mCustomNarrative != null && !mCustomNarrative.isEmpty()) {
                        ((CommonActivity) getActivity()).getBottomMenuBar().showNarrativeDialog();
                    }
                }

                if (getActivity() != null && !getActivity().isFinishing()) {
                    // Refreshes the options menu once loading ends.
                    getActivity().invalidateOptionsMenu();
                }
            }
            catch (Throwable ex) {
                Common.logException(ex);
                showFatalErrorMessage();
            }
        }

        /**
         * Handle fatal error scenario
         */
        @Override
        protected void onCancelled() {
            try {
                // Certificate errors offer a retry that starts a fresh lookup task; other
                // cancellations show the general error, and nothing happens once detached or
                // once this task is no longer the current lookup.
                if (isAdded() && mLookupTask == RequestLookupTask.this) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mLookupTask = new RequestLookupTask();
                            mLookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    }
                    else {
                        showFatalErrorMessage();
                    }
                }
            }
            catch (Throwable ex) {
                Common.logException(ex);
            }
        }

        /**
         * Show general error message
         */
        private void showFatalErrorMessage() {
            // Hides the progress dialog before showing the try-again warning.
            try {
                Common.hideProgressDialog(getActivity());

                Common.createWarningDialog(
                        getActivity(),
                        "",
                        getString(R.string.err_msg_general_try_again),
                        getString(android.R.string.ok),
                        "",
                        (dialog, which) -> dialog.dismiss(), null);
            }
            catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Submits the new request to the server
     */
    private class CreateRequestTask extends AsyncTask<Void, Void, Void> {
        /**
         * A fresh web service per submission, so error state never carries over.
         */
        private final RequestCreateWs mWebService = new RequestCreateWs();
        private final Dialog mProgressDialog;

        private CreateRequestTask() {
            // The dialog is captured at construction so onCancelled can dismiss this exact dialog.
            mProgressDialog = showLoadingDialog();
        }

        @Override
        protected void onPreExecute() {
            try {
                // Submit stays disabled while running and is re-enabled in both onPostExecute and
                // onCancelled.
                mSubmitButton.setEnabled(false);
                showLoadingDialog();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Failures are recorded on the web service and cancel the task, routing to
                // onCancelled.
                mWebService.createRequest(getActivity(), mEditedRequest, mRequestType);
            }
            catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            try {
                mSubmitButton.setEnabled(true);

                Common.hideProgressDialog(getActivity());

				// Session timed out
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
						// A timed-out session logs the user out instead of showing a result.
						Common.timeoutLogout(getActivity());
                }

				// The server reports a recently submitted request
                else if (!mWebService.getErrorMessage().isEmpty() && mWebService.getErrorMessage().contains("recently submitted")) {
                    // A "recently submitted" message is shown as information and the form stays
                    // open for another try.
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                }

                // No error found
                else if (mWebService.getErrorMessage().isEmpty()) {
                    // Stores the server's code on the request, then shows the success dialog only
                    // while the view still exists.
                    mEditedRequest.setCode(mWebService.getCode());

                    // Create dialog to inform user
                    if (getView() != null && !isCancelled() && !isDetached()) {
                        // Analytics
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.WorkOrderCreated.name());

                        showConfirmationWindow(true);
                    }
                }

                // Probably a general error
                else if (!isCancelled() && !isDetached()) {
                    // Any other error message shows the failure dialog.
                    showConfirmationWindow(false);
                }
            }
            catch (Exception ex) {
                Common.logException(ex);

                try {
                    // Probably a general error
                    if (getView() != null && !isDetached()) {
                        // A failure while handling the result also falls back to the failure
                        // dialog.
                        showConfirmationWindow(false);
                    }
                }
                catch (Exception e) {
                    Common.logException(e);
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Ignored once the view is gone; otherwise it restores the submit button and
                // closes this task's dialog.
                if (getView() != null && isAdded()) {
                    mSubmitButton.setEnabled(true);

                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    // Certificate errors offer a retry with a new task; other failures show a
                    // general snackbar.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mCreateRequestTask = new CreateRequestTask();
                            mCreateRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    }
                    else {
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                }
            }
            catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Create a Base64 encoded image string from an image file
     */
    private class RequestPhotoEncodeFromFileTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays empty when no path was passed.
            String encodedPhoto = "";

            try {
                // Resize and encode the image
                if (params.length > 0) {
                    encodedPhoto = Common.imageFileToBase64String(params[0], 1024, 1024);
                }
            }
            catch (Throwable ex) {
                Common.logException(ex);
                // A failure cancels the task, so onCancelled hides the dialog and no photo is
                // added.
                cancel(true);
            }
            return encodedPhoto;
        }

        /**
         * Only load a preview if no exception occurred
         */
        @Override
        protected void onPostExecute(String encodedPhoto) {
            try {
                Common.hideProgressDialog(getActivity());

                // As in the bitmap task, only a non-empty encoding becomes a photo.
                if (encodedPhoto != null && encodedPhoto.length() > 0) {
                    //Add the newly selected image to the photos array to be viewed and submitted
                    Photo mPhoto = new Photo();
                    // New photos are flagged with setIsNew(true) and appended, so list order is
                    // thumbnail order.
                    mPhoto.setIsNew(true);
                    mPhoto.setEncodedPhotoString(encodedPhoto);
                    mEditedRequest.getPhotos().add(mPhoto);
                }

                // Refresh the layout
                onPhotosUpdated();
            }
            catch (Exception ex) {
                Common.logException(ex);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Hides the dialog opened in onPreExecute.
            Common.hideProgressDialog(getActivity());
        }
    }

    /**
     * Create a Base64 encoded image string from an image bitmap
     */
    private class RequestPhotoEncodeFromBitmapTask extends AsyncTask<Bitmap, Void, String> {
        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected String doInBackground(Bitmap... params) {
            // Stays empty when no bitmap was passed.
            String encodedPhoto = "";

            try {
                // Resize and encode the image
                if (params != null && params.length > 0) {
                    encodedPhoto = Common.bitmapToBase64String(params[0], 1024, 1024);
                }
            }
            catch (Throwable ex) {
                Common.logException(ex);
                // A failure cancels the task, so no photo is added.
                cancel(true);
            }

            return encodedPhoto;
        }

        /**
         * Only load a preview if no exception occurred
         */
        @Override
        protected void onPostExecute(String encodedPhoto) {
            try {
                Common.hideProgressDialog(getActivity());

                // Only a non-empty encoding becomes a photo; thumbnails are redrawn either way.
                if (encodedPhoto != null && encodedPhoto.length() > 0) {
                    //Add the newly selected image to the photos array to be viewed and submitted
                    Photo mPhoto = new Photo();
                    mPhoto.setIsNew(true);
                    mPhoto.setEncodedPhotoString(encodedPhoto);
                    mEditedRequest.getPhotos().add(mPhoto);
                }

                // Refresh the layout
                onPhotosUpdated();
            }
            catch (Throwable ex) {
                Common.logException(ex);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Hides the dialog opened in onPreExecute.
            Common.hideProgressDialog(getActivity());
        }
    }
}
