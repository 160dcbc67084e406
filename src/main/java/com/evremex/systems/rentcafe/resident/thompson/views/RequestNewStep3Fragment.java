/*
 * Runs the last step of creating a maintenance or leasing office request. The screen is a
 * scrolling form of drop-downs, text fields, server-defined extra fields, photos and a single
 * voice memo, and every choice in it is written straight into one shared Request, mEditedRequest.
 * onCreate restores that Request from the arguments or the saved state, and onCreateView builds
 * the controls and registers the mandatory ones with a FormValidator. RequestLookupTask then loads
 * the option lists from the web service and calls updateUI to refill the controls. Photos arrive
 * through onActivityResult and two background encode tasks, and recordings arrive through the
 * recorder and player callbacks. The submit button validates the form and runs CreateRequestTask,
 * which sends mEditedRequest and ends the activity through a confirmation dialog.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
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
import com.evremex.systems.rentcafe.resident.thompson.classes.RequestUserDefinedField;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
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
 * Listens to the recorder and player views shown in the voice memo dialog. It also registers with
 * CommonActivity as a web service actor, and it is the target fragment of PhotoFragment, so
 * deleted photos come back through onPhotoDeleted.
 */
public class RequestNewStep3Fragment extends Fragment implements RequestRecorderView.RequestRecorderListener, RequestRecordingView.PlayerStateChangedListener, CommonActivity.WebserviceActor, PhotoFragment.PhotoFragmentCallback {
	static final String FRAGMENT_NAME =    "fragment_name_request_new_step_3";
	/**
	 * Holds the Common.RequestType as its enum name string. onCreate turns it back with valueOf,
	 * so a value that is not a constant name throws there.
	 */
	public static final String BUNDLE_KEY_REQUEST_TYPE =        "argument_fragment_type";
	/**
	 * Serves as the argument key set by newInstance and also as the saved-state key written in
	 * onSaveInstanceState, so onCreate reads both sources with the same key.
	 */
	private static final String BUNDLE_KEY_EDITED_REQUEST =         "bundle_key_edited_request";
	/**
	 * Saved flag that stops a recreated fragment from running the option lookup again once a
	 * lookup has succeeded.
	 */
	private static final String BUNDLE_KEY_HAS_COMPLETED_LOOK_UP_TASK = "bundle_key_has_completed_look_up_task";
	/**
	 * Saved flag that tells updateUI to restore the user's own ok-to-enter answer instead of the
	 * profile default.
	 */
	private static final String BUNDLE_KEY_HAS_SELECTED_OK_TO_ENTER   = "bundle_key_has_selected_ok_to_enter";
	/**
	 * Saved path of the file the camera app writes into. It must survive recreation because the
	 * camera branch of onActivityResult reads it.
	 */
	private static final String BUNDLE_KEY_PHOTO_PATH =              "bundle_key_request_photo_path";
	/**
	 * The request being built. Every control listener and text watcher writes into it,
	 * onSaveInstanceState serializes it, and CreateRequestTask sends it.
	 */
	private Request    mEditedRequest =                              null;
	private ResidentProfile mResidentProfile =                       null;
	private IconActionDropDown mPriorityDropDown =                   null;
	private IconActionDropDown mLocationDropDown =                   null;
	private IconActionDropDown mPetDropDown =                        null;
	private IconActionDropDown mCategoryDropDown =                   null;
	private IconActionDropDown mSubCategoryDropDown =                null;
	private IconActionDropDown mOkToEnterDropDown =                  null;
	private Button                  mAddPhotoButton =                null;
	private Button                  mAddVoiceMemoButton =            null;
	private Button                  mSubmitButton =                  null;
	private FormEditText            mBriefDescriptionEditText =      null;
	private FormEditText            mAccessNoteEditText =            null;
	private LinearLayout            mUDFSection =                    null;
	private LinearLayout            mUDFContainer =                  null;
	private TextWatcher             mBriefDescriptionWatcher =       null;
	private TextWatcher             mAccessNoteWatcher =             null;
	/**
	 * Kept so that a new submit or onStop can cancel a running send, and so the certificate retry
	 * can replace it.
	 */
	private CreateRequestTask       mCreateRequestTask =             null;
	/**
	 * Current lookup task. onStop cancels it and sets it to null; that lets onStart begin a fresh
	 * lookup and tells the cancelled task's onCancelled not to show any error.
	 */
	private RequestLookupTask       mLookupTask =                    null;
	/**
	 * Narrative text from the lookup for the current request type. When it is non-empty, the
	 * activity's bottom menu bar is shown with it and its dialog opens on resume and after a
	 * handled activity result.
	 */
	private String                  mCustomNarrative =               null;
	/**
	 * When non-empty, any priority whose text contains "emergency" or "urgent", ignoring case, is
	 * refused: the selection is cleared and this text is shown in a dialog instead.
	 */
	private String                  mEmergencyCustomNarrative =      null;
	/**
	 * Category whose subcategory list is loaded into the subcategory drop-down. Picking that same
	 * category again leaves the chosen subcategory alone, and a failed submit uses the key to
	 * check whether the list has real entries.
	 */
	private String                  mSubcategoryKey =                null;
	/**
	 * Empty while no camera capture is pending. takeRequestPhotos resets it to empty before it
	 * creates a new file.
	 */
	private String                  mRequestPhotoPath =              "";
	private boolean                 mHasCompletedRequestLookupTask = false;
	private boolean                 mHasSelectedOkToEnter =          false;
	/**
	 * At most one recording dialog is kept at a time; showRecordingDialog cancels the previous one
	 * before opening another.
	 */
	private Dialog                  mRecordingDialog =               null;
	private RequestRecorderView     mRecorderView =                  null;
	/**
	 * True while the dialog shows the recorder and false while it plays back an existing
	 * recording. It is null until the first dialog opens, and the dialog buttons and
	 * onRecorderSavedRecording read it.
	 */
	private Boolean                 mIsNewRecording =                null;
	/**
	 * Maintenance unless the arguments name another type. It decides which sections are shown and
	 * which narrative, title and confirmation texts are used.
	 */
	private Common.RequestType      mRequestType =                   Common.RequestType.Maintenance;
	/**
	 * Rebuilt on each onCreateView. Controls join it depending on the profile, and validate() on
	 * submit runs their rules.
	 */
	private FormValidator           mFormValidator =                 null;
	
	/**
	 * Drop-down extra fields keyed by field id. updateUI clears and refills this map and the text
	 * map whenever it rebuilds the extra-field views, and submit reads the values back from both.
	 */
	private final HashMap<String, IconActionDropDown> mUDFList =     new HashMap<>();
	private final HashMap<String, FormEditText>       mUDFText =     new HashMap<>();
		
	/**
	 * The framework recreates fragments through this no-argument constructor, so all inputs travel
	 * in the arguments Bundle built by newInstance.
	 */
	public RequestNewStep3Fragment() {}
	
	/**
	 * Packs the request type by enum name and the request itself as a Serializable; onCreate reads
	 * both back.
	 */
	public static RequestNewStep3Fragment newInstance(Request request, Common.RequestType requestType) {
		RequestNewStep3Fragment fragment = new RequestNewStep3Fragment();
		
		Bundle data = new Bundle();
		data.putString(BUNDLE_KEY_REQUEST_TYPE, requestType.name());
		data.putSerializable(BUNDLE_KEY_EDITED_REQUEST, request);
		
		fragment.setArguments(data);
		
		return fragment;
	}
	
