/*
 * Shows one work order as a read-only form and lets the resident follow it up, rate it or sign it
 * once it is complete. onCreate settles mRequest from the arguments or saved state, and
 * onCreateView fills each field from it, hiding fields according to resident profile flags, the
 * request type and whether values are empty. onActivityCreated starts two background
 * AttachmentTask instances, one for photos and one for the voice memo count; their onPostExecute
 * writes results into mRequest and redraws the thumbnail rows through onPhotosUpdated and
 * onRecordingCountUpdated. Tapping a memo icon plays it in a dialog, first fetching its audio with
 * a third task when the request does not hold it. onSaveInstanceState moves encoded photos into
 * temp files, and restorePhotos reads them back in onResume.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.Photo;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.Request;
import com.evremex.systems.rentcafe.resident.thompson.classes.RequestRecording;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.RequestRating;
import com.evremex.systems.rentcafe.resident.thompson.utils.Translator;
import com.evremex.systems.rentcafe.resident.thompson.webservices.RequestAttachmentWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.RequestAttachmentWs.RequestAttachmentRequestType;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import static com.evremex.systems.rentcafe.resident.thompson.webservices.RequestAttachmentWs.RequestAttachmentRequestType.PHOTOS;
import static com.evremex.systems.rentcafe.resident.thompson.webservices.RequestAttachmentWs.RequestAttachmentRequestType.RECORDING_BY_ID;
import static com.evremex.systems.rentcafe.resident.thompson.webservices.RequestAttachmentWs.RequestAttachmentRequestType.RECORDING_COUNT;

/**
 * Implements the recorder listener only to act as a playback listener, so its recording hooks are
 * empty stubs or return false. The signature and rating callbacks are forwarded to this fragment's
 * own target fragment.
 */