	/**
	 * Reads the arguments first and the saved state second, so after recreation a saved request
	 * replaces the one passed in. For example, a request passed in with no description and later
	 * saved with "Leaking sink" comes back with "Leaking sink".
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		if (getArguments() != null) {
			if(getArguments().containsKey(BUNDLE_KEY_REQUEST_TYPE)) {
				mRequestType = Common.RequestType.valueOf(getArguments().getString(BUNDLE_KEY_REQUEST_TYPE));
			}
			
			if(getArguments().containsKey(BUNDLE_KEY_EDITED_REQUEST)) {
				mEditedRequest =  (Request)getArguments().getSerializable(BUNDLE_KEY_EDITED_REQUEST);
			}
		}
		
		if(savedInstanceState != null) {
			if(savedInstanceState.getString(BUNDLE_KEY_PHOTO_PATH) != null) {
				try {
					mRequestPhotoPath = savedInstanceState.getString(BUNDLE_KEY_PHOTO_PATH);
					
					savedInstanceState.remove(BUNDLE_KEY_PHOTO_PATH);
				} catch (Exception ex) {Common.logException(ex);}
			}
			
			if(savedInstanceState.getSerializable(BUNDLE_KEY_EDITED_REQUEST) != null) {
				try {
					mEditedRequest = (Request)savedInstanceState.getSerializable(BUNDLE_KEY_EDITED_REQUEST);
					
					savedInstanceState.remove(BUNDLE_KEY_EDITED_REQUEST);
				} catch (Exception ex) {Common.logException(ex);}
			}
			
			// getBoolean returns false for a missing key. A saved state without these flags
			// therefore means the lookup runs again and the profile default for ok-to-enter
			// applies.
			mHasCompletedRequestLookupTask = savedInstanceState.getBoolean(BUNDLE_KEY_HAS_COMPLETED_LOOK_UP_TASK);
			mHasSelectedOkToEnter = 		 savedInstanceState.getBoolean(BUNDLE_KEY_HAS_SELECTED_OK_TO_ENTER);
		}
		
		// With no request in either source, the form starts from an empty Request.
		if(mEditedRequest == null) {
			mEditedRequest = new Request();
		}
		
		// When isUsingVirtuoso is true, a non-empty suggested priority and category replace the
		// current values before the controls are built, so the drop-downs show the suggestions.
		// The priority drop-down is then disabled, and both drop-downs draw their text in a
		// different colour.
		if(mEditedRequest.isUsingVirtuoso()) {
			if(mEditedRequest.getSuggestedPriority() != null && !mEditedRequest.getSuggestedPriority().isEmpty()) {
				mEditedRequest.setPriority(mEditedRequest.getSuggestedPriority());
			}
			
			if(mEditedRequest.getSuggestedCategory() != null && !mEditedRequest.getSuggestedCategory().isEmpty()) {
				mEditedRequest.setCategory(mEditedRequest.getSuggestedCategory());
			}
		}
	}
	
	/**
	 * Builds every control from mEditedRequest and the resident profile, registers the mandatory
	 * ones with mFormValidator, and wires the listeners that write back into the request. Option
	 * lists are not filled here; updateUI does that after the lookup.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The ScrollView root is what the submit handler scrolls to bring a failing control into
		// view.
		final ScrollView rootView =                        (ScrollView) inflater.inflate(R.layout.fragment_request_new_step3, container, false);
		                 mResidentProfile =                Common.getResidentProfile(getActivity());
		                 mFormValidator =                  new FormValidator(getContext());
		final TextView   title =                           rootView.findViewById(R.id.lbl_fragment_request_new_step3_title);
		final TextView   description =                     rootView.findViewById(R.id.lbl_fragment_request_new_step3_subheader);
		final boolean    isCategoryRequired =              true;
		// Priority counts as required whenever the profile shows it. updateUI later also hides it,
		// and stops its validation, when the lookup returns no non-blank priority.
		final boolean isPriorityRequired =                 mResidentProfile.shouldShowWorkOrderPriority();
		final boolean isLocationRequired =                 false;
		// Ok-to-enter applies only to maintenance requests whose profile default is not Hide. With
		// Hide, isOkToEnter is set to true further down without asking the user.
		final boolean    isOkToEnterRequired =             (mRequestType == Common.RequestType.Maintenance && mResidentProfile.getWorkOrderPermissionToEnterDefault() != Common.WorkOrderPermissionToEnter.Hide);
		// Access notes are shown under the same maintenance condition plus a profile setting. The
		// separate flag below makes them mandatory only when the profile also requires them; notes
		// that are shown but not required get an optional title and no rule.
		final boolean    isAccessInstructionRequired =     (mRequestType == Common.RequestType.Maintenance && mResidentProfile.shouldShowWorkOrderAccessInstruction());
		final boolean    isPropertyAccessSectionVisible =  (isOkToEnterRequired || isAccessInstructionRequired);
		final boolean    isAccessInstructionIsRequired =   (isAccessInstructionRequired && mResidentProfile.isAccessInstructionRequired());
							   
		title.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
		title.setText(getString(R.string.wo_new));
		
		description.setText(getString(R.string.wo_new_message));
		
		final FormControl.ValidationRule Required = control -> control.getValue() != null && !control.getValue().isEmpty();
		
		mPriorityDropDown = rootView.findViewById(R.id.dd_fragment_request_new_step3_priority);
		mPriorityDropDown.setTitle(                                                    getString(R.string.wo_priority));
		mPriorityDropDown.setVisibility(                                               isPriorityRequired ? View.VISIBLE : View.GONE);
		mPriorityDropDown.setValidationMode(                                           isPriorityRequired ? FormControl.VALIDATE_ON_SUBMIT : FormControl.VALIDATE_NEVER);
		mPriorityDropDown.setText(                                                     mEditedRequest.getPriority());
		mPriorityDropDown.getEditText().setTextColor(                                  ColorManager.getInstance().getColor(getActivity(), mEditedRequest.isUsingVirtuoso() ? R.color.c_light_x1 : R.color.c_light_x2));
		mPriorityDropDown.selectOption(                                                mEditedRequest.getPriority());
		mPriorityDropDown.setEnabled(                                                  !mEditedRequest.isUsingVirtuoso());
		mPriorityDropDown.setShowSearchBar(                                            true);
		// A refused emergency pick leaves the priority in mEditedRequest unchanged, so the request
		// keeps its earlier value while the field is blank. Example with a narrative set: "Urgent
		// - No Heat" clears the field and opens the narrative dialog, while "Routine" is stored.
		mPriorityDropDown.setOnOptionSelectedListener(                                 (view, item, index) -> {
			if(mEmergencyCustomNarrative != null && !mEmergencyCustomNarrative.isEmpty() && item != null && (item.toLowerCase().contains("emergency") || item.toLowerCase().contains("urgent"))) {
				mPriorityDropDown.setText(                                             "");
				Common.createInformationDialog(                                        getActivity(), "", mEmergencyCustomNarrative);
			} else {
				mEditedRequest.setPriority(                                            item);
			}
		});
		// The error list is cleared first so repeated validations do not stack the same message.
		// The message is added, and false returned, only for a null or empty value.
		mPriorityDropDown.addValidationRule(                                           (control -> {
			mPriorityDropDown.getValidationErrors().clear();
			if (mPriorityDropDown.getValue() == null || mPriorityDropDown.getValue().isEmpty()) {
				mPriorityDropDown.getValidationErrors().add(                           getString(R.string.wo_priority_required));
			}
			return control.getValue() != null && !control.getValue().isEmpty();
		}));
		
		// Added whether or not priority is required; only the validation mode set above differs
		// between the two cases.
		mFormValidator.addControl(mPriorityDropDown);
		
		mCategoryDropDown = rootView.findViewById(R.id.dd_fragment_request_new_step3_category);
		mCategoryDropDown.setTitle(                                                    getString(R.string.category));
		mCategoryDropDown.setText(                                                     mEditedRequest.getCategory());
		mCategoryDropDown.getEditText().setTextColor(                                  ColorManager.getInstance().getColor(getActivity(), mEditedRequest.isUsingVirtuoso() ? R.color.c_light_x1 : R.color.c_light_x2));
		mCategoryDropDown.setValidationMode(                                           FormControl.VALIDATE_ON_SUBMIT);
		mCategoryDropDown.selectOption(                                                mEditedRequest.getCategory());
		mCategoryDropDown.setEnabled(                                                  !mEditedRequest.isUsingVirtuoso());
		mCategoryDropDown.setShowSearchBar(                                            true);
		mCategoryDropDown.setOnOptionSelectedListener(                                 (view, item, index) -> {
			// The listener can fire after the view is gone, and in that case nothing is changed.
			if(getView() == null) {return;}
			
			try {
				boolean requiresControls = false;
				
				mEditedRequest.setCategory(item);
				
				// The list is reloaded only when the picked item differs from mSubcategoryKey.
				// Picking the same category again keeps the chosen subcategory, while any other
				// pick clears it.
				if(item != null && !item.equals(mSubcategoryKey)) {
					mSubCategoryDropDown.clearSelected();
					
					if(mCategoryDropDown.getSelectedOption() != null) {
						if(mEditedRequest.getAllSubcategories().containsKey(mCategoryDropDown.getSelectedOption())) {
							mSubcategoryKey = mCategoryDropDown.getSelectedOption();
							ArrayList<String> subcategories = mEditedRequest.getAllSubcategories().get(mSubcategoryKey);
							
							if(subcategories != null) {
								// The subcategory drop-down is needed only if at least one entry
								// is non-blank: ["", "Leak"] needs it, while [""] or [" "] does
								// not.
								for (String subcategory : subcategories) {
									if (subcategory != null && !subcategory.trim().isEmpty()) {
										requiresControls = true;
										break;
									}
								}
								
								// When subcategories are mandatory, empty strings are removed from
								// the list held in the request's own map. The blank choice is
								// therefore also gone on later picks of this category; for
								// example, ["", "Leak"] becomes ["Leak"].
								if(mResidentProfile.isRequestSubcategoryRequired()) {
									subcategories.removeAll(Collections.singletonList(""));
								}
							}
							
							mSubCategoryDropDown.setOptions(                                       subcategories);
							mSubCategoryDropDown.setVisibility(                                    requiresControls ? View.VISIBLE : View.GONE);
							// The subcategory is validated on submit only when it is shown and the
							// profile makes it mandatory. Otherwise it is taken out of
							// mFormValidator and its title gets the optional suffix.
							mSubCategoryDropDown.setValidationMode(                                requiresControls && mResidentProfile.isRequestSubcategoryRequired() ? FormControl.VALIDATE_ON_SUBMIT : FormControl.VALIDATE_NEVER);
							StringBuilder subcategoryTitle = new StringBuilder();
							subcategoryTitle.append(                                               getString(R.string.wo_subcategory));
							
							if(requiresControls && mResidentProfile.isRequestSubcategoryRequired()) {
								mSubCategoryDropDown.addValidationRule(                            (control -> {
									mSubCategoryDropDown.getValidationErrors().clear();
									if (mSubCategoryDropDown.getValue() == null || mSubCategoryDropDown.getValue().isEmpty()) {
										mSubCategoryDropDown.getValidationErrors().add(                getString(R.string.wo_subcategory_required));
									}
									return control.getValue() != null && !control.getValue().isEmpty();
								}));
								
								mFormValidator.addControl(mSubCategoryDropDown);
							} else {
								mFormValidator.removeControl(mSubCategoryDropDown);
								subcategoryTitle.append(" ").append(getString(R.string.optional));
							}
							
							mSubCategoryDropDown.setTitle(subcategoryTitle.toString());
						}
					} else {
						mSubCategoryDropDown.setVisibility(                                    View.GONE);
					}
				}
			} catch (Exception ex) {Common.logException(ex);}
		});
		mCategoryDropDown.setEnabled(                                                  true);
		mCategoryDropDown.addValidationRule(                                           (control -> {
			mCategoryDropDown.getValidationErrors().clear();
			if (mCategoryDropDown.getValue() == null || mCategoryDropDown.getValue().isEmpty()) {
				mCategoryDropDown.getValidationErrors().add(                           getString(R.string.wo_category_required));
			}
			return control.getValue() != null && !control.getValue().isEmpty();
		}));
		
		// isCategoryRequired is a constant true, so the category always joins the validator.
		if(isCategoryRequired) {
			mFormValidator.addControl(mCategoryDropDown);
		}
		
		// At build time the subcategory is shown only when the category already has a selected
		// option, as with a restored request. The category listener adjusts it after that.
		boolean requiresSubOptions = false;
		StringBuilder subcategoryTitle = new StringBuilder();
		subcategoryTitle.append(                                                       getString(R.string.wo_subcategory));
		
		if(!mResidentProfile.isRequestSubcategoryRequired()) {
			subcategoryTitle.append(                                                       " ").append(getString(R.string.optional));
		}
		
		if(mCategoryDropDown.getSelectedOption() != null && !mCategoryDropDown.getSelectedOption().isEmpty()) {
			requiresSubOptions = true;
		}
		
		mSubCategoryDropDown = rootView.findViewById(R.id.dd_fragment_request_new_step3_sub_category);
		mSubCategoryDropDown.setTitle(                                                 subcategoryTitle.toString());
		// The subcategory text and selection come from the request, which keeps a restored choice
		// on screen before any category pick happens.
		mSubCategoryDropDown.setText(                                                  mEditedRequest.getSubcategory());
		mSubCategoryDropDown.selectOption(                                             mEditedRequest.getSubcategory());
		mSubCategoryDropDown.setVisibility(                                            requiresSubOptions ? View.VISIBLE : View.GONE);
		mSubCategoryDropDown.setEnabled(                                               true);
		mSubCategoryDropDown.setShowSearchBar(                                         true);
		mSubCategoryDropDown.setOnOptionSelectedListener(                              (view, item, index) -> mEditedRequest.setSubcategory(item));
													   
		// Location is shown only for maintenance requests. updateUI also hides it when the lookup
		// returns no non-blank location.
		boolean showLocationDropdown = false;
		
		if(mRequestType == Common.RequestType.Maintenance) {
			showLocationDropdown = true;
		}
		
		mLocationDropDown = rootView.findViewById(R.id.dd_fragment_request_new_step3_location);
		// The location title is marked optional in every case, which matches isLocationRequired
		// being false and the VALIDATE_NEVER mode below.
		mLocationDropDown.setTitle(                                                    getString(R.string.wo_location) + " " + getString(R.string.optional) + " ");
		mLocationDropDown.setText(                                                     mEditedRequest.getLocation());
		mLocationDropDown.selectOption(                                                mEditedRequest.getLocation());
		mLocationDropDown.setVisibility(                                               showLocationDropdown ? View.VISIBLE : View.GONE);
		mLocationDropDown.setValidationMode(                                           isLocationRequired ? FormControl.VALIDATE_ON_SUBMIT : FormControl.VALIDATE_NEVER);
		mLocationDropDown.setEnabled(                                                  true);
		mLocationDropDown.setShowSearchBar(                                            true);
		mLocationDropDown.setOnOptionSelectedListener(                                 (view, item, index) -> mEditedRequest.setLocation(item));
				
		TextView accessTitleView = rootView.findViewById(R.id.lbl_fragment_request_new_step3_property_access);
		accessTitleView.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
		// The property access headers are hidden for leasing office requests, and also when
		// neither the ok-to-enter drop-down nor the access notes are shown.
		accessTitleView.setVisibility(mRequestType == Common.RequestType.LeasingOffice || !isPropertyAccessSectionVisible ? View.GONE : View.VISIBLE);
		
		TextView accessNoteTitleView = rootView.findViewById(R.id.lbl_fragment_request_new_step3_access);
		accessNoteTitleView.setVisibility(mRequestType == Common.RequestType.LeasingOffice || !isPropertyAccessSectionVisible ? View.GONE : View.VISIBLE);
		
		mOkToEnterDropDown = rootView.findViewById(R.id.dd_fragment_request_new_step3_ok_to_enter);
		mOkToEnterDropDown.setTitle(                                                   getString(R.string.wo_ok_to_enter));
		// Options are rebuilt with Yes at index 0 and No at index 1. The selectOption(0) and
		// selectOption(1) calls here and in updateUI rely on that order.
		mOkToEnterDropDown.getOptions().clear();
		mOkToEnterDropDown.addOption(                                                  getString(R.string.yes));
		mOkToEnterDropDown.addOption(                                                  getString(R.string.no));
		mOkToEnterDropDown.setValidationMode(                                          isOkToEnterRequired ? FormControl.VALIDATE_ON_SUBMIT : FormControl.VALIDATE_NEVER);
		mOkToEnterDropDown.setVisibility(                                              isOkToEnterRequired ? View.VISIBLE : View.GONE);
		mOkToEnterDropDown.setEnabled(                                                 isOkToEnterRequired);
		mOkToEnterDropDown.addValidationRule(                                          (control -> {
			mOkToEnterDropDown.getValidationErrors().clear();
			if (mOkToEnterDropDown.getValue() == null || mOkToEnterDropDown.getValue().isEmpty()) {
				mOkToEnterDropDown.getValidationErrors().add(                          getString(R.string.wo_ok_to_enter_required));
			}
			return control.getValue() != null && !control.getValue().isEmpty();
		}));
		// The answer is stored as true when the picked text contains the localized "yes" text,
		// ignoring case. Setting mHasSelectedOkToEnter makes updateUI restore this answer instead
		// of the profile default. Pet visibility is refreshed because pets are asked about only
		// when entry is allowed.
		mOkToEnterDropDown.setOnOptionSelectedListener(                                (optionView, item, index) -> {
			mHasSelectedOkToEnter = true;
			mEditedRequest.setIsOkToEnter(item.trim().toLowerCase().contains(getString(R.string.yes).toLowerCase()));
			setPetVisibility();
		});
		
		if(isOkToEnterRequired) {
			mFormValidator.addControl(mOkToEnterDropDown);
		}
	
		// Applies the profile default. Yes and No preselect the matching option and store it, and
		// UserSelect leaves the field blank so the required rule forces a choice. Hide stores true
		// while the drop-down stays hidden.
		switch(mResidentProfile.getWorkOrderPermissionToEnterDefault()) {
			case Yes:
				mEditedRequest.setIsOkToEnter( true);
				mOkToEnterDropDown.selectOption(0);
				mOkToEnterDropDown.setText(    mOkToEnterDropDown.getSelectedOption());
				break;
			case No:
				mEditedRequest.setIsOkToEnter( false);
				mOkToEnterDropDown.selectOption(1);
				mOkToEnterDropDown.setText(    mOkToEnterDropDown.getSelectedOption());
				break;
			case UserSelect:
				mOkToEnterDropDown.setText("");
				break;
			case Hide:
				mEditedRequest.setIsOkToEnter( true);
				break;
		}
		
		// Pet Drop Down
		boolean hasPetVisibility = (mRequestType == Common.RequestType.Maintenance && mOkToEnterDropDown.getSelectedOption().toLowerCase().contains(getString(R.string.yes).toLowerCase()));
		
		mPetDropDown = rootView.findViewById(R.id.dd_fragment_request_new_step3_has_pet);
		mPetDropDown.setTitle(                                                         getString(R.string.wo_pets));
		mPetDropDown.getOptions().clear();
		mPetDropDown.addOption(                                                        getString(R.string.yes));
		mPetDropDown.addOption(                                                        getString(R.string.no));
		// Selects index 1 (No) when the request has no pet and index 0 (Yes) otherwise, following
		// the option order just added.
		mPetDropDown.selectOption(                                                     (!mEditedRequest.hasPet() ? 1 : 0));
		mPetDropDown.setText(                                                          mPetDropDown.getSelectedOption());
		mPetDropDown.setVisibility(                                                    hasPetVisibility ? View.VISIBLE : View.GONE);
		mPetDropDown.setEnabled(                                                       true);
		mPetDropDown.setValidationMode(                                                FormControl.VALIDATE_NEVER);
		// Uses the same contains-"yes" test as the ok-to-enter drop-down.
		mPetDropDown.setOnOptionSelectedListener(                                      (optionView, item, index) -> {mEditedRequest.setHasPet(item.trim().toLowerCase().contains(getString(R.string.yes).toLowerCase()));});
	
		mBriefDescriptionEditText = rootView.findViewById(R.id.txt_fragment_request_new_step3_description);
		mBriefDescriptionEditText.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Multi-line text with a Done action. Up to 20 lines are shown before the field scrolls
		// vertically.
		mBriefDescriptionEditText.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		mBriefDescriptionEditText.getEditText().setHorizontallyScrolling(false);
		mBriefDescriptionEditText.getEditText().setMinLines(1);
		mBriefDescriptionEditText.getEditText().setMaxLines(20);
		mBriefDescriptionEditText.getEditText().setVerticalScrollBarEnabled(true);
		mBriefDescriptionEditText.getEditText().setEnabled(true);
		mBriefDescriptionEditText.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
		// The watcher is attached only in onResume, so this first value is not passed back through
		// it.
		mBriefDescriptionEditText.setValue(mEditedRequest.getFullDescription());
		mBriefDescriptionEditText.setEnabled(true);
		mBriefDescriptionEditText.setFocusable(true);
		mBriefDescriptionEditText.setFocusableInTouchMode(true);
		mBriefDescriptionEditText.setVisibility(View.VISIBLE);
		mBriefDescriptionEditText.addValidationRule((control -> {
			mBriefDescriptionEditText.getValidationErrors().clear();
			if(mBriefDescriptionEditText.getValue() == null || mBriefDescriptionEditText.getValue().isEmpty()) {
				mBriefDescriptionEditText.getValidationErrors().add(getString(R.string.wo_description_required));
			}
			return control.getValue() != null && !control.getValue().isEmpty();
		}));
		
		mFormValidator.addControl(mBriefDescriptionEditText);
		
		// Angle brackets are removed before the text is stored, so the request can differ from
		// what is on screen: typing "a<b>c" stores "abc". The watcher is attached in onResume and
		// removed in onPause.
		mBriefDescriptionWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			
			@Override
			public void afterTextChanged(Editable editable) {
				mEditedRequest.setFullDescription(editable.toString().replaceAll("<", "").replaceAll(">", ""));
			}
		};
		
		mAccessNoteEditText = rootView.findViewById(R.id.txt_fragment_request_new_step3_access_notes);
		// The title and the validation follow isAccessInstructionIsRequired, while visibility
		// follows the broader isAccessInstructionRequired.
		mAccessNoteEditText.setTitle(isAccessInstructionIsRequired ? getString(R.string.wo_access_notes) : getString(R.string.wo_access_notes_optional));
		mAccessNoteEditText.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
		mAccessNoteEditText.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		mAccessNoteEditText.getEditText().setHorizontallyScrolling(false);
		mAccessNoteEditText.getEditText().setMinLines(3);
		mAccessNoteEditText.getEditText().setMaxLines(20);
		mAccessNoteEditText.getEditText().setVerticalScrollBarEnabled(true);
		mAccessNoteEditText.setVisibility(isAccessInstructionRequired ? View.VISIBLE : View.GONE);
		mAccessNoteEditText.setValue(mEditedRequest.getAccessNotes());
		mAccessNoteEditText.setValidationMode(isAccessInstructionIsRequired ? FormControl.VALIDATE_ON_SUBMIT : FormControl.VALIDATE_NEVER);
		mAccessNoteEditText.setEnabled(true);
		mAccessNoteEditText.setFocusable(true);
		mAccessNoteEditText.setFocusableInTouchMode(true);
		mAccessNoteEditText.getEditText().setEnabled(true);
		// Stores the access notes with the same angle-bracket removal as the description watcher.
		mAccessNoteWatcher = new TextWatcher() {
			
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			
			@Override
			public void afterTextChanged(Editable editable) {
				mEditedRequest.setAccessNotes(editable.toString().replaceAll("<", "").replaceAll(">", ""));
			}
		};
		
		// The access-notes rule and validator entry exist only when the notes are mandatory;
		// optional notes are never checked.
		if(isAccessInstructionIsRequired) {
			mAccessNoteEditText.addValidationRule((control -> {
				mAccessNoteEditText.getValidationErrors().clear();
				if (mAccessNoteEditText.getValue() == null || mAccessNoteEditText.getValue().isEmpty()) {
					mAccessNoteEditText.getValidationErrors().add(getString(R.string.wo_access_notes_required));
				}
				return control.getValue() != null && !control.getValue().isEmpty();
			}));
			
			mFormValidator.addControl(mAccessNoteEditText);
		}
		
		// Add Photos
		
		final IconActionDropDown addPhotoOptions = new IconActionDropDown(getContext());
		// Never added to the layout. This hidden drop-down is used only for its options dialog,
		// with index 0 for the camera and index 1 for the album.
		addPhotoOptions.setVisibility(View.GONE);
		addPhotoOptions.setOptions(    new ArrayList<>(Arrays.asList(getString(R.string.camera), getString(R.string.album))));
		addPhotoOptions.setTitle(      getString(R.string.photos));
		addPhotoOptions.setOnOptionSelectedListener((view, item, index) -> {
			if (index == 0) {
				// Take Picture
				try {
					// The camera is used only when the device has one, fewer than five photos
					// exist and the camera permission is held. Without the permission, a request
					// is made and onRequestPermissionsResult continues with takeRequestPhotos.
					if(!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
						Snackbar.make(rootView, getString(R.string.camera_unavailable), Snackbar.LENGTH_LONG).show();
					} else if (mEditedRequest.getPhotos().size() >= 5) {
						Snackbar.make(rootView, getString(R.string.wo_photos_max), Snackbar.LENGTH_LONG).show();
					} else {
						if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
							requestPermissions(new String[]{Manifest.permission.CAMERA}, Common.PERMISSION_REQUEST_CODE_CAMERA);
						} else {
							takeRequestPhotos();
						}
					}
				} catch(Exception ex) {
					Common.logException(ex);
					Snackbar.make(rootView, getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
				}
			} else if (index == 1) {
				// Open Album Picker.
				if (mEditedRequest.getPhotos().size() >= 5) {
					// The album path reports the cap with an indefinite snackbar that stays until
					// its OK action dismisses it.
					final Snackbar error = Snackbar.make(rootView, getString(R.string.wo_photos_max), Snackbar.LENGTH_INDEFINITE);
					error.setAction(getString(android.R.string.ok), v -> error.dismiss());
					error.show();
				}
				else {
					// Offers, through a chooser, any app that can open images. The picked content
					// URI comes back to onActivityResult under the album request code.
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					startActivityForResult(Intent.createChooser(intent, getString(R.string.photos)), Common.INTENT_REQUEST_CODE_PHOTO_ALBUM);
				}
			}
		});
		
		rootView.findViewById(R.id.section_fragment_maintenance_request_new_step3_attachment)     .setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.section_fragment_maintenance_request_new_step3_attachment_view).setVisibility(View.VISIBLE);
		mAddPhotoButton = rootView.findViewById(R.id.btn_fragment_maintenance_request_submit_add_photos);
		mAddPhotoButton.setOnClickListener(view -> addPhotoOptions.showOptionsDialog());
		mAddPhotoButton.setVisibility((mResidentProfile.canAddWorkOrderAttachment()) ? View.VISIBLE : View.GONE);
		
		Common.getWhiteLabelCompany();
		// The voice memo button starts hidden when a recording already exists, when attachments
		// are not allowed, or for leasing office requests. onRecordingCountUpdated later sets its
		// visibility from the recording count and the attachment permission alone.
		boolean disableAudioMemo = !mEditedRequest.getRecordings().isEmpty() || (!mResidentProfile.canAddWorkOrderAttachment());
		mAddVoiceMemoButton = rootView.findViewById(R.id.btn_fragment_maintenance_request_submit_add_voice);
		mAddVoiceMemoButton.setOnClickListener(view -> showRecordingDialog(-1));
		mAddVoiceMemoButton.setVisibility((mResidentProfile.canAddWorkOrderAttachment() && !disableAudioMemo   && mRequestType == Common.RequestType.Maintenance) ? View.VISIBLE : View.GONE);
		
		// Hidden until updateUI finds user-defined fields from the lookup.
		mUDFSection =             rootView.findViewById(R.id.section_fragment_request_new_udf);
		mUDFSection.setVisibility(View.GONE);
		
		mUDFContainer =           rootView.findViewById(R.id.container_fragment_request_new_udf);
		
		mSubmitButton = rootView.findViewById(R.id.btn_fragment_request_new_step3_submit);
		// Runs the validator first, then refuses a stored emergency priority, then checks the
		// extra text fields and then the extra drop-downs, stopping at the first failing one and
		// scrolling to it. A passing form has its extra-field values copied in and is sent by
		// CreateRequestTask. A failing form gets one dialog that lists all messages.
		mSubmitButton.setOnClickListener(                                              pressedButton -> {
			boolean preValidate = mFormValidator.validate();
			
			if(preValidate) {
				if(mEmergencyCustomNarrative != null && !mEmergencyCustomNarrative.isEmpty()) {
					// Even a form that passes validation fails here when an emergency narrative
					// exists and the stored priority contains "emergency" or "urgent". The
					// priority field is emptied, so the user must choose again.
					if(mEditedRequest.getPriority() != null && (mEditedRequest.getPriority().toLowerCase().contains("emergency") || mEditedRequest.getPriority().toLowerCase().contains("urgent"))) {
						mPriorityDropDown.setText("");
						mPriorityDropDown.setValue("");
						preValidate = false;
					}
				}
				
				if(preValidate) {
					for (String key : mUDFText.keySet()) {
						FormEditText udfItem = mUDFText.get(key);
						
						if (udfItem != null && !udfItem.validate()) {
							preValidate = false;
							// Posting the scroll lets it run after any pending layout, so getTop
							// reflects the control's real position.
							rootView.post(() -> rootView.scrollTo(0, udfItem.getTop()));
							break;
						}
					}
				}
				
				if(preValidate) {
					for (String key : mUDFList.keySet()) {
						IconActionDropDown udfItem = mUDFList.get(key);
						
						if (udfItem != null && !udfItem.validate()) {
							preValidate = false;
							rootView.post(() -> rootView.scrollTo(0, udfItem.getTop()));
							break;
						}
					}
				}
			}
			
			if(preValidate) {
				ArrayList<RequestUserDefinedField> userDefinedFields = new ArrayList<>();
				
				// Copies each extra field's value from its control. A text control takes
				// precedence when both maps hold the id, and a field with no control keeps its
				// current value.
				for (RequestUserDefinedField item : mEditedRequest.getUserDefinedFields()) {
					FormEditText   textControl = mUDFText.get(item.getFieldId());
					IconActionDropDown dropDownControl = mUDFList.get(item.getFieldId());
					
					if (textControl != null) {
						item.setFieldValue(textControl.getValue());
					} else if (dropDownControl != null) {
						item.setFieldValue(dropDownControl.getSelectedOption());
					}
					
					userDefinedFields.add(item);
				}
				
				mEditedRequest.setUserDefinedFields(userDefinedFields);
				
				// Cancelling first keeps only the newest send running.
				if (mCreateRequestTask != null) {
					mCreateRequestTask.cancel(true);
				}
				
				mCreateRequestTask = new CreateRequestTask();
				mCreateRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// Failure path. It recomputes whether the current category's subcategory list has
				// a non-blank entry, as the category listener does, so the subcategory is checked
				// only when it was shown.
				boolean hasSubcategories = false;
				// Only a non-empty key leads to a lookup of subcategories.
				if (mSubcategoryKey != null && !mSubcategoryKey.isEmpty()) {
					ArrayList<String> subcategories = mEditedRequest.getAllSubcategories().get(mSubcategoryKey);
					
					if (subcategories != null) {
						for (String subcategory : subcategories) {
							if (subcategory != null && !subcategory.trim().isEmpty()) {
								hasSubcategories = true;
								break;
							}
						}
					}
				}
				
				StringBuilder validationErrors = new StringBuilder();
				
				// When the emergency narrative applies, it is listed before the priority's own
				// messages. The screen scrolls to priority only if some text has been gathered so
				// far.
				if (isPriorityRequired) {
					if(mEmergencyCustomNarrative != null && !mEmergencyCustomNarrative.isEmpty()) {
						if (mEditedRequest.getPriority() != null && (mEditedRequest.getPriority().toLowerCase().contains("emergency") || mEditedRequest.getPriority().toLowerCase().contains("urgent"))) {
							validationErrors.append(mEmergencyCustomNarrative).append(System.lineSeparator());
						}
					}
					
					if (!mPriorityDropDown.validate()) {
						for (String message : mPriorityDropDown.getValidationErrors()) {
							validationErrors.append(message).append(System.lineSeparator());
						}
					}
					
					if (validationErrors.length() > 0) {
						Common.announceAccessibility(getActivity(), mPriorityDropDown.getAccessibilityLabel());
						rootView.post(() -> rootView.scrollTo(0, mPriorityDropDown.getTop()));
					}
				}
				
				// Each failing control appends its messages, announces its accessibility label and
				// posts a scroll. Posts run in order, so the screen ends at the last failing
				// control; for example, a failing category and description leave the view at the
				// description.
				if (!mCategoryDropDown.validate()) {
					for (String message : mCategoryDropDown.getValidationErrors()) {
						validationErrors.append(message).append(System.lineSeparator());
					}
					
					Common.announceAccessibility(getActivity(), mCategoryDropDown.getAccessibilityLabel());
					rootView.post(() -> rootView.scrollTo(0, mCategoryDropDown.getTop()));
				}
				
				// The subcategory is checked only when it is mandatory and its list has a
				// non-blank entry.
				if(mResidentProfile.isRequestSubcategoryRequired() && hasSubcategories && !mSubCategoryDropDown.validate()) {
					for (String message : mSubCategoryDropDown.getValidationErrors()) {
						validationErrors.append(message).append(System.lineSeparator());
					}
					
					Common.announceAccessibility(getActivity(), mSubCategoryDropDown.getAccessibilityLabel());
					rootView.post(() -> rootView.scrollTo(0, mSubCategoryDropDown.getTop()));
				}
				
				if (isOkToEnterRequired && !mOkToEnterDropDown.validate()) {
					for (String message : mOkToEnterDropDown.getValidationErrors()) {
						validationErrors.append(message).append(System.lineSeparator());
					}
					
					Common.announceAccessibility(getActivity(), mOkToEnterDropDown.getAccessibilityLabel());
					rootView.post(() -> rootView.scrollTo(0, mOkToEnterDropDown.getTop()));
				}
				
				if (!mBriefDescriptionEditText.validate()) {
					for (String message : mBriefDescriptionEditText.getValidationErrors()) {
						validationErrors.append(message).append(System.lineSeparator());
					}
					
					Common.announceAccessibility(getActivity(), mBriefDescriptionEditText.getAccessibilityLabel());
					rootView.post(() -> rootView.scrollTo(0, mBriefDescriptionEditText.getTop()));
				}
				
				if (isAccessInstructionIsRequired && !mAccessNoteEditText.validate()) {
					for (String message : mAccessNoteEditText.getValidationErrors()) {
						validationErrors.append(message).append(System.lineSeparator());
					}
					
					Common.announceAccessibility(getActivity(), mAccessNoteEditText.getAccessibilityLabel());
					rootView.post(() -> rootView.scrollTo(0, mAccessNoteEditText.getTop()));
				}
				
				// Failures only in the extra fields add no text here, so no dialog appears; their
				// own rules show the message on the control.
				if (validationErrors.length() > 0) {
					Common.createInformationDialog(getActivity(), getString(R.string.review_information), validationErrors.toString());
				}
				
				mFormValidator.setValidationModeAllExcept(7, 0);
			}
		});
		// mutate gives this button its own drawable state, so the colour filter does not tint
		// other views that share the same background drawable.
		mSubmitButton.getBackground().mutate().setColorFilter(                         ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
		mSubmitButton.setVisibility(View.VISIBLE);
		mSubmitButton.setEnabled(true);
		
		// Stable content descriptions are set only when Common.IS_QA is true; extra-field controls
		// get numbered ones in updateUI.
		if(Common.IS_QA) {
			title.setContentDescription(               getString(R.string.acc_id_general_header_title));
			description.setContentDescription(         getString(R.string.acc_id_general_header_detail));
			mPriorityDropDown.setContentDescription(   getString(R.string.acc_id_wo_priority));
			mCategoryDropDown.setContentDescription(   getString(R.string.acc_id_wo_category));
			mSubCategoryDropDown.setContentDescription(getString(R.string.acc_id_wo_subcategory));
			mLocationDropDown.setContentDescription(   getString(R.string.acc_id_wo_location));
			mOkToEnterDropDown.setContentDescription(  getString(R.string.acc_id_wo_ok_to_enter));
			mPetDropDown.setContentDescription(        getString(R.string.acc_id_wo_has_pet));
			mBriefDescriptionEditText.setContentDescription(getString(R.string.acc_id_wo_description));
			mAccessNoteEditText.setContentDescription(      getString(R.string.acc_id_wo_access_notes));
			mSubmitButton.setContentDescription(            getString(R.string.acc_id_submit));
		}
		
		return rootView;
	}
	
	/**
	 * Sets up the CommonActivity chrome and registers this fragment as a web service actor. It
	 * then starts the lookup unless an earlier run completed.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.WorkOrder.name());
		
		if (getActivity() instanceof CommonActivity) {
			CommonActivity activity = ((CommonActivity) getActivity());
			
			activity.setViewPagerVisibility(mRequestType == Common.RequestType.Maintenance ? View.VISIBLE : View.GONE);
			activity.findViewById(R.id.tabs_activity_common_header).setVisibility(View.GONE);
			activity.addWebserviceActor(this);
			activity.getBottomMenuBar().setVisibility(View.GONE);
		}
		
		if (!mHasCompletedRequestLookupTask) {
			if (mLookupTask != null) {
				mLookupTask.cancel(true);
			}
			
			mLookupTask = new RequestLookupTask();
			mLookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Handles a lookup that onStop cancelled and cleared before it finished. On the first start,
	 * onActivityCreated has already set mLookupTask, so no second lookup begins.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// Restarts a lookup that was cancelled when the form was stopped.
		if (!mHasCompletedRequestLookupTask && mLookupTask == null) {
			mLookupTask = new RequestLookupTask();
			mLookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Refreshes the controls from mEditedRequest before the text watchers are attached, so the
	 * values updateUI writes into the text fields do not pass back through the watchers. Photos
	 * are then reloaded from temp files, and the recording buttons are rebuilt.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		Common.checkUserInactivity(getActivity());
		
		Common.setCustomTitle(                                                         getActivity(), getString(mRequestType == Common.RequestType.LeasingOffice ? R.string.wo_office_request : R.string.menu_wo_new).toUpperCase());
		
		updateUI();
		
		mBriefDescriptionEditText.getEditText().addTextChangedListener(                mBriefDescriptionWatcher);
		mAccessNoteEditText.getEditText().addTextChangedListener(                      mAccessNoteWatcher);
		
		// Reloads photo data that onSaveInstanceState moved out to temp files.
		restorePhotos();
		
		onRecordingCountUpdated(                                                       mEditedRequest.getRecordings().size());
		
		if (getActivity() instanceof CommonActivity && getView() != null) {
			final CommonActivity activity = ((CommonActivity) getActivity());
			activity.setNeedsBackConfirm(                                              true);
			activity.getBottomMenuBar().setVisibility(                                 (mCustomNarrative != null && !mCustomNarrative.isEmpty()) ? View.VISIBLE : View.GONE);
			activity.getBottomMenuBar().getActionButton().setVisibility(               View.GONE);
			activity.getBottomMenuBar().hideActionButton();
			
			// Show narrative dialog immediately when screen is viewed
			if (mCustomNarrative != null && !mCustomNarrative.isEmpty()) {
				activity.getBottomMenuBar().showNarrativeDialog();
			}
			
			// Accessibility: traverse the bottom menu bar after the submit button
			try {
				final View bottomMenu = activity.findViewById(R.id.container_activity_common_bottom_menu_bar);
				final View submitBtn = getView().findViewById(R.id.btn_fragment_maintenance_request_submit);
				// On API 22 and later, screen readers reach the bottom menu bar after the submit
				// button. Any failure in this lookup is ignored.
				bottomMenu.setAccessibilityDelegate(new View.AccessibilityDelegate() {
					@Override
					public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
						super.onInitializeAccessibilityNodeInfo(host, info);
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
							info.setTraversalAfter(submitBtn);
						}
					}
				});
			} catch (Exception ex) {
				// Do nothing
			}
		}
	}

	/**
	 * Only RESULT_OK is processed. A cancelled pick or capture does nothing, while any other
	 * result code shows error 300 and returns before the activity chrome is reset.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case Common.INTENT_REQUEST_CODE_PHOTO_ALBUM:
					if (getActivity() == null) {
						return;
					}
					
					// A result without data or a URI adds no photo and skips the chrome reset
					// below.
					if(data == null || data.getData() == null) {
						return;
					}
					
					InputStream imageStream = null;
					Bitmap      result;
					
					try {
						// The picked URI is opened through the content resolver. The decoded
						// bitmap is handed to RequestPhotoEncodeFromBitmapTask, which encodes it
						// to base64 and appends the photo to the request.
						imageStream = getActivity().getContentResolver().openInputStream(data.getData());
						final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
						// The bounds are read first, so calculateInSampleSize sees the image size;
						// the stream is then opened again for the decode.
						bitmapOptions.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(imageStream, null, bitmapOptions);
						imageStream.close();
						imageStream = getActivity().getContentResolver().openInputStream(data.getData());
						bitmapOptions.inJustDecodeBounds = false;
						
						try {
							// The first decode targets 1024 by 1024. An OutOfMemoryError or
							// exception retries with a 512 by 512 target on a freshly opened
							// stream, because the failed attempt consumed the earlier one.
							bitmapOptions.inSampleSize = Common.calculateInSampleSize(bitmapOptions, 1024, 1024);
							result = BitmapFactory.decodeStream(imageStream, null, bitmapOptions);
						} catch(OutOfMemoryError | Exception ex) {
							bitmapOptions.inSampleSize = Common.calculateInSampleSize(bitmapOptions, 512, 512);
							bitmapOptions.inJustDecodeBounds = false;
							imageStream.close();
							imageStream = getActivity().getContentResolver().openInputStream(data.getData());
							result = BitmapFactory.decodeStream(imageStream, null, bitmapOptions);
						}
						
						(new RequestPhotoEncodeFromBitmapTask()).execute(result);
					} catch (FileNotFoundException ex) {
						if(getView() != null) {
							Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 304", Snackbar.LENGTH_LONG).show();
						}
					} catch(OutOfMemoryError ex) {
						if(getView() != null) {
							Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 303", Snackbar.LENGTH_LONG).show();
						}
					} catch(Exception ex) {
						Common.logException(ex);
						if(getView() != null) {
							Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 303", Snackbar.LENGTH_LONG).show();
						}
					} finally {
						if (imageStream != null) {
							try {
								imageStream.close();
							} catch(Exception ex) {
								Common.logException(ex);
							}
						}
					}
					
					break;
				case Common.INTENT_REQUEST_CODE_PHOTO_CAMERA:
					try {
						// The camera app has written to mRequestPhotoPath, which survives
						// recreation through the saved state. RequestPhotoEncodeFromFileTask
						// encodes that file in the background.
						new RequestPhotoEncodeFromFileTask().execute(mRequestPhotoPath);
					} catch (OutOfMemoryError ex) {
						Common.logException(ex);
						if(getView() != null) {
							Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 302", Snackbar.LENGTH_LONG).show();
						}
					} catch(Exception ex) {
						Common.logException(ex);
						if(getView() != null) {
							Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 301", Snackbar.LENGTH_LONG).show();
						}
					}
					
					break;
			}
		} else {
			// Any result code other than OK or CANCELED shows error 300, but only while the
			// fragment is added and has a view.
			if (resultCode != Activity.RESULT_CANCELED && getView() != null && isAdded()) {
				try {
					Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 300", Snackbar.LENGTH_LONG).show();
				} catch(Exception ex) {
				}
			}
			
			return;
		}
		
		// After a handled result, back confirmation and the bottom menu bar are restored, and the
		// narrative dialog opens again when a narrative exists.
		if (getActivity() instanceof CommonActivity) {
			CommonActivity activity = ((CommonActivity) getActivity());
			activity.setNeedsBackConfirm(                                              true);
			activity.getBottomMenuBar().setVisibility(                                 (mCustomNarrative != null && !mCustomNarrative.isEmpty()) ? View.VISIBLE : View.GONE);
			activity.getBottomMenuBar().getActionButton().setVisibility(               View.GONE);
			
			// Show narrative dialog immediately when screen is viewed
			if (mCustomNarrative != null && !mCustomNarrative.isEmpty()) {
				activity.getBottomMenuBar().showNarrativeDialog();
			}
		}
	}
	
	/**
	 * Removing the watchers here pairs with adding them in onResume. Without this, each resume
	 * would add the same watcher again, and afterTextChanged would run more than once per edit.
	 */
	@Override
	public void onPause() {
		mBriefDescriptionEditText.getEditText().removeTextChangedListener(             mBriefDescriptionWatcher);
		mAccessNoteEditText.getEditText().removeTextChangedListener(                   mAccessNoteWatcher);
		
		super.onPause();
	}
	
	/**
	 * The send is only cancelled and its field kept. The lookup is also set to null, so onStart
	 * restarts it and its onCancelled skips the error dialog.
	 */
	@Override
	public void onStop() {
		try {
			if (mCreateRequestTask != null) {
				mCreateRequestTask.cancel(true);
			}
			
			if (mLookupTask != null) {
				mLookupTask.cancel(true);
				mLookupTask = null;
			}
		} catch (Exception ex) {
			Common.logException(ex);
		}
		
		super.onStop();
	}
	
	/**
	 * A granted camera permission continues straight into takeRequestPhotos, and a granted audio
	 * permission starts recording in the open recorder view, if there is one. A denial does
	 * nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		switch(requestCode) {
			case Common.PERMISSION_REQUEST_CODE_CAMERA: {// Request Camera Permission
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					takeRequestPhotos();
				}
				
				break;
			}
			case Common.PERMISSION_REQUEST_CODE_AUDIO: {// Request Audio Permission
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && mRecorderView != null) {
					mRecorderView.startRecording();
				}
				
				break;
			}
		}
	}
	
	/**
	 * Before saving, each photo's base64 data is written to a temp file named by its list index
	 * ("0", "1" and so on) and the string is emptied, so the Bundle holds only paths.
	 * restorePhotos in onResume reads the data back. The live Photo objects are changed too, so
	 * their data stays empty until that reload. Nothing but the superclass state is saved when
	 * there is no activity.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(getActivity() != null) {
			for(int i = 0; i < mEditedRequest.getPhotos().size(); i++) {
				Photo photo = mEditedRequest.getPhotos().get(i);
				
				if(photo.getEncodedPhotoString() != null && !photo.getEncodedPhotoString().isEmpty()) {
					photo.setPhotoFilePath(Common.saveEncodedBitmapToTempFile(getActivity(), photo.getEncodedPhotoString(), Integer.toString(i)));
					photo.setEncodedPhotoString("");
				}
			}
			
			outState.putSerializable(BUNDLE_KEY_EDITED_REQUEST, mEditedRequest);
			outState.putBoolean(     BUNDLE_KEY_HAS_COMPLETED_LOOK_UP_TASK, mHasCompletedRequestLookupTask);
			outState.putString(      BUNDLE_KEY_PHOTO_PATH, mRequestPhotoPath);
			outState.putBoolean(     BUNDLE_KEY_HAS_SELECTED_OK_TO_ENTER, mHasSelectedOkToEnter);
		}
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Pets are asked about only when the profile shows the question, the request is maintenance,
	 * and the selected ok-to-enter option contains "yes". The pet answer is never validated.
	 */
	private void setPetVisibility() {
		boolean isPetVisible = (mResidentProfile.shouldShowWorkOrderPetQuestion() && mRequestType == Common.RequestType.Maintenance && mOkToEnterDropDown.getSelectedOption().toLowerCase().contains(getString(R.string.yes).toLowerCase()));
		
		mPetDropDown.setText(      mPetDropDown.getSelectedOption());
		mPetDropDown.setVisibility(isPetVisible ? View.VISIBLE : View.GONE);
		mPetDropDown.setValidationMode(FormControl.VALIDATE_NEVER);
	}
	