public class RequestViewFragment extends Fragment implements RequestRecorderView.RequestRecorderListener,
                                                             RequestRecordingView.PlayerStateChangedListener,
                                                             Common.WorkOrderSignatureCallback,
                                                             Common.WorkOrderRatingCallback {
    /**
     * The same key is used for the argument bundle and the saved-state bundle, so onCreate reads
     * the arguments first and lets a saved copy override them.
     */
    private static final String BUNDLE_KEY_REQUEST = "bundle_key_request";
    /**
     * The request type is stored as its enum constant name and turned back into the enum with
     * valueOf in onCreate.
     */
    private static final String BUNDLE_KEY_REQUEST_TYPE = "argument_fragment_type";
    static final String FRAGMENT_NAME = "fragment_name_request_view";

    /**
     * Every view-building method and every task dereferences this without a null check, which
     * relies on onCreate replacing a missing request with an empty Request.
     */
    private Request mRequest = null;
    /**
     * Used as-is when the arguments carry no type key.
     */
    private Common.RequestType mRequestType = Common.RequestType.Maintenance;

    // Photos
    private AttachmentTask mPhotosTask;

    // Playback related objects
    private RequestRecordingView mPlaybackView;
    /**
     * Holds at most one playback dialog. showRecordingDialog cancels any existing one before
     * building a new dialog, and onDestroyView dismisses it and clears the field.
     */
    private Dialog mRecordingDialog = null;

    // Voice Memo
    private AttachmentTask mVoiceMemoCountTask;
    /**
     * Fetches the audio for one tapped memo. A new tap on a memo without audio cancels the
     * previous fetch before starting another.
     */
    private AttachmentTask mVoiceMemoTask;
    /**
     * Last count reported by the server. onResume draws the larger of this and the number of
     * recordings already held: with a server count of 2 and 3 held recordings, 3 icons are shown.
     */
    private int mRecordingCount = 0;

    /**
     * A null request is left out of the arguments, and onCreate then falls back to an empty
     * Request. requestType must be non-null because its name() is stored.
     */
    public static RequestViewFragment newInstance(final Request request, final Common.RequestType requestType) {
        final RequestViewFragment fragment = new RequestViewFragment();
        Bundle args = new Bundle();
        if (request != null) {
            args.putSerializable(BUNDLE_KEY_REQUEST, request);
        }
        args.putString(BUNDLE_KEY_REQUEST_TYPE, requestType.name());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers the fragment as contributing to the options menu.
        setHasOptionsMenu(true);

        // Attempt to load from argument bundle
        if (getArguments() != null) {
            if (getArguments().containsKey(BUNDLE_KEY_REQUEST)) {
                // Replaces the default null with the request passed to newInstance.
                mRequest = (Request) getArguments().getSerializable(BUNDLE_KEY_REQUEST);
            }
            if (getArguments().containsKey(BUNDLE_KEY_REQUEST_TYPE)) {
                // valueOf throws for any string that is not a constant name, so this relies on the
                // value written by newInstance.
                mRequestType = Common.RequestType.valueOf(getArguments().getString(BUNDLE_KEY_REQUEST_TYPE));
            }
        }

        // Check for saved instance state
        if (savedInstanceState != null) {
            // A saved request wins over the argument copy. If the cast fails, the exception is
            // logged and the argument copy stays in place.
            if (savedInstanceState.getSerializable(BUNDLE_KEY_REQUEST) != null) {
                try {
                    mRequest = (Request) savedInstanceState.getSerializable(BUNDLE_KEY_REQUEST);
                    // Drops the entry from the incoming bundle once it has been read.
                    // onSaveInstanceState writes it again on the next save.
                    savedInstanceState.remove(BUNDLE_KEY_REQUEST);
                } catch (Exception ex) {
                    Common.logException(ex);
                }
            }
        }

        // Make sure our objects are valid
        if (mRequest == null) {
            // Falls back to an empty request so that later code can call getters without null
            // checks.
            mRequest = new Request();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        final View rootView = inflater.inflate(R.layout.fragment_request_view, container, false);
        // Supplies the show flags used below. It is dereferenced without a null check.
        final ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        // Header
        final TextView headerTextView = (TextView) rootView.findViewById(R.id.lbl_fragment_request_view_header);
        headerTextView.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
        // The title string and the request code are concatenated directly, with no separator added
        // here.
        headerTextView.setText(getString(R.string.wo_title) + mRequest.getCode());

        // Sub Header
        final TextView subHeaderTextView = (TextView) rootView.findViewById(R.id.lbl_fragment_request_view_subheader);

        // Request date, defaults to now when missing
        Date requestDate = new Date();
        if (mRequest != null && mRequest.getCallDate() != null) {
            // The call date object is converted with getTime(). When it is missing, the field
            // shows today's date, set just above.
            requestDate = mRequest.getCallDate().getTime();
        }
        final FormEditText dateEditText = (FormEditText) rootView.findViewById(R.id.txt_fragment_request_date);
        // The FULL date style uses the default locale, so the text spells out the weekday and
        // month.
        dateEditText.setValue(DateFormat.getDateInstance(DateFormat.FULL).format(requestDate));
        // Each field below is both disabled and made non-editable, which keeps the whole form
        // read-only.
        dateEditText.setEnabled(false);
        dateEditText.setEditable(false);

        // Status
        final FormEditText statusEditText = (FormEditText) rootView.findViewById(R.id.txt_fragment_request_status);
        final String status = mRequest.getStatus();
        // The raw status string goes through the translator so that custom status labels appear
        // localized.
        statusEditText.setValue(Translator.translateCustomLabel(getActivity(), status));
        statusEditText.setEnabled(false);
        statusEditText.setEditable(false);

        // Request id
        final FormEditText idEditText = (FormEditText) rootView.findViewById(R.id.txt_fragment_request_id);
        idEditText.setValue(mRequest.getCode());
        idEditText.setEnabled(false);
        idEditText.setEditable(false);

        // Originator
        final FormEditText originatorEditText = (FormEditText) rootView.findViewById(R.id.txt_fragment_request_originator);
        originatorEditText.setValue(mRequest.getCallerName());
        // The value is set even when the field stays hidden. The field is hidden when the caller
        // name is null or empty.
        final int originatorVisibility = mRequest.getCallerName() != null && mRequest.getCallerName().length() > 0 ? View.VISIBLE : View.GONE;
        originatorEditText.setVisibility(originatorVisibility);
        originatorEditText.setEnabled(false);
        originatorEditText.setEditable(false);

        // Vendor
        final FormEditText vendorEditText = (FormEditText) rootView.findViewById(R.id.txt_fragment_request_vendor);
        vendorEditText.setValue(mRequest.getVendor());
        // Vendor needs both the profile flag and a non-empty value. For example, a vendor name
        // with the flag off stays hidden.
        final int vendorVisibility = residentProfile.shouldShowWorkOrderVendor() && mRequest.getVendor() != null && mRequest.getVendor().length() > 0 ? View.VISIBLE : View.GONE;
        vendorEditText.setVisibility(vendorVisibility);
        vendorEditText.setEnabled(false);
        vendorEditText.setEditable(false);

        // Priority
        final FormEditText priorityEditText = (FormEditText) rootView.findViewById(R.id.txt_fragment_request_priority);
        priorityEditText.setValue(mRequest.getPriority());
        // Priority follows the same rule as vendor: profile flag and non-empty text.
        final int priorityVisibility = residentProfile.shouldShowWorkOrderPriority() && mRequest.getPriority() != null && mRequest.getPriority().length() > 0 ? View.VISIBLE : View.GONE;
        priorityEditText.setVisibility(priorityVisibility);
        priorityEditText.setEnabled(false);
        priorityEditText.setEditable(false);

        // Category
        final FormEditText categoryEditText = (FormEditText) rootView.findViewById(R.id.txt_fragment_request_category);
        categoryEditText.setValue(mRequest.getCategory());
        // Category and subcategory have no profile flag and depend only on having text.
        final int categoryVisibility = mRequest.getCategory() != null && mRequest.getCategory().length() > 0 ? View.VISIBLE : View.GONE;
        categoryEditText.setVisibility(categoryVisibility);
        categoryEditText.setEnabled(false);
        categoryEditText.setEditable(false);

        // SubCategory
        final FormEditText subcategoryEditText = (FormEditText) rootView.findViewById(R.id.txt_fragment_request_subcategory);
        subcategoryEditText.setValue(mRequest.getSubcategory());
        final int subcategoryVisibility = mRequest.getSubcategory() != null && mRequest.getSubcategory().length() > 0 ? View.VISIBLE : View.GONE;
        subcategoryEditText.setVisibility(subcategoryVisibility);
        subcategoryEditText.setEnabled(false);
        subcategoryEditText.setEditable(false);

        // Location
        final FormEditText locationEditText = (FormEditText) rootView.findViewById(R.id.txt_fragment_request_location);
        locationEditText.setValue(mRequest.getLocation());
        final int locationVisibility = mRequest.getLocation() != null && mRequest.getLocation().length() > 0 ? View.VISIBLE : View.GONE;
        locationEditText.setVisibility(locationVisibility);
        locationEditText.setEnabled(false);
        locationEditText.setEditable(false);

        // Problem Description
        final FormEditText descriptionEditText = (FormEditText) rootView.findViewById(R.id.txt_fragment_request_description);
        // trim is called without a null check, so the request must supply a non-null problem
        // description.
        descriptionEditText.setValue(mRequest.getProblemDescription().trim());
        descriptionEditText.setEnabled(false);
        descriptionEditText.setEditable(false);

        // Maintenance Notes ("Full Description")
        final FormEditText maintenanceEditText = (FormEditText) rootView.findViewById(R.id.txt_fragment_request_maintenance_notes);
        // The same field is titled as office notes for leasing office requests and as general
        // notes for other types.
        maintenanceEditText.setTitle(getString(mRequestType == Common.RequestType.LeasingOffice ? R.string.wo_office_notes : R.string.wo_notes));
        maintenanceEditText.setValue(mRequest.getFullDescription().trim());
        // Shown only when the profile enables full descriptions and the text is non-empty.
        final int maintenanceVisibility = residentProfile.shouldShowWorkOrderFullDescription() && mRequest.getFullDescription() != null && mRequest.getFullDescription().length() > 0 ? View.VISIBLE : View.GONE;
        maintenanceEditText.setVisibility(maintenanceVisibility);
        maintenanceEditText.setEnabled(false);
        maintenanceEditText.setEditable(false);

        // Technician Notes
        final FormEditText technicianEditText = (FormEditText) rootView.findViewById(R.id.txt_fragment_request_technician_notes);
        technicianEditText.setValue(mRequest.getTechnicianNotes().trim());
        // Technician notes need both the profile flag and non-empty notes.
        final int technicianVisibility = residentProfile.shouldShowWorkOrderTechnicianNotes() && mRequest.getTechnicianNotes() != null && mRequest.getTechnicianNotes().length() > 0 ? View.VISIBLE : View.GONE;
        technicianEditText.setVisibility(technicianVisibility);
        technicianEditText.setEnabled(false);
        technicianEditText.setEditable(false);

        // Permission to Enter
        final FormEditText okToEnterEditText = (FormEditText) rootView.findViewById(R.id.txt_fragment_request_ok_to_enter);
        // Shows yes or no from the boolean flag. The field never shows an empty value.
        okToEnterEditText.setValue(getString(mRequest.isOkToEnter() ? R.string.yes : R.string.no));
        // Visibility ignores the stored answer. It depends on the profile default not being Hide
        // and on the request not being a leasing office one.
        final int okToEnterVisibility = residentProfile.getWorkOrderPermissionToEnterDefault() != Common.WorkOrderPermissionToEnter.Hide && mRequestType != Common.RequestType.LeasingOffice ? View.VISIBLE : View.GONE;
        okToEnterEditText.setVisibility(okToEnterVisibility);
        okToEnterEditText.setEnabled(false);
        okToEnterEditText.setEditable(false);

        // Access Notes
        final FormEditText accessNotesEditText = (FormEditText) rootView.findViewById(R.id.txt_fragment_request_access_notes);
        accessNotesEditText.setValue(mRequest.getAccessNotes().trim());
        // Access notes are never shown for leasing office requests, even when present.
        final int accessNotesVisibility = mRequestType != Common.RequestType.LeasingOffice && mRequest.getAccessNotes() != null && mRequest.getAccessNotes().length() != 0 ? View.VISIBLE : View.GONE;
        accessNotesEditText.setVisibility(accessNotesVisibility);
        accessNotesEditText.setEnabled(false);
        accessNotesEditText.setEditable(false);

        // Determine if the work order was completed
        final boolean isWorkCompleted = (mRequest.getVoyagerStatus() != null && mRequest.getVoyagerStatus().equalsIgnoreCase("Work Completed")) ||
                                        (mRequest.getStatus() != null && mRequest.getStatus().equalsIgnoreCase("Work Completed"));

        // Determine the Follow Up button visibility
        final boolean shouldShowFollowUp = residentProfile.shouldShowWorkOrderFollowUp() &&
                mRequest.getCompletionDate() == null && !isWorkCompleted;

        // The follow up button
        final Button followUpBtn = (Button) rootView.findViewById(R.id.btn_fragment_request_follow_up);
        // mutate() gives this button its own copy of the background drawable, so the tint does not
        // spread to other views sharing that drawable's state.
        followUpBtn.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        // Follow-up appears only when the profile allows it, there is no completion date, and
        // neither status field equals "Work Completed" ignoring case. For example, a status of
        // "work completed" hides it even without a completion date.
        followUpBtn.setVisibility(shouldShowFollowUp ? View.VISIBLE : View.GONE);
        // The click handler checks the flag captured when the view was built. The flag is not
        // recomputed on click.
        followUpBtn.setOnClickListener(view -> {
            if (shouldShowFollowUp) {
                // The boolean argument is true only for Maintenance requests.
                final RequestFollowUpFragment followUpFragment = RequestFollowUpFragment.newInstance(mRequest, mRequestType == Common.RequestType.Maintenance);
                final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                final FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Replaces the shared content container and adds the change to the back stack, so
                // Back returns to this screen.
                transaction.replace(R.id.container_activity_common_content, followUpFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        // Determine if we can show the rating
        final boolean shouldShowRatingAction = residentProfile.isUsingWorkOrderRating() &&
                mRequest.getCompletionDate() != null && isWorkCompleted;

        // Tenant Rating
        final FormEditText ratingEditText = (FormEditText) rootView.findViewById(R.id.txt_fragment_request_rating);
        // The rating field and the rate button (below) use opposite tests on the stored rating. A
        // rating of 4 shows the field, and a rating of 0 shows the button instead.
        ratingEditText.setVisibility(shouldShowRatingAction && mRequest.getTenantRating() > 0 ? View.VISIBLE : View.GONE);
        // Filled even when hidden, so a zero rating is formatted as "0" but not displayed.
        ratingEditText.setValue(Integer.toString(mRequest.getTenantRating()));
        ratingEditText.setEnabled(false);
        ratingEditText.setEditable(false);

        // Determine if we can show the signature action
        final boolean shouldShowSignatureAction = residentProfile.isUsingWorkOrderSignature() &&
                mRequest.getCompletionDate() != null && isWorkCompleted;

        // Signature fields
        final FormEditText signByEditText = (FormEditText) rootView.findViewById(R.id.txt_fragment_request_sign_by);
        // Signer fields appear only after signing, when the signer name is non-empty. The sign
        // button uses the complementary test.
        signByEditText.setVisibility(shouldShowSignatureAction && mRequest.getSignerName() != null && mRequest.getSignerName().length() > 0 ? View.VISIBLE : View.GONE);
        signByEditText.setValue(mRequest.getSignerName());
        signByEditText.setEnabled(false);
        signByEditText.setEditable(false);

        // Sign date, defaults to now when missing
        Date signDate = new Date();
        if (mRequest != null && mRequest.getSignDate() != null) {
            // Falls back to the current date when no sign date exists. The field is hidden in that
            // case unless a signer name is present.
            signDate = mRequest.getSignDate().getTime();
        }
        final FormEditText signOnEditText = (FormEditText) rootView.findViewById(R.id.txt_fragment_request_sign_on);
        // Uses the same visibility test as the signer name field, so both appear together.
        signOnEditText.setVisibility(shouldShowSignatureAction && mRequest.getSignerName() != null && mRequest.getSignerName().length() > 0 ? View.VISIBLE : View.GONE);
        signOnEditText.setValue(DateFormat.getDateInstance(DateFormat.FULL).format(signDate));
        signOnEditText.setEnabled(false);
        signOnEditText.setEditable(false);

        // The rate button
        final Button rateBtn = (Button) rootView.findViewById(R.id.btn_fragment_request_rate_us);
        rateBtn.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        // Rating also requires a completion date and a completed status, the same as signing.
        rateBtn.setVisibility(shouldShowRatingAction && mRequest.getTenantRating() <= 0 ? View.VISIBLE : View.GONE);
        rateBtn.setOnClickListener(view -> {
            // Reads the rating at click time rather than using a captured value.
            if (shouldShowRatingAction && mRequest.getTenantRating() <= 0) {
                final ArrayList<Request> requests = new ArrayList<>();
                requests.add(mRequest);
                // The dialog takes a list, here holding just this request. This fragment is passed
                // as the rating callback.
                RequestRating.showWORatingDialog(getActivity(), requests, RequestViewFragment.this);
            }
        });

        // The sign button
        final Button signBtn = (Button) rootView.findViewById(R.id.btn_fragment_request_sign);
        signBtn.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        // Shown only when signing is allowed and nobody has signed yet.
        signBtn.setVisibility(shouldShowSignatureAction && (mRequest.getSignerName() == null || mRequest.getSignerName().length() == 0) ? View.VISIBLE : View.GONE);
        signBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The null activity check stops a late click from running after the fragment has
                // detached.
                if (getActivity() != null && shouldShowSignatureAction &&
                        (mRequest.getSignerName() == null || mRequest.getSignerName().length() == 0)) {
                    final RequestSignatureFragment signatureFragment = RequestSignatureFragment.newInstance(mRequest);
                    // Registers this fragment as the signature screen's target fragment. This
                    // class implements the signature callback interface.
                    signatureFragment.setTargetFragment(RequestViewFragment.this, 0);

                    final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    final FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.container_activity_common_content, signatureFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
        });

        // QA Config
        if (Common.IS_QA) {
            // Only QA builds set these content descriptions, which serve as stable identifiers for
            // the labelled header, fields and buttons.
            headerTextView.setContentDescription(getString(R.string.acc_id_general_header_title));
            subHeaderTextView.setContentDescription(getString(R.string.acc_id_general_header_detail));
            dateEditText.setContentDescription(getString(R.string.acc_id_wo_date));
            statusEditText.setContentDescription(getString(R.string.acc_id_wo_status));
            idEditText.setContentDescription(getString(R.string.acc_id_wo_id));
            priorityEditText.setContentDescription(getString(R.string.acc_id_wo_priority));
            categoryEditText.setContentDescription(getString(R.string.acc_id_wo_category));
            subcategoryEditText.setContentDescription(getString(R.string.acc_id_wo_subcategory));
            locationEditText.setContentDescription(getString(R.string.acc_id_wo_location));
            descriptionEditText.setContentDescription(getString(R.string.acc_id_wo_description));
            maintenanceEditText.setContentDescription(getString(R.string.acc_id_wo_maintenance_notes));
            technicianEditText.setContentDescription(getString(R.string.acc_id_wo_technician_notes));
            okToEnterEditText.setContentDescription(getString(R.string.acc_id_wo_ok_to_enter));
            accessNotesEditText.setContentDescription(getString(R.string.acc_id_wo_access_notes));
            rateBtn.setContentDescription(getString(R.string.acc_id_wo_rate_us));
            signBtn.setContentDescription(getString(R.string.acc_id_wo_sign));
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Log the details about this page view.
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.WorkOrder.name());

        // All changes to the host's chrome are skipped when the host is not a CommonActivity.
        if (getActivity() instanceof CommonActivity) {

            // Hide or show the view pager depending on request type
            final CommonActivity activity = (CommonActivity) getActivity();
            // The activity's view pager stays visible only for Maintenance requests.
            activity.setViewPagerVisibility(mRequestType == Common.RequestType.Maintenance ? View.VISIBLE : View.GONE);

            final View headerTabs = activity.findViewById(R.id.tabs_activity_common_header);
            // Hidden while this screen is shown. The back listener below restores it according to
            // the request type.
            headerTabs.setVisibility(View.GONE);

            // Hide the bottom menu bar
            final BottomMenuBar bottomMenuBar = activity.getBottomMenuBar();
            // Hidden here and made visible again by the back listener.
            bottomMenuBar.setVisibility(View.GONE);

            // Handle when we go back
            activity.addOnBackPressedListener(() -> {
                try {
                    // Restores the list title, the bottom bar and its action button, and the tabs.
                    // Any exception is only printed, and the listener still returns true.
                    Common.setCustomTitle(getActivity(), mRequestType == Common.RequestType.LeasingOffice ? getString(R.string.wo_office_requests) : getString(R.string.wo).toUpperCase());
                    bottomMenuBar.setVisibility(View.VISIBLE);
                    bottomMenuBar.getActionButton().setVisibility(View.VISIBLE);
                    headerTabs.setVisibility(mRequestType == Common.RequestType.LeasingOffice ? View.GONE : View.VISIBLE);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            });
        }

        // Load photos
        if (mPhotosTask != null) {
            // Cancels a photo load that is still running before starting a new one.
            mPhotosTask.cancel(true);
        }

        mPhotosTask = new AttachmentTask(PHOTOS, -1);
        // The thread pool executor lets the photo and count requests run in parallel rather than
        // one after another.
        mPhotosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Load voice memo count
        if (mVoiceMemoCountTask != null) {
            mVoiceMemoCountTask.cancel(true);
        }

        // An index of -1 is a placeholder, because only RECORDING_BY_ID tasks use the index.
        mVoiceMemoCountTask = new AttachmentTask(RECORDING_COUNT, -1);
        mVoiceMemoCountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Tell screen reader content is loading
        if (getView() != null) {
            // Paired with the "finished" announcement in onPostExecute.
            getView().announceForAccessibility(getString(R.string.loading_content));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check for user inactivity
        Common.checkUserInactivity(getActivity());

        // Set the title
        Common.setCustomTitle(getActivity(), getString(mRequestType == Common.RequestType.LeasingOffice ? R.string.wo_office_request : R.string.menu_wo_new).toUpperCase());

        // Restore the photos
        restorePhotos();

        // Set the recording count from the server count or the recordings already held by the request
        onRecordingCountUpdated(Math.max(mRecordingCount, mRequest.getRecordings().size()));
        // Restarts the count request only when it was cancelled, for example by onStop. A finished
        // task is not run again.
        if (mVoiceMemoCountTask != null && mVoiceMemoCountTask.isCancelled()) {
            mVoiceMemoCountTask = new AttachmentTask(RECORDING_COUNT, -1);
            mVoiceMemoCountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if (getActivity() instanceof CommonActivity) {
            final CommonActivity activity = (CommonActivity) getActivity();

            // No confirmation needed
            activity.setNeedsBackConfirm(false);
            // Hidden while this screen is active. The back listener shows it again.
            activity.getBottomMenuBar().getActionButton().setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        try {
            // Cancels all three tasks. A cancelled AsyncTask runs onCancelled instead of
            // onPostExecute, so any late result is discarded and the progress dialog is hidden.
            if (mPhotosTask != null) {
                mPhotosTask.cancel(true);
            }

            if (mVoiceMemoCountTask != null) {
                mVoiceMemoCountTask.cancel(true);
            }

            if (mVoiceMemoTask != null) {
                mVoiceMemoTask.cancel(true);
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (mPlaybackView != null) {
            // Stops audio before the view goes away so playback does not continue on a destroyed
            // screen.
            mPlaybackView.stopPlaying();
        }
        if (mRecordingDialog != null) {
            // Dismisses the dialog and clears the field so that no dialog outlives the view.
            mRecordingDialog.dismiss();
            mRecordingDialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Persist the photos to temp files instead of the bundle
        for (int i = 0; i < mRequest.getPhotos().size(); ++i) {
            final Photo photo = mRequest.getPhotos().get(i);
            if (photo.getEncodedPhotoString() != null && photo.getEncodedPhotoString().length() > 0) {
                // Encode the full bitmap to a file
                final String photoPath = Common.saveEncodedBitmapToTempFile(getActivity(), photo.getEncodedPhotoString(), Integer.toString(i));
                photo.setPhotoFilePath(photoPath);
                photo.setEncodedPhotoString("");
            }
        }
        // Saved under the same key that onCreate checks first.
        outState.putSerializable(BUNDLE_KEY_REQUEST, mRequest);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onSignatureSubmitted() {
        // Passes the event on only when this fragment's target fragment implements the callback.
        // Otherwise it does nothing.
        if (getTargetFragment() instanceof Common.WorkOrderSignatureCallback) {
            ((Common.WorkOrderSignatureCallback) getTargetFragment()).onSignatureSubmitted();
        }
    }

    @Override
    public void onRatingSubmitted() {
        // Same forwarding rule as for signatures, using the rating callback type.
        if (getTargetFragment() instanceof Common.WorkOrderRatingCallback) {
            ((Common.WorkOrderRatingCallback) getTargetFragment()).onRatingSubmitted();
        }
    }

    private void restorePhotos() {
        // Restore the bitmap
        for (final Photo photo : mRequest.getPhotos()) {
            // Restores only photos that have a file path but no encoded string, which is the state
            // onSaveInstanceState leaves behind.
            if (photo.getPhotoFilePath() != null && photo.getPhotoFilePath().length() > 0 &&
                    (photo.getEncodedPhotoString() == null || photo.getEncodedPhotoString().length() == 0)) {
                // Read the encoded bitmap from the file path
                final String photoContent = Common.readEncodedBitmapFromTempFile(getActivity(), photo.getPhotoFilePath());
                photo.setEncodedPhotoString(photoContent);
            }
        }
        // Redraws even when nothing was restored, so the thumbnails always match mRequest.
        onPhotosUpdated();
    }

    /**
     * Updates the photo views
     */
    private void onPhotosUpdated() {
        // Does nothing without a view or activity, for example when a task finishes after the view
        // is gone.
        if (getView() != null && getActivity() != null) {
            // A null request or photo list draws no thumbnails.
            final int photoCount = mRequest != null && mRequest.getPhotos() != null
                    ? mRequest.getPhotos().size()
                    : 0;

            final LinearLayout photoContainer = (LinearLayout) getView().findViewById(R.id.container_fragment_request_photos);
            // The row is rebuilt from scratch on every call, so repeated calls never duplicate
            // thumbnails.
            photoContainer.removeAllViews();

            // getDimension returns pixels, and the value is used as both sides of a square
            // thumbnail.
            final int sizeBoxDP = (int) getResources().getDimension(R.dimen.button_height_2_extra_large);
            for (int i = 0; i < photoCount; ++i) {
                final Photo photo = mRequest.getPhotos().get(i);
                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizeBoxDP, sizeBoxDP);
                // These margins are raw pixels and do not scale with density.
                params.setMargins(5, 5, 5,5);

                final ImageView photoIV = new ImageView(getActivity());
                photoIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
                photoIV.setLayoutParams(params);
                // A final copy of the loop index that the click listener can capture.
                final int photoIndex = i; // Used in the closure
                photoIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Photos with encoded data open the full photo viewer at this index over
                        // the whole list. Photos with only a URL open a web view. Photos with
                        // neither do nothing on tap.
                        if (photo.getEncodedPhotoString() != null && photo.getEncodedPhotoString().length() > 0) {
                            // Display our fancy photo view fragment
                            final PhotoFragment artFragment = PhotoFragment.newInstance(mRequest.getPhotos(), photoIndex);

                            final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            final FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.replace(R.id.container_activity_common_content, artFragment);
                            transaction.addToBackStack(null);
                            transaction.commit();

                        } else if (photo.getPhotoUrl() != null && photo.getPhotoUrl().length() > 0) {
                            // Display the photo url in a browser fragment
                            final WebViewFragment browserFragment = WebViewFragment.newInstance(photo.getPhotoUrl(), getString(R.string.photos), true, false, "", Common.WebViewType.General, "", "", "");

                            // Back returns here because the change is added to the back stack.
                            final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            final FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.replace(R.id.container_activity_common_content, browserFragment);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    }
                });

                try {
                    // Decodes the image scaled to the thumbnail box. URL-only photos get a tinted
                    // placeholder icon on a dark background, and photos with neither get an empty
                    // view.
                    if (photo.getEncodedPhotoString() != null && photo.getEncodedPhotoString().length() > 0) {
                        final Bitmap bitmap = Common.decodeBitmap(getActivity(), photo.getEncodedPhotoString(), sizeBoxDP, sizeBoxDP);
                        photoIV.setImageBitmap(bitmap);

                    } else if (photo.getPhotoUrl() != null && photo.getPhotoUrl().length() > 0) {
                        photoIV.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_park));
                        photoIV.setBackgroundColor(ColorManager.getInstance().getColor(getContext(), R.color.c_dark));
                        photoIV.setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x3));
                        final int padding = (int) getResources().getDimension(R.dimen.margin);
                        photoIV.setPadding(padding, padding, padding, padding);
                    }
                } catch (Exception ex) {
                    Common.logException(ex);
                } catch (Throwable t) {
                    Common.logException(t);
                }

                // The view is added even when the image setup failed, which keeps tap indexes
                // aligned with list positions.
                photoContainer.addView(photoIV);
            }
        }
    }

    /**
     * Updates the memo views
     * @param count number of voice memos to show
     */
    private void onRecordingCountUpdated(final int count) {
        if (getView() != null && getActivity() != null) {
            final LinearLayout memoContainer = (LinearLayout) getView().findViewById(R.id.container_fragment_request_voice_memo);
            // The container is cleared first, so a count of 0 leaves no memo icons.
            memoContainer.removeAllViews();

            final int padding = (int) getResources().getDimension(R.dimen.margin);
            final int sizeBoxDP = (int) getResources().getDimension(R.dimen.button_height_2_extra_large);
            // Draws one play icon per counted memo without reading any recording data. The
            // recording is looked up by index only when the icon is tapped.
            for (int i = 0; i < count; ++i) {
                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizeBoxDP, sizeBoxDP);
                params.setMargins(5, 5, 5,5);

                final ImageView imageView = new ImageView(getContext());
                imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_request_recorder_play));
                imageView.setBackgroundColor(ColorManager.getInstance().getColor(getContext(), R.color.c_dark));
                imageView.setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x3));
                imageView.setLayoutParams(params);
                final int recordingIndex = i; // Used in the closure
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the icon's position, which showRecordingDialog uses both as a
                        // list index and as the fetch identifier.
                        showRecordingDialog(recordingIndex);
                    }
                });
                imageView.setPadding(padding, padding, padding, padding);
                memoContainer.addView(imageView);
            }
        }
    }

    /**
     * Shows the recording dialog
     * @param recordingIndex index of the recording to play
     */
    private void showRecordingDialog(final int recordingIndex) {
        // Negative indexes and calls made without a view or activity are ignored.
        if (getView() != null && getActivity() != null && recordingIndex >= 0) {
            // Plays at once when the request already holds non-empty audio at this index.
            // Otherwise it fetches the audio, and onPostExecute calls this method again.
            if (mRequest.getRecordings().size() > recordingIndex &&
                    mRequest.getRecordings().get(recordingIndex).getEncodedRecordingString() != null &&
                    mRequest.getRecordings().get(recordingIndex).getEncodedRecordingString().length() != 0){
                if (mRecordingDialog != null) {
                    // Cancels any open dialog before a new one is built, so only one exists at a
                    // time.
                    mRecordingDialog.cancel();
                    mRecordingDialog = null;
                }

                // The dialog has no title and is stretched to fill the screen.
                mRecordingDialog = new Dialog(getActivity(), R.style.PaymentConfirmationDialog);
                mRecordingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mRecordingDialog.setContentView(R.layout.dialog_record_container);
                mRecordingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                mPlaybackView = new RequestRecordingView(getContext());
                // This fragment receives the player's state callbacks, and its deletion hook does
                // nothing.
                mPlaybackView.setPlayerListener(RequestViewFragment.this);
                mPlaybackView.setRecording(mRequest.getRecordings().get(recordingIndex), recordingIndex);
                mPlaybackView.setBackgroundColor(ColorManager.getInstance().getColor(getContext(), R.color.background_dark_content));
                final LinearLayout recordContainer = (LinearLayout) mRecordingDialog.findViewById(R.id.section_dialog_record_container_recorder_view);
                recordContainer.addView(mPlaybackView);

                // Only the positive button is kept. It stops playback and dismisses the dialog.
                mRecordingDialog.findViewById(R.id.btn_dialog_record_container_negative).setVisibility(View.GONE);
                mRecordingDialog.findViewById(R.id.btn_dialog_record_container_positive).setOnClickListener(v -> {
                    // Clean up and close the dialog
                    if (mPlaybackView != null) {
                        mPlaybackView.stopPlaying();
                    }
                    mRecordingDialog.dismiss();
                });

                // Display the dialog
                mRecordingDialog.show();
            } else {
                // Retrieve the audio content for this recording
                if (mVoiceMemoTask != null) {
                    mVoiceMemoTask.cancel(true);
                }

                // The list index is passed as the voice memo index and becomes the recording id in
                // doInBackground.
                mVoiceMemoTask = new AttachmentTask(RECORDING_BY_ID, recordingIndex);
                mVoiceMemoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public boolean hasAudioPermission() {
        // Not using the recorder view
        return false;
    }

    @Override
    public void requestAudioPermission() { }

    @Override
    public boolean canAddNewRecording() {
        // Not using recorder
        return false;
    }

    @Override
    public void onRecorderStartedRecording() { }

    @Override
    public void onRecorderSavedRecording(RequestRecording recording) { }

    @Override
    public void onPlayerDeletedRecording(int recording) { }


    /**
     * Inner class used to invoke webservice for various purposes
     */
    private class AttachmentTask extends AsyncTask<Void, Void, Void> {
        /**
         * Selects which attachment call is made and how onPostExecute applies the result.
         */
        private final RequestAttachmentRequestType mAttachmentRequestType;
        /**
         * Meaningful only for RECORDING_BY_ID. Other task types receive -1.
         */
        private final int mVoiceMemoIndex;
        /**
         * Each task has its own service instance, which holds the response data and error state
         * that onPostExecute reads.
         */
        private final RequestAttachmentWs mWebService = new RequestAttachmentWs();

        AttachmentTask(final RequestAttachmentRequestType attachmentRequestType, final int voiceMemoIndex) {
            mAttachmentRequestType = attachmentRequestType;
            mVoiceMemoIndex = voiceMemoIndex;
        }

        @Override
        protected void onPreExecute() {
            // Every task shows the progress dialog, but onPostExecute hides it only under the
            // rules below.
            if (getActivity() instanceof CommonActivity) {
                ((CommonActivity) getActivity()).showProgressDialog(true);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Only single-memo fetches set a recording id before the call.
                if (mAttachmentRequestType == RECORDING_BY_ID) {
                    // We are fetching a single voice memo item by the recording's id
                    mWebService.setRecordingId(mVoiceMemoIndex);
                }

                // Make the web call
                mWebService.getAttachment(getActivity(), mRequest.getCode(), mAttachmentRequestType);

            } catch (RentCafeResidentException e) {
                // The message is stored, and cancel(true) makes AsyncTask run onCancelled rather
                // than onPostExecute.
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);

            } catch (RentCafeCertificateException e) {
                // A certificate failure is recorded as an error code and also ends in onCancelled.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);

            } catch (Exception e) {
                // Any other failure is logged and ends in onCancelled as well.
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // This task is still marked running during its own onPostExecute, so each load
                // task checks only the other one. If photos finish first while the count is
                // pending, the dialog stays until the count task finishes. A memo fetch always
                // hides it.
                boolean photosLoadComplete = mPhotosTask == null || mPhotosTask.getStatus() == AsyncTask.Status.FINISHED;
                boolean voiceMemoCountComplete = mVoiceMemoCountTask == null || mVoiceMemoCountTask.getStatus() == AsyncTask.Status.FINISHED;
                if (getActivity() instanceof CommonActivity &&
                        ((this == mPhotosTask && voiceMemoCountComplete) || (this == mVoiceMemoCountTask && photosLoadComplete) || (this == mVoiceMemoTask))) {
                    Common.hideProgressDialog(getActivity());
                    // Tell screen reader it is finished loading
                    if (getView() != null) {
                        getView().announceForAccessibility(getString(R.string.loading_finished));
                    }
                }

                // Look for error message in response
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());

                } else if (mWebService.getErrorMessage().length() == 0) {
                    // Add the data to our objects
                    if (mAttachmentRequestType == PHOTOS) {
                        // The photo list is cleared and refilled in place, then the thumbnails are
                        // redrawn.
                        if (mRequest.getPhotos() != null) {
                            mRequest.getPhotos().clear();
                            mRequest.getPhotos().addAll(mWebService.getPhotos());
                            onPhotosUpdated();
                        }

                    } else if (mAttachmentRequestType == RECORDING_COUNT) {
                        // The count is stored so that onResume can redraw it later without a new
                        // request.
                        mRecordingCount = mWebService.getRecordingCount();
                        onRecordingCountUpdated(mRecordingCount);

                    } else if (mAttachmentRequestType == RECORDING_BY_ID && mRequest.getRecordings() != null && !mWebService.getRecordings().isEmpty()) {
                        // The fetched memo is stored at its own index.
                        while (mRequest.getRecordings().size() <= mVoiceMemoIndex)
                            mRequest.getRecordings().add(new RequestRecording());
                        // Empty recordings are added until the index exists, so a fetch for index
                        // 2 into an empty list adds three entries and then replaces the third one.
                        // The service's first recording is used.
                        mRequest.getRecordings().set(mVoiceMemoIndex, mWebService.getRecordings().get(0));
                        // Now that the audio is held at this index, the dialog can play it.
                        showRecordingDialog(mVoiceMemoIndex);
                    }
                }
            } catch (Exception ex) {
                // Any exception while applying the result is logged without crashing the screen.
                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled() {
            // Runs for every cancelled task, whether the cancel came from onStop, a repeat request
            // or a failure in doInBackground.
            Common.hideProgressDialog(getActivity());
        }
    }
}