	/**
	 * Called after a successful lookup and on every resume. It loads the option lists, sets
	 * visibility from whether non-blank options exist, restores ok-to-enter and the text values
	 * from mEditedRequest, and rebuilds all extra-field controls. An exception is logged, and the
	 * remaining steps of the refresh are skipped.
	 */
	private void updateUI() {
		try {
			boolean showPriorityFromResidentProfileSetting = mResidentProfile.shouldShowWorkOrderPriority();
			
			mPriorityDropDown.setTitle(                                                getString(R.string.wo_priority));
			mCategoryDropDown.setTitle(                                                getString(R.string.category));
			mSubCategoryDropDown.setTitle(                                             getString(R.string.wo_subcategory));
			mLocationDropDown.setTitle(                                                getString(R.string.wo_location) + " " + getString(R.string.optional) + " ");
			mCategoryDropDown.setOptions(                                              mEditedRequest.getCategories());
			mPriorityDropDown.setOptions(                                              mEditedRequest.getPriorities());
			mLocationDropDown.setOptions(                                              mEditedRequest.getLocations());
			
			for(RequestProperty property : mEditedRequest.getProperties()) {
				if(property.getPropertyName() != null && !property.getPropertyName().trim().isEmpty()) {
					break;
				}
			}
			
			// A list whose entries are all blank counts as having no options: priorities ["", " "]
			// hide the priority drop-down and stop its validation.
			boolean hasPriorityOption = false;
			
			for(String item : mEditedRequest.getPriorities()) {
				if(!item.trim().isEmpty()) {
					hasPriorityOption = true;
					break;
				}
			}
			
			boolean hasLocationOption = false;
			
			for(String item : mEditedRequest.getLocations()) {
				if(!item.trim().isEmpty()) {
					hasLocationOption = true;
					break;
				}
			}
			
			mCategoryDropDown.setText(                                                 mEditedRequest.getCategory());
			// Category and priority are enabled only when no suggestion exists for them.
			mCategoryDropDown.setEnabled(                                              mEditedRequest.getSuggestedCategory() == null || mEditedRequest.getSuggestedCategory().isEmpty());
			
			boolean showPriority = hasPriorityOption && showPriorityFromResidentProfileSetting;
			mPriorityDropDown.setText(                                                 mEditedRequest.getPriority());
			mPriorityDropDown.setVisibility(                                           showPriority ? View.VISIBLE : View.GONE);
			mPriorityDropDown.setValidationMode(                                       showPriority ? FormControl.VALIDATE_ON_SUBMIT : FormControl.VALIDATE_NEVER);
			mPriorityDropDown.setEnabled(                                              mEditedRequest.getSuggestedPriority() == null || mEditedRequest.getSuggestedPriority().isEmpty());
			
			boolean showLocation = (hasLocationOption && mRequestType == Common.RequestType.Maintenance);
			mLocationDropDown.setText(                                                 mEditedRequest.getLocation());
			mLocationDropDown.setVisibility(                                           showLocation ? View.VISIBLE : View.GONE);
			
			// Same rule as isOkToEnterRequired in onCreateView: maintenance requests whose profile
			// default is not Hide.
			boolean showOkToEnter = (mRequestType == Common.RequestType.Maintenance && mResidentProfile.getWorkOrderPermissionToEnterDefault() != Common.WorkOrderPermissionToEnter.Hide);
			
			// A user's earlier answer wins over the profile default. selectOption with the option
			// text selects the same entry again by value.
			if (mHasSelectedOkToEnter) {
				if (mEditedRequest.isOkToEnter()) {
					mOkToEnterDropDown.selectOption(    0);
				} else {
					mOkToEnterDropDown.selectOption(    1);
				}
				
				mOkToEnterDropDown.selectOption(        mOkToEnterDropDown.getSelectedOption());
				mOkToEnterDropDown.setVisibility(       showOkToEnter ? View.VISIBLE : View.GONE);
				mOkToEnterDropDown.setValidationMode(   FormControl.VALIDATE_ON_SUBMIT);
				mOkToEnterDropDown.setText(             mOkToEnterDropDown.getSelectedOption());
			} else {
				switch(mResidentProfile.getWorkOrderPermissionToEnterDefault()) {
					case Yes:
						mOkToEnterDropDown.selectOption(0);
						mOkToEnterDropDown.selectOption( mOkToEnterDropDown.getSelectedOption());
						mOkToEnterDropDown.setVisibility(showOkToEnter ? View.VISIBLE : View.GONE);
						mOkToEnterDropDown.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
						mOkToEnterDropDown.setText(mOkToEnterDropDown.getSelectedOption());
						break;
					case No:
						mOkToEnterDropDown.selectOption(1);
						mOkToEnterDropDown.selectOption( mOkToEnterDropDown.getSelectedOption());
						mOkToEnterDropDown.setVisibility(showOkToEnter ? View.VISIBLE : View.GONE);
						mOkToEnterDropDown.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
						mOkToEnterDropDown.setText(mOkToEnterDropDown.getSelectedOption());
						break;
					case UserSelect:
						// Passing -1 clears any selection, so a UserSelect profile shows a blank
						// field until the user answers.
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
			
			setPetVisibility();
			
			mBriefDescriptionEditText.setValue(                                        mEditedRequest.getFullDescription());
			mAccessNoteEditText.setValue(                                              mEditedRequest.getAccessNotes());
			
			// UDF views are rebuilt from scratch on every updateUI; the item listeners store each
			// choice and text in its field, so the rebuilt views show it again.
			mUDFList.clear();
			mUDFText.clear();
			mUDFContainer.removeAllViews();
			
			if(mEditedRequest.getUserDefinedFields() != null && !mEditedRequest.getUserDefinedFields().isEmpty()) {
				mUDFSection.setVisibility(View.VISIBLE);
				
				int inset       = getResources().getDimensionPixelSize(R.dimen.margin);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(inset, inset, inset, 0);
				
				int udfIndex = 0;
				
				for(final RequestUserDefinedField item : mEditedRequest.getUserDefinedFields()) {
					// List fields become drop-downs and all others single-line text boxes. Titles
					// get the optional suffix when the field is not required.
					if (item.isList()) {
						final IconActionDropDown udfOption = new IconActionDropDown(getActivity());
						udfOption.setLayoutParams( layoutParams);
						udfOption.setTitle(        item.isRequired() ? item.getFieldName() : item.getFieldName() + " " + getString(R.string.optional));
						udfOption.setOptions(      item.getListValues());
						udfOption.selectOption(    item.getFieldValue());
						// List UDFs write the selection straight into the field; text UDFs
						// write each change through their watcher.
						udfOption.setOnOptionSelectedListener((view, option, index) -> item.setFieldValue(option));
						// Required fields validate during input, after input and on submit;
						// optional ones never validate.
						udfOption.setValidationMode(item.isRequired() ? FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_DURING_INPUT | FormControl.VALIDATE_ON_SUBMIT : FormControl.VALIDATE_NEVER);
						// Only required fields can fail. A null or blank selection shows the
						// required footnote, and a valid one clears it.
						udfOption.addValidationRule(                                   (control -> {
							boolean result = true;
							if (item.isRequired()) {
								if(udfOption.getSelectedOption() == null || udfOption.getSelectedOption().trim().isEmpty()) {
									result = false;
								}
								
								udfOption.setFootnote(result ? "" : getString(R.string.required_field));
							}
							return result;
						}));
						
						mUDFContainer.addView(udfOption);
						mUDFList.put(item.getFieldId(), udfOption);
						
						if(Common.IS_QA) {
							udfOption.setContentDescription(getString(R.string.acc_id_wo_edit_udf_list) + udfIndex);
						}
					} else {
						final FormEditText udfTextbox = new FormEditText(getActivity());
						udfTextbox.setLayoutParams(                             layoutParams);
						udfTextbox.setTitle(       item.isRequired() ? item.getFieldName() : item.getFieldName() + " " + getString(R.string.optional));
						udfTextbox.setHintColor(                                ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x2));
						udfTextbox.getEditText().setMaxLines(                   1);
						udfTextbox.getEditText().setMinLines(                   1);
						udfTextbox.getEditText().setImeOptions(                 EditorInfo.IME_ACTION_NEXT);
						udfTextbox.getEditText().setRawInputType(               InputType.TYPE_CLASS_TEXT);
						udfTextbox.setValue(                                    item.getFieldValue());
						// Unlike the description watcher, extra text values are stored unchanged,
						// angle brackets included.
						udfTextbox.getEditText().addTextChangedListener(new TextWatcher() {
							@Override
							public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
							
							@Override
							public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
							
							@Override
							public void afterTextChanged(Editable editable) {
								item.setFieldValue(editable.toString());
							}
						});
						udfTextbox.setValidationMode(item.isRequired() ? FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_DURING_INPUT | FormControl.VALIDATE_ON_SUBMIT : FormControl.VALIDATE_NEVER);
						// For required fields, blank or whitespace-only text fails and shows the
						// error on the text layout; an empty string clears it.
						udfTextbox.addValidationRule(                           (control -> {
							boolean isValid = true;
							
							if(item.isRequired()) {
								if(udfTextbox.getValue() == null || udfTextbox.getValue().trim().isEmpty()) {
									isValid = false;
								}
								
								udfTextbox.getTextLayout().setError(isValid ? "" : getString(R.string.required_field));
							}
							
							return isValid;
						}));
						
						mUDFContainer.addView(udfTextbox);
						mUDFText.put(item.getFieldId(), udfTextbox);
						
						if(Common.IS_QA) {
							udfTextbox.setContentDescription(getString(R.string.acc_id_wo_edit_udf_txt) + udfIndex);
						}
					}
					
					// One counter numbers both kinds together. Fields of type list, text, list
					// therefore get QA ids ending in 0, 1 and 2, each with its own prefix.
					udfIndex++;
				}
			} else {
				mUDFSection.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			Common.logException(ex);
		}
	}

	/**
	 * Returns the progress dialog shown by CommonActivity, or null under any other activity.
	 */
	public Dialog showLoadingDialog() {
		if (getActivity() instanceof CommonActivity) {
			return ((CommonActivity) getActivity()).showProgressDialog(true);
		} else {
			return null;
		}
	}
	
	@Override
	public void refreshWebData() {}
	
	/**
	 * When web loading is cancelled, hides the progress dialog and leaves the screen with a back
	 * press.
	 */
	@Override
	public void onCancelWebData() {
		if (getActivity() instanceof CommonActivity && getView() != null) {
			Common.hideProgressDialog(getActivity());
			getActivity().onBackPressed();
		}
	}
	
	/**
	 * Success shows the saved message followed by the upper-cased thank-you line, coloured from
	 * its first occurrence to the end; failure shows the general error texts. In both cases Done
	 * sets RESULT_OK with "bundle_key_show_rate_us" equal to isSuccess and finishes the activity.
	 */
	private void showConfirmationWindow(boolean isSuccess) {
		String topText = getString(R.string.thank_you).toUpperCase();
		String message = getString(mRequestType == Common.RequestType.Maintenance ? R.string.wo_saved : R.string.wo_office_saved) + "\n\n" + topText;
		SpannableString spanText = new SpannableString(message);
		spanText.setSpan(new ForegroundColorSpan(ColorManager.getInstance().getColor(getActivity(), R.color.secondary)), message.indexOf(topText), message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		View.OnClickListener dismiss = view -> {
			if(getActivity() != null) {
				Intent result = new Intent();
				result.putExtra("bundle_key_show_rate_us", isSuccess);
				getActivity().setResult(Activity.RESULT_OK, result);
				getActivity().finish();
			}
		};
		
		if(isSuccess) {
			Common.showConfirmationDialog(getActivity(), spanText, "", "", true, null, null, getString(R.string.done).toUpperCase(), dismiss);
		} else {
			Common.showConfirmationDialog(getActivity(), new SpannableString(getString(R.string.err_msg_general)), getString(R.string.err_msg_general_try_again), null, false, null, null, getString(R.string.done).toUpperCase(), dismiss);
		}
	}
	
	/**
	 * Only photos that have a file path but no encoded data are read back, so photos already in
	 * memory are not reloaded. The thumbnails are redrawn either way.
	 */
	private void restorePhotos() {
		for(Photo photo : mEditedRequest.getPhotos()) {
			if(photo.getPhotoFilePath() != null && photo.getPhotoFilePath().length() > 0 && (photo.getEncodedPhotoString() == null || photo.getEncodedPhotoString().length() == 0)) {
				photo.setEncodedPhotoString(Common.readEncodedBitmapFromTempFile(getActivity(), photo.getPhotoFilePath()));
			}
		}
		
		onPhotosUpdated();
	}
	
	/**
	 * Creates an empty temp .jpg in the app's external pictures folder and hands the camera a
	 * FileProvider URI for it. The name has a fixed prefix, a timestamp to the second and the
	 * random digits createTempFile adds. The path is stored before launch so onActivityResult can
	 * encode the file; if no file could be made, an error is shown and the camera does not start.
	 */
	private void takeRequestPhotos() {
		if(getActivity() == null) {return;}
		mRequestPhotoPath = "";
		
		File imageFile = null;
		
		try {
			// Create an image file name
			String timeStamp =   new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
			String imageFileName = "ResidentWoAttachment_" + timeStamp + "_";
			File   storageDir =    getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			imageFile =            File.createTempFile(imageFileName, ".jpg",     /* suffix */
					                                   storageDir     /* directory */
			);
		} catch (IOException ex) {
			if(getView() != null) {
				Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
			}
		} catch (Exception ex) {
			Common.logException(ex);
			if(getView() != null)
				Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
		}
		
		try {
			if(imageFile != null) {
				mRequestPhotoPath = imageFile.getAbsolutePath();
				// The authority is the package name plus ".provider". getUriForFile throws unless
				// a provider with that authority covers the folder.
				Uri imageUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", imageFile);
				
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				cameraIntent.setFlags(                         Intent.FLAG_GRANT_READ_URI_PERMISSION);
				cameraIntent.setFlags(                         Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				startActivityForResult(cameraIntent,           Common.INTENT_REQUEST_CODE_PHOTO_CAMERA);
			} else {
				if(getView() != null) {
					Snackbar.make(getView(), getString(R.string.err_msg_general) + " Error Code: 301", Snackbar.LENGTH_LONG).show();
				}
			}
		} catch (Exception ex) {
			if(getView() != null) {
				Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Rebuilds the thumbnail row from scratch. Each thumbnail opens PhotoFragment at its index
	 * with this fragment as the target, so deletions come back through onPhotoDeleted.
	 */
	private void onPhotosUpdated() {
		if(getView() == null) {
			return;
		}
		
		// The count is zero when the request or its photo list is null, which leaves an empty row.
		int photoCount = mEditedRequest != null && mEditedRequest.getPhotos() != null ? mEditedRequest.getPhotos().size() : 0;
		LinearLayout photoContainer = getView().findViewById(R.id.container_fragment_maintenance_request_photos);
		photoContainer.removeAllViews();
		
		final int imageSize =   (int) getResources().getDimension(R.dimen.button_height_2_extra_large);
		final int imageMargin = (int) getResources().getDimension(R.dimen.tile_home_padding);
		
		for(int i = 0; i < photoCount; i++) {
			Photo      photo = mEditedRequest.getPhotos().get(i);
			
			ImageView  photoView =    new ImageView(getActivity());
			photoView.setScaleType(   ImageView.ScaleType.CENTER_CROP);
			photoView.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
			photoView.setContentDescription(getString(R.string.wo_photos_acc));
			
			final int photoIndex = i;
			
			photoView.setOnClickListener(view -> {
				// Back confirmation is turned off before leaving for the photo viewer; onResume
				// turns it on again on return.
				if(getFragmentManager() != null) {
					if(getActivity() instanceof CommonActivity) {
						((CommonActivity)getActivity()).setNeedsBackConfirm(false);
					}
					
					PhotoFragment  photoFragment = PhotoFragment.newInstance(mEditedRequest.getPhotos(), photoIndex);
					photoFragment.setTargetFragment(RequestNewStep3Fragment.this, 0);
					FragmentTransaction transaction =   getFragmentManager().beginTransaction();
					
					transaction.replace(R.id.container_activity_common_content, photoFragment, "bulletin_board_photo_fragment");
					transaction.addToBackStack("bulletin_board_photo_fragment");
					transaction.commit();
				}
			});
			
			((LinearLayout.LayoutParams)photoView.getLayoutParams()).setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
			
			try {
				// A photo whose data fails to decode is logged, and its thumbnail is still added,
				// empty.
				photoView.setImageBitmap(Common.decodeBitmap(getActivity(), photo.getEncodedPhotoString(), imageSize, imageSize));
			} catch (Exception ex) {Common.logException(ex);}
			
			photoContainer.addView(photoView);
		}
		
		// && binds tighter than ||. The button is therefore hidden when there are five or more
		// photos, or when attachments are not allowed on a maintenance request.
		mAddPhotoButton.setVisibility(!mResidentProfile.canAddWorkOrderAttachment() && mRequestType == Common.RequestType.Maintenance || mEditedRequest.getPhotos().size() >= 5 ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Draws one play button per recording, each opening the dialog in playback mode for its index.
	 * The callers in this class pass the current list size as count.
	 */
	private void onRecordingCountUpdated(int count) {
		if (getActivity() == null || getView() == null) {
			return;
		}
		
		LinearLayout recordingContainer = getView().findViewById(R.id.container_fragment_maintenance_request_voice_memo);
		recordingContainer.removeAllViews();
		
		int inset = (int)getResources().getDimension(R.dimen.tile_home_padding);
		final int buttonSize = (int) getResources().getDimension(R.dimen.button_height_2_extra_large);
		
		for (int i = 0; i < count; i++) {
			ImageView recordingButton = new ImageView(getContext());
			
			recordingButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_request_recorder_play));
			recordingButton.setBackgroundColor(ColorManager.getInstance().getColor(getContext(), R.color.c_dark));
			
			LinearLayout.LayoutParams recordingButtonParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
			recordingButtonParams.setMargins(inset, inset, inset, inset);
			recordingButton.setLayoutParams(recordingButtonParams);
			
			final int index = i;
			
			recordingButton.setOnClickListener(view -> {
				showRecordingDialog(index);
			});
			
			recordingContainer.addView(recordingButton);
		}
		
		// Only show the add recording button if there are no recordings yet
		mAddVoiceMemoButton.setVisibility((mEditedRequest.getRecordings().size() < 1 && mResidentProfile.canAddWorkOrderAttachment()) ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Contents are replaced in place, so the list object held by mEditedRequest stays the same
	 * one.
	 */
	@Override
	public void onPhotoDeleted(ArrayList<Photo> updatedPhotos) {
		if (mEditedRequest != null) {
			mEditedRequest.getPhotos().clear();
			mEditedRequest.getPhotos().addAll(updatedPhotos);
			onPhotosUpdated();
		}
	}
	
	/**
	 * A negative index opens the recorder for a new recording, and any other index plays that
	 * recording. An index past the end of the list opens the dialog with no content, where both
	 * buttons only close it.
	 */
	private void showRecordingDialog(int recordingIndex) {
		if (getActivity() != null && !getActivity().isFinishing()) {
			if (mRecordingDialog != null) {
				mRecordingDialog.cancel();
				mRecordingDialog = null;
			}
			
			final Dialog recordingDialog = new Dialog(getActivity(), R.style.PaymentConfirmationDialog);
			View view = null;
			boolean canDeleteRecording = false;
			
			mRecordingDialog = recordingDialog;
			recordingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			recordingDialog.setContentView(R.layout.dialog_record_container);
			
			if (recordingDialog.getWindow() != null) {
				recordingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}

			LinearLayout recorderContainer = recordingDialog.findViewById(R.id.section_dialog_record_container_recorder_view);

			// A negative index shows the Recorder UI
			if (mIsNewRecording = (recordingIndex < 0)) {
				// The assignment in the condition records the mode in mIsNewRecording, which the
				// buttons and onRecorderSavedRecording read later.
				mRecorderView = new RequestRecorderView(getContext());
				mRecorderView.setRequestRecorderListener(this);
				mRecorderView.setBackgroundColor(ColorManager.getInstance().getColor(getContext(), R.color.background_dark_content));
				view = mRecorderView;
				recorderContainer.addView(view);
			} else {
				if (mEditedRequest != null && mEditedRequest.getRecordings() != null && mEditedRequest.getRecordings().size() > 0 && mEditedRequest.getRecordings().size() > recordingIndex) {
					RequestRecording recording = mEditedRequest.getRecordings().get(recordingIndex);

					// Only new recordings can be deleted
					canDeleteRecording = recording != null && recording.isNew();

					RequestRecordingView recordingView = new RequestRecordingView(getContext());
					view = recordingView;
					recordingView.setPlayerListener(this);
					recordingView.setRecording(recording, recordingIndex);
					recordingView.setBackgroundColor(ColorManager.getInstance().getColor(getContext(), R.color.background_dark_content));
					recorderContainer.addView(view);
				}
			}
			
			final View contentView = view;
			
			TextView cancelButton = recordingDialog.findViewById(R.id.btn_dialog_record_container_negative);
			// While recording, or when the recording can't be deleted, the button only cancels
			cancelButton.setText(      getString(!mIsNewRecording && canDeleteRecording ? R.string.delete : R.string.cancel));
			cancelButton.setContentDescription(getString(android.R.string.no));
			
			
			// In recorder mode, cancel stops the recorder and clears the whole recordings list,
			// which drops what was saved during this dialog along with any earlier entries, and
			// then redraws the buttons.
			cancelButton.setOnClickListener(v -> {
				// Cancel the recorder
				if (mIsNewRecording) {
					if (contentView != null) {
						if (contentView instanceof RequestRecorderView) {
							((RequestRecorderView) contentView).stopRecording();
						} else {
							((RequestRecordingView) contentView).stopPlaying();
						}

						mEditedRequest.getRecordings().clear();
						onRecordingCountUpdated(mEditedRequest.getRecordings().size());
					}

					recordingDialog.cancel();
				} else {
					if (mEditedRequest != null && mEditedRequest.getRecordings() != null && !mEditedRequest.getRecordings().isEmpty() && mEditedRequest.getRecordings().size() > recordingIndex) {
						RequestRecording recording = mEditedRequest.getRecordings().get(recordingIndex);

						// Prompt before deleting new recordings only
						if (recording != null && recording.isNew()) {
							// The playback dialog closes before the warning appears. OK removes
							// the recording through onPlayerDeletedRecording, and the other choice
							// only dismisses the already closed dialog.
							recordingDialog.cancel();
							Common.createWarningDialog(getActivity(), "", getString(R.string.wo_recording_delete), getString(android.R.string.ok), getString(android.R.string.cancel),
									(dialog, which) -> onPlayerDeletedRecording(recordingIndex),
									(dialog, which) -> recordingDialog.dismiss()
							);
						} else {
							recordingDialog.cancel();
						}
					} else {
						recordingDialog.cancel();
					}
				}
			});

			TextView doneButton =      recordingDialog.findViewById(R.id.btn_dialog_record_container_positive);
			doneButton.setText(getString(R.string.done));
			doneButton.setContentDescription(getString(android.R.string.yes));

			// Done stops recording or playback and redraws the buttons. The saved recording itself
			// arrives through onRecorderSavedRecording.
			doneButton.setOnClickListener(v -> {
				if (contentView != null) {
					if (contentView instanceof RequestRecorderView) {
						((RequestRecorderView) contentView).stopRecording();
					} else {
						((RequestRecordingView) contentView).stopPlaying();
					}

					onRecordingCountUpdated(mEditedRequest.getRecordings().size());
				}

				recordingDialog.dismiss();
			});

			recordingDialog.show();
		}
	}
	
	/**
	 * Treated as granted below Android M, where permissions are granted at install, and also when
	 * the fragment has no activity.
	 */
	@Override
	public boolean hasAudioPermission() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || getActivity() == null || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Limits each request to a single recording.
	 */
	@Override
	public boolean canAddNewRecording() {
		return mEditedRequest.getRecordings().size() < 1;
	}
	
	/**
	 * Requests RECORD_AUDIO with request code 3; the answer arrives in onRequestPermissionsResult.
	 */
	@Override
	public void requestAudioPermission() {
		final int PERMISSION_REQUEST_CODE = 0;
		
		requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE + 3);
	}
	
	/**
	 * Hides the keyboard and stops any playback view inside the recordings container before
	 * recording begins.
	 */
	@Override
	public void onRecorderStartedRecording() {
		Common.hideSoftKeyboard(getActivity());
		
		if (getView() == null) {
			return;
		}
		
		LinearLayout recordingsContainer = getView().findViewById(R.id.container_fragment_maintenance_request_voice_memo);
		
		if (recordingsContainer != null) {
			for (int i = 0; i < recordingsContainer.getChildCount(); i++) {
				if (recordingsContainer.getChildAt(i) != null && recordingsContainer.getChildAt(i) instanceof RequestRecordingView) {
					((RequestRecordingView)recordingsContainer.getChildAt(i)).stopPlaying();
				}
			}
		}
	}
	
	/**
	 * Appends the recording. The buttons are redrawn here only when the dialog is in recorder
	 * mode, and the add button is hidden once one recording exists.
	 */
	@Override
	public void onRecorderSavedRecording(RequestRecording recording) {
		mEditedRequest.getRecordings().add(recording);
		
		if (mIsNewRecording) {
			onRecordingCountUpdated(mEditedRequest.getRecordings().size());
		}
		
		if (getView() != null) {
			mAddVoiceMemoButton.setVisibility((mEditedRequest.getRecordings().size() < 1 && mResidentProfile.canAddWorkOrderAttachment()) ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Removes the recording only when the index is inside the list, redraws the buttons and closes
	 * the recording dialog. Any failure is logged.
	 */
	@Override
	public void onPlayerDeletedRecording(int recordingIndex) {
		if (getView() == null) {
			return;
		}
		
		try {
			if (mEditedRequest.getRecordings().size() > recordingIndex) {
				mEditedRequest.getRecordings().remove(recordingIndex);
				onRecordingCountUpdated(mEditedRequest.getRecordings().size());
			}
			
			mAddVoiceMemoButton.setVisibility(mEditedRequest.getRecordings().size() >= 1 ? View.GONE : View.VISIBLE);
			
			if (mRecordingDialog != null) {
				mRecordingDialog.dismiss();
			}
		} catch(Exception ex) {
			Common.logException(ex);
		}
	}
	
	/**
	 * Loads the option lists for the current request type. An exception in the background cancels
	 * the task, so AsyncTask calls onCancelled instead of onPostExecute, and only a clean run sets
	 * mHasCompletedRequestLookupTask.
	 */
	private class RequestLookupTask extends AsyncTask<Void, Void, Void> {
		private final RequestLookupWs mWebService = new RequestLookupWs();
		
		/**
		 * Resetting the flag means a rerun counts as incomplete until it succeeds. A loading
		 * announcement and the progress dialog are shown first.
		 */
		@Override
		protected void onPreExecute() {
			mHasCompletedRequestLookupTask = false;
			if (getView() != null) getView().announceForAccessibility(getString(R.string.loading_content));
			showLoadingDialog();
		}
		
		@Override
		protected Void doInBackground(Void... args) {
			try {
				mWebService.getRequestLookup(getActivity(), mRequestType);
			} catch (RentCafeResidentException ex) {
				mWebService.setErrorMessage(               ex.getMessage());
				cancel(true);
			} catch (RentCafeCertificateException ex) {
				mWebService.setErrorCode(                  Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch(Exception ex) {
				Common.logException(ex);
				cancel(true);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void args) {
			try {
				if(getView() == null)    {return;               }
				if (getView() != null) getView().announceForAccessibility(getString(R.string.loading_finished));
				Common.hideProgressDialog(getActivity());
				
				// Option lists are cleared before the result is checked. After a failed lookup
				// they stay null, while the extra fields take whatever the service returned.
				mEditedRequest.			setPriorities(           null);
				mEditedRequest.			setCategories(           null);
				mEditedRequest.			setSubcategories(        null);
				mEditedRequest.			setAllSubcategories(     null);
				mEditedRequest.			setLocations(            null);
				mEditedRequest.			setUserDefinedFields(     mWebService.getUserDefinedFields());
				
				// A timeout logs out and a non-empty error message shows the fatal dialog.
				// Otherwise the lists are stored, and updateUI refills the controls.
				if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(getActivity());
				} else if(!mWebService.getErrorMessage().isEmpty()) {
					showFatalErrorMessage();
				} else {
					mHasCompletedRequestLookupTask =   true;
					mEmergencyCustomNarrative =        mWebService.getEmergencyCustomNarrative();
					mEditedRequest.                    setPriorities(mWebService.getPriorities());
					mEditedRequest.					   setCategories(mWebService.getCategories());
					mEditedRequest.					   setAllSubcategories(mWebService.getAllSubcategories());
					mEditedRequest.					   setLocations(mWebService.getLocations());
					mEditedRequest.					   setUserDefinedFields(mWebService.getUserDefinedFields());
					mEditedRequest.						setProperties(mWebService.getProperties());
					updateUI();
				}
				
				if (getActivity() instanceof CommonActivity) {
					// The narrative is chosen by request type and pushed to the bottom menu bar on
					// every path, error paths included.
					mCustomNarrative =                       mRequestType == Common.RequestType.Maintenance ? mWebService.getMaintenanceCustomNarrative() : mWebService.getLeasingOfficeCustomNarrative();
					((CommonActivity) getActivity()).getBottomMenuBar().setVisibility(          (mCustomNarrative != null && !mCustomNarrative.isEmpty()) ? View.VISIBLE : View.GONE);
					((CommonActivity) getActivity()).getBottomMenuBar().getActionButton().setVisibility(           View.GONE);
					((CommonActivity) getActivity()).getBottomMenuBar().setNarrativeText(mCustomNarrative);
					
					// Show narrative dialog immediately when screen is viewed
					if (mCustomNarrative != null && !mCustomNarrative.isEmpty()) {
						((CommonActivity) getActivity()).getBottomMenuBar().showNarrativeDialog();
					}
				}
				
				if (getActivity() != null && !getActivity().isFinishing()) {
					// invalidateOptionsMenu makes the activity rebuild its menu now that the data
					// has loaded.
					getActivity().invalidateOptionsMenu();
				}
			} catch(Throwable ex) {
				Common.logException(ex);
				showFatalErrorMessage();
			}
		}
		
		@Override
		protected void onCancelled() {
			try {
				// Nothing is shown for a lookup that is no longer the current one.
				if (isAdded() && mLookupTask == RequestLookupTask.this) {
					// A certificate error shows a dialog whose action starts a fresh lookup; any
					// other cancellation shows the fatal dialog.
					if(mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
						Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
							mLookupTask = new RequestLookupTask();
							mLookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}).show();
					} else {
						showFatalErrorMessage();
					}
				}
			} catch(Throwable ex) {
				Common.logException(ex);
			}
		}
		
		/**
		 * Hides progress and shows a warning whose OK only dismisses it; the form stays open.
		 */
		private void showFatalErrorMessage() {
			try {
				Common.hideProgressDialog(getActivity());
				Common.createWarningDialog(getActivity(), "", getString(R.string.err_msg_general_try_again), getString(android.R.string.ok), "", (dialog, which) -> dialog.dismiss(), null);
			} catch(Exception ex) {
				Common.logException(ex);
			}
		}
	}
	
	/**
	 * Sends mEditedRequest. mProgressDialog holds the dialog returned when the task object is
	 * built, and onCancelled dismisses it.
	 */
	private class CreateRequestTask extends AsyncTask<Void, Void, Void> {
		private final RequestCreateWs mWebService =      new RequestCreateWs();
		private final Dialog          mProgressDialog =  showLoadingDialog();
		
		@Override
		protected void onPreExecute() {
			try {
				// Submit stays disabled while the send runs; onPostExecute and onCancelled enable
				// it again.
				mSubmitButton.setEnabled(false);
				showLoadingDialog();
			} catch (Exception ex) {}
		}
		
		@Override
		protected Void doInBackground(Void... args) {
			try {
				mWebService.createRequest(getActivity(), mEditedRequest, mRequestType);
			} catch (RentCafeResidentException ex) {
				mWebService.setErrorMessage(ex.getMessage());
				cancel(true);
			} catch (RentCafeCertificateException ex) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch(Exception ex) {
				Common.logException(ex);
				cancel(true);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void args) {
			try {
				mSubmitButton.setEnabled(true);
				Common.hideProgressDialog(getActivity());
				
				// A "recently submitted" error shows the server text and keeps the form open. An
				// empty message means success: the returned code is stored, an analytics event is
				// logged and the success confirmation appears. Any other message shows the failure
				// confirmation.
				if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(getActivity());
				} else if (!mWebService.getErrorMessage().isEmpty() && mWebService.getErrorMessage().contains("recently submitted")) {
					Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
				} else if (mWebService.getErrorMessage().isEmpty()) {
					// The code is stored before the view check, so a success is recorded on the
					// request even when the screen is gone; the confirmation needs a live,
					// uncancelled, attached fragment.
					mEditedRequest.setCode(                mWebService.getCode());
                    if(getView() == null || isCancelled() || isDetached()) {return;}
					Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.WorkOrderCreated.name());
					showConfirmationWindow(true);
				} else {
					if (isCancelled() || isDetached()) {return;                                            }
					showConfirmationWindow(false);
				}
			} catch(Exception ex) {
				Common.logException(ex);
				try {
					if (getView() == null || isDetached()) {return;                                        }
					showConfirmationWindow(false);
				} catch (Exception ex1) { Common.logException(ex1);                                        }
			}
		}
		
		/**
		 * Does nothing once the view is gone. Otherwise it re-enables submit, dismisses the
		 * progress dialog, and either offers a certificate retry that builds a new task or shows a
		 * general error snackbar.
		 */
		@Override
		protected void onCancelled() {
			try {
				if (getView() == null || !isAdded()) {return;                                              }
				mSubmitButton.setEnabled(true);
				
				if(mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				
				if(mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
					Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
						mCreateRequestTask = new CreateRequestTask();
						mCreateRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}).show();
				} else {
					Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
				}
			} catch(Exception ex) {
				Common.logException(ex);
			}
		}
	}
	
	/**
	 * Encodes a decoded bitmap to base64 off the main thread, bounded by 1024 by 1024. An empty
	 * result adds no photo.
	 */
	private class RequestPhotoEncodeFromBitmapTask extends AsyncTask<Bitmap, Void, String> {
		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}
		
		@Override
		protected String doInBackground(Bitmap... args) {
			String encodedPhoto =       "";
			
			try {
				// Returns an empty string when no bitmap is passed or encoding throws. In the
				// throwing case, cancel turns the result into onCancelled, which only hides
				// progress.
				if(args != null && args.length > 0) {
					encodedPhoto =      Common.bitmapToBase64String(args[0], 1024, 1024);
				}
			} catch(Throwable ex) {
				Common.logException(ex);
				cancel(true);
			}
			
			return encodedPhoto;
		}
		
		@Override
		protected void onPostExecute(String encodedPhoto) {
			try {
				Common.hideProgressDialog(getActivity());
				
				if(encodedPhoto != null && !encodedPhoto.isEmpty()) {
					Photo photo = new Photo();
					photo.setIsNew(true);
					photo.setEncodedPhotoString(encodedPhoto);
					mEditedRequest.getPhotos().add(photo);
				}
				
				onPhotosUpdated();
			} catch(Throwable ex) {
				Common.logException(ex);
				if(getView() != null) {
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
	 * Works like the bitmap task, but reads the image from the camera file path passed as the
	 * argument.
	 */
	private class RequestPhotoEncodeFromFileTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}
		
		@Override
		protected String doInBackground(String... args) {
			String encodedPhoto =       "";
			
			try {
				// An empty argument list, or a failure while reading the file, leaves the empty
				// string, so no photo is added.
				if(args.length > 0) {
					encodedPhoto =      Common.imageFileToBase64String(args[0], 1024, 1024);
				}
			} catch(Throwable ex) {
				Common.logException(ex);
				cancel(true);
			}
			
			return encodedPhoto;
		}
		
		@Override
		protected void onPostExecute(String encodedPhoto) {
			try {
				Common.hideProgressDialog(getActivity());
				
				// Like the bitmap path, only photos with non-empty encoded data are added.
				if(encodedPhoto != null && !encodedPhoto.isEmpty()) {
					Photo photo = new Photo();
					photo.setIsNew(true);
					photo.setEncodedPhotoString(encodedPhoto);
					mEditedRequest.getPhotos().add(photo);
				}
				onPhotosUpdated();
			} catch(Exception ex) {
				Common.logException(ex);
				if(getView() != null) {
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
