/*
 * Collects a resident's signature for an inspection form, drawn by hand or picked from three
 * script-font renderings of the resident's full name, then uploads it with the form's photos and
 * submits the form. Pressing submit fills a queue of upload tasks: the signature first, then every
 * non-empty encoded photo of every detail. The tasks run one at a time, each starting the next
 * from its post-execute step, and the last one starts the submit task. Each upload writes its
 * returned image id back into the shared form, so the form carries those ids when it is submitted.
 * After a successful submit the locally stored inspection rows are deleted and a confirmation
 * dialog finishes the activity.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.InspectionDetail;
import com.evremex.systems.rentcafe.resident.thompson.classes.InspectionForm;
import com.evremex.systems.rentcafe.resident.thompson.classes.InspectionHeader;
import com.evremex.systems.rentcafe.resident.thompson.classes.Photo;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.controls.SignatureView;
import com.evremex.systems.rentcafe.resident.thompson.data.InspectionDetailTable;
import com.evremex.systems.rentcafe.resident.thompson.data.InspectionHeaderTable;
import com.evremex.systems.rentcafe.resident.thompson.data.InspectionPhotoTable;
import com.evremex.systems.rentcafe.resident.thompson.data.InspectionTable;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.InspectionAttachmentSaveWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.InspectionSubmitWs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class InspectionSignatureFragment extends Fragment implements Common.OnBackClickListener {
    /**
     * The fragment starts in Handwritten mode, and the switch label toggles between the two modes;
     * Generated means one of the script-font name labels is used as the signature.
     */
    private enum SignatureMode {
        Handwritten, Generated
    }

    public static final String FRAGMENT_NAME = "fragment_inspection_signature";
    private static final String BUNDLE_KEY_INSPECTION_FORM = "bundle_key_inspection_form";

    /**
     * Queue of pending uploads in the order they must run. Index 0 is always the task that runs
     * next, and each finished task removes itself. The queue is cleared on every new submit and by
     * any failure, which ends the chain.
     */
    private final ArrayList<SaveAttachmentTask> mAttachmentSaveTasks = new ArrayList<>();
    private long mInProgressInspectionId;
    private BottomMenuBar mBottomMenuBar;
    private View mHandwrittenSection, mScriptSection;
    private SignatureView mSignatureView;
    /**
     * Stays null until a script label is tapped. In Generated mode a null selection makes
     * getSignatureImageString return null, so submit shows the missing-signature dialog instead of
     * uploading.
     */
    private TextView mSubheaderTextView, mSwitchModeTextView, mSelectedScriptLabel;
    private SignatureMode mSignatureMode;
    private InspectionForm mInspectionForm;
    /**
     * Replaced when the last upload finishes and when the user retries after a certificate error;
     * onStop cancels whichever instance is current.
     */
    private SubmitInspectionTask mSubmitTask;

    /**
     * The form travels as a Serializable fragment argument and is read back in onCreate.
     */
    public static InspectionSignatureFragment newInstance(InspectionForm form) {
        InspectionSignatureFragment fragment = new InspectionSignatureFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_INSPECTION_FORM, form);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if(getArguments() != null) {
            try {
                // If the stored argument can't be read or cast, an empty form is used in place of
                // failing.
                mInspectionForm = (InspectionForm) getArguments().getSerializable(BUNDLE_KEY_INSPECTION_FORM);
            } catch(Exception ex) {
                mInspectionForm = new InspectionForm();
            }
        }

        // The mode is not written to the saved state, so a recreated fragment always starts in
        // handwritten mode again.
        mSignatureMode = SignatureMode.Handwritten;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_inspection_sign, container, false);

        mBottomMenuBar = v.findViewById(R.id.bmb_fragment_inspection_sign);
        // The bar's action button is never used here; the bar only serves to show the custom
        // narrative.
        mBottomMenuBar.getActionButton().setVisibility(View.GONE);
        mHandwrittenSection = v.findViewById(R.id.section_fragment_inspection_sign_signature);
        mScriptSection = v.findViewById(R.id.section_fragment_inspection_sign_script);
        mSubheaderTextView = v.findViewById(R.id.lbl_fragment_inspection_sign_subheader);
        mSwitchModeTextView = v.findViewById(R.id.lbl_fragment_inspection_sign_switch);
        mSwitchModeTextView.setOnClickListener(view -> onSwitchSignatureModeButtonClicked());
        mSignatureView = v.findViewById(R.id.signature_fragment_inspection_sign);

        // Width 2 in the separator color is the unselected border; a tapped script label gets
        // width 6 in the secondary color.
        Common.updateDrawableBorderColor(
                mSignatureView,
                2,
                ContextCompat.getColor(getActivity(), R.color.separator)
        );

        // The profile supplies the full name drawn in all three script labels.
        ResidentProfile profile = Common.getResidentProfile(getActivity());
        final TextView scriptLabel1 = v.findViewById(R.id.lbl_fragment_inspection_sign_script_1);
        final TextView scriptLabel2 = v.findViewById(R.id.lbl_fragment_inspection_sign_script_2);
        final TextView scriptLabel3 = v.findViewById(R.id.lbl_fragment_inspection_sign_script_3);

        Common.updateDrawableBorderColor(
                scriptLabel1,
                2,
                ContextCompat.getColor(getActivity(), R.color.separator)
        );

        Common.updateDrawableBorderColor(
                scriptLabel2,
                2,
                ContextCompat.getColor(getActivity(), R.color.separator)
        );

        Common.updateDrawableBorderColor(
                scriptLabel3,
                2,
                ContextCompat.getColor(getActivity(), R.color.separator)
        );

        // If the font asset fails to load, scriptFont stays null, and setTypeface(null) leaves the
        // label in the default typeface.
        Typeface scriptFont = null;
        try {
            scriptFont = Typeface.createFromAsset(getResources().getAssets(), "GreatVibes-Regular.ttf");
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        scriptLabel1.setText(profile.getFullName());
        scriptLabel1.setTypeface(scriptFont);
        // Each tap highlights this label and resets the other two, so at most one label looks
        // selected and mSelectedScriptLabel always points to it. The label's drawn image later
        // becomes the signature.
        scriptLabel1.setOnClickListener(view -> {
            Common.updateDrawableBorderColor(
                    scriptLabel1,
                    6,
                    ContextCompat.getColor(getActivity(), R.color.secondary)
            );

            Common.updateDrawableBorderColor(
                    scriptLabel2,
                    2,
                    ContextCompat.getColor(getActivity(), R.color.separator)
            );

            Common.updateDrawableBorderColor(
                    scriptLabel3,
                    2,
                    ContextCompat.getColor(getActivity(), R.color.separator)
            );

            mSelectedScriptLabel = scriptLabel1;
        });

        // Reset before each load so a failed load does not reuse the previous label's typeface.
        scriptFont = null;
        try {
            scriptFont = Typeface.createFromAsset(getResources().getAssets(), "MarckScript-Regular.ttf");
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        scriptLabel2.setText(profile.getFullName());
        scriptLabel2.setTypeface(scriptFont);
        scriptLabel2.setOnClickListener(view -> {
            Common.updateDrawableBorderColor(
                    scriptLabel1,
                    2,
                    ContextCompat.getColor(getActivity(), R.color.separator)
            );

            Common.updateDrawableBorderColor(
                    scriptLabel2,
                    6,
                    ContextCompat.getColor(getActivity(), R.color.secondary)
            );

            Common.updateDrawableBorderColor(
                    scriptLabel3,
                    2,
                    ContextCompat.getColor(getActivity(), R.color.separator)
            );

            mSelectedScriptLabel = scriptLabel2;
        });

        scriptFont = null;
        try {
            scriptFont = Typeface.createFromAsset(getResources().getAssets(), "Satisfy-Regular.ttf");
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        scriptLabel3.setText(profile.getFullName());
        scriptLabel3.setTypeface(scriptFont);
        scriptLabel3.setOnClickListener(view -> {
            Common.updateDrawableBorderColor(
                    scriptLabel1,
                    2,
                    ContextCompat.getColor(getActivity(), R.color.separator)
            );

            Common.updateDrawableBorderColor(
                    scriptLabel2,
                    2,
                    ContextCompat.getColor(getActivity(), R.color.separator)
            );

            Common.updateDrawableBorderColor(
                    scriptLabel3,
                    6,
                    ContextCompat.getColor(getActivity(), R.color.secondary)
            );

            mSelectedScriptLabel = scriptLabel3;
        });

        Button clearButton = v.findViewById(R.id.btn_fragment_inspection_sign_clear);
        // mutate() gives this button its own drawable state, so the color filter does not tint
        // other views that share the same background drawable.
        clearButton.getBackground().mutate().setColorFilter(
                ContextCompat.getColor(getActivity(), R.color.background_dark_clickable),
                PorterDuff.Mode.SRC_IN
        );

        clearButton.setOnClickListener(view -> onClearButtonClicked());

        Button submitButton = v.findViewById(R.id.btn_fragment_inspection_sign_submit);
        submitButton.getBackground().mutate().setColorFilter(
                ColorManager.getInstance().getColor(getContext(), R.color.secondary),
                PorterDuff.Mode.SRC_IN
        );
        submitButton.setOnClickListener(view -> onSubmitButtonClicked());

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Inspection.name());

        // The views exist by now; both update methods return early while getView() is null.
        updateHeaderView();
        updateSwitchSignatureModeButton();

        // A non-empty custom narrative is shown in the bar's dialog right away; with none, the
        // whole bar is hidden.
        if(mInspectionForm.getCustomNarrative() != null && mInspectionForm.getCustomNarrative().length() > 0) {
            mBottomMenuBar.setNarrativeText(mInspectionForm.getCustomNarrative());
            mBottomMenuBar.showNarrativeDialog();
        } else {
            mBottomMenuBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.hideSoftKeyboard(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.inspection_terms));

        // The cast assumes the host is an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getContext(), R.color.background_dark_content)));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
        }

        Window window = getActivity().getWindow();
        // This flag must be set for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onStop() {
        // A cancelled task runs its onCancelled on the main thread, which reports the general
        // error through onAsyncTaskFailed. Exceptions here are only logged so super.onStop()
        // always runs.
        try {
            if(mSubmitTask != null) {
                mSubmitTask.cancel(true);
            }
            for(SaveAttachmentTask task : mAttachmentSaveTasks) {
                task.cancel(true);
            }
        } catch(Exception ex) {
            Common.logException(ex);
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.close, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean itemShown = false;
        MenuItem item;

        // Only the first close item is shown; every other item, including items added by other
        // menus in the activity, is hidden.
        for(int i = 0; i < menu.size(); i++) {
            item = menu.getItem(i);
            if(item.getItemId() == R.id.action_close && !itemShown) {
                item.setVisible(true);
                itemShown = true;
            } else {
                item.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Close finishes the whole activity instead of only popping this fragment.
        if(item.getItemId() == R.id.action_close) {
            if(getActivity() != null) {
                getActivity().finish();
            }
        } else {
            // Returns false only when neither this fragment nor the superclass handles the item.
            if(!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    // Shared Functions
    private void onAsyncTaskFailed(String errorMessage) {
        // Shared failure path for both task types. It does nothing once the view is gone or the
        // fragment is detached; otherwise it hides the progress dialog and shows the message in a
        // long snackbar.
        try {
            if(getView() == null || !isAdded()) {
                return;
            }

            Common.hideProgressDialog(getActivity());
            // Emptying the queue stops the upload chain; the next submit builds a new queue from
            // scratch.
            mAttachmentSaveTasks.clear();

            Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
        } catch(Exception ex) {
            Common.logException(ex);
        }
    }

    private void updateHeaderView() {
        try {
            if(getView() == null || mSubheaderTextView == null) {
                return;
            }

            // The subheader text follows the current mode and is refreshed on every mode switch.
            mSubheaderTextView.setText(
                    mSignatureMode == SignatureMode.Handwritten ?
                            getString(R.string.inspection_sign_message_handwritten) :
                            getString(R.string.inspection_sign_message_script)
            );
        } catch(Exception ex) {
            Common.logException(ex);
        }
    }

    private void updateSwitchSignatureModeButton() {
        try {
            if(getView() == null || mSwitchModeTextView == null) {
                return;
            }

            // Builds one line of the form "label1 label2". label1 is drawn at the default text
            // size in a light color; label2 is drawn at the same size in the secondary color and
            // underlined, and its text depends on the current mode.
            String label1 = getString(R.string.inspection_sign_switch_1);
            String label2 =
                    mSignatureMode == SignatureMode.Handwritten ?
                            getString(R.string.inspection_sign_switch_2_handwritten) :
                            getString(R.string.inspection_sign_switch_2_script);

            SpannableString span1 = new SpannableString(label1);
            span1.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.txt_size_default)), 0, label1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            span1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.c_light_x3)), 0, label1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            SpannableString span2 = new SpannableString(label2);
            span2.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.txt_size_default)), 0, label2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            span2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.secondary)), 0, label2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            span2.setSpan(new UnderlineSpan(), 0, label2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            // TextUtils.concat keeps the spans of each part, so the two styles stay separate.
            CharSequence txt = TextUtils.concat(span1, " ", span2);
            mSwitchModeTextView.setText(txt);
        } catch(Exception ex) {
            Common.logException(ex);
        }
    }

    /**
     * Returns the signature as a Base64 JPEG string, or null when there is nothing to send:
     * handwritten mode with an empty drawing, generated mode with no label selected, or any
     * failure while capturing or encoding.
     */
    private String getSignatureImageString() {
        Bitmap bitmap = null;

        try {
            if(mSignatureMode == SignatureMode.Handwritten) {
                if(mSignatureView != null && mSignatureView.hasDrawing()) {
                    bitmap = mSignatureView.capture();
                }
            } else if(mSelectedScriptLabel != null) {
                // The drawing cache renders the label as it appears on screen, so the bitmap shows
                // the name in its script font along with the label's background border.
                mSelectedScriptLabel.buildDrawingCache();
                bitmap = mSelectedScriptLabel.getDrawingCache();
            }

            if(bitmap != null) {
                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                // JPEG at quality 80. Base64.DEFAULT wraps the output into lines; the string is
                // passed to the upload as is.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bOut);
                return Base64.encodeToString(bOut.toByteArray(), Base64.DEFAULT);
            }
        } catch(Exception ex) {
            Common.logException(ex);
        } catch(Throwable e) {
            Common.logException(e);
        }

        return null;
    }

    // Inherited Functions
    @Override
    public boolean onBackClicked() {
        // Resets the title and pops this fragment. It returns true so the caller treats the back
        // press as handled even if the pop fails.
        try {
            Common.setCustomTitle(getActivity(), getString(R.string.inspection_terms));
            getFragmentManager().popBackStack();
        } catch(Exception ex) {
            Common.logException(ex);
        }

        return true;
    }

    // Event Handlers
    private void onSwitchSignatureModeButtonClicked() {
        try {
            // Every view the toggle touches must exist; otherwise the click does nothing.
            if(getView() == null || !isAdded() || mHandwrittenSection == null || mScriptSection == null) {
                return;
            }

            // Exactly one section is visible at a time: the drawing pad in handwritten mode, the
            // three script labels in generated mode.
            if(mSignatureMode == SignatureMode.Handwritten) {
                mSignatureMode = SignatureMode.Generated;
                mHandwrittenSection.setVisibility(View.GONE);
                mScriptSection.setVisibility(View.VISIBLE);
            } else {
                mSignatureMode = SignatureMode.Handwritten;
                mHandwrittenSection.setVisibility(View.VISIBLE);
                mScriptSection.setVisibility(View.GONE);
            }

            updateHeaderView();
            updateSwitchSignatureModeButton();
        } catch(Exception ex) {
            Common.logException(ex);
        }
    }

    private void onSubmitButtonClicked() {
        // Starts the upload chain. Nothing is queued when the fragment has no view or is not
        // attached.
        if(getView() == null || !isAdded()) {
            return;
        }

        String imageString = getSignatureImageString();

        // A missing signature only shows an information dialog; no tasks are created.
        if(imageString == null || imageString.length() == 0) {
            Common.createInformationDialog(
                    getActivity(),
                    getString(R.string.inspection_submit_missing_signature_title),
                    getString(R.string.inspection_submit_missing_signature_message));

            return;
        }

        // Clearing the queue and the form's image ids first means a retry after a failure does not
        // keep ids from an earlier, partly finished attempt.
        mAttachmentSaveTasks.clear();
        mInspectionForm.clearImageIds();

        // The signature file is named "inspect_" plus the resident's cross-reference id; photo
        // names also add the photo's index.
        String relativeFileName = String.format(Locale.US, "inspect_%s", Common.getResidentProfile(getActivity()).getPmUserExResXRefId());
        Common.InspectionAttachmentType attachmentType = mInspectionForm.getType() == Common.InspectionType.MoveIn ? Common.InspectionAttachmentType.MoveInSignature : Common.InspectionAttachmentType.MoveOutSignature;
        // The signature is always queued first and uses the form id as its target id, so its
        // returned image id is added to the form itself.
        mAttachmentSaveTasks.add(new SaveAttachmentTask(imageString, relativeFileName, "jpg", attachmentType, mInspectionForm.getFormId()));

        for(InspectionHeader header : mInspectionForm.getHeaders()) {
            for(InspectionDetail detail : header.getDetails()) {
                // Each detail's old image ids are cleared for the same reason as the form's,
                // before its photos are queued.
                detail.clearImageIds();

                for(int i = 0; i < detail.getPhotos().size(); i++) {
                    Photo photo = detail.getPhotos().get(i);
                    imageString = photo.getEncodedPhotoString();

                    if(imageString != null && imageString.length() > 0) {
                        // i is the photo's index within this detail and also counts skipped empty
                        // photos. For example, if a detail's photos are [empty, A, B], A and B are
                        // named "inspect_<id>_1" and "inspect_<id>_2".
                        relativeFileName = String.format(Locale.US,"inspect_%s_%d", Common.getResidentProfile(getActivity()).getPmUserExResXRefId(), i);
                        attachmentType = mInspectionForm.getType() == Common.InspectionType.MoveIn ? Common.InspectionAttachmentType.MoveInImage : Common.InspectionAttachmentType.MoveOutImage;
                        mAttachmentSaveTasks.add(new SaveAttachmentTask(imageString, relativeFileName, "jpg", attachmentType, detail.getDetailId()));
                    }
                }
            }
        }

        // The queue is never empty here because the signature task was always added. Only the
        // first task starts; each later one is started by the task before it.
        mAttachmentSaveTasks.get(0).execute();
    }

    private void onClearButtonClicked() {
        try {
            if(getView() == null || !isAdded()) {
                return;
            }

            mSignatureView.clear();
        } catch(Exception ex) {
            Common.logException(ex);
        }
    }

    // Inner Classes
    private class SaveAttachmentTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task owns its own web service object, which holds the call's error code and
         * returned image id for onPostExecute to read.
         */
        private final InspectionAttachmentSaveWs mWebService = new InspectionAttachmentSaveWs();
        private final String mImageString, mFileName, mFileExtension;
        private final Common.InspectionAttachmentType mAttachmentType;
        private final long mDetailId;

        /**
         * detailId holds the form id for the signature upload and a detail id for photo uploads;
         * onPostExecute uses the attachment type to tell them apart.
         */
        SaveAttachmentTask(final String imageString, final String fileName, final String fileExtension, final Common.InspectionAttachmentType attachmentType, final long detailId) {
            mImageString = imageString;
            mFileName = fileName;
            mFileExtension = fileExtension;
            mAttachmentType = attachmentType;
            mDetailId = detailId;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is shown again for every task. It is hidden only by
            // onAsyncTaskFailed or by the submit task's onPostExecute.
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Runs the upload on the background thread, using the activity as its context.
                mWebService.saveInspectionAttachment(getActivity(), mImageString, mFileName, mFileExtension, mAttachmentType, mDetailId);
            } catch(RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so any
                // failed upload ends the whole chain through onAsyncTaskFailed with the general
                // error message.
                cancel(true);
            } catch(RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch(Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                if(getView() == null) {
                    return;
                }

                // A session timeout logs the resident out, and no further uploads are started.
                if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else {
                    long bitmapId = mWebService.getImageId();

                    // An id of zero or less is not recorded, but the chain still moves on to the
                    // next upload.
                    if(bitmapId > 0) {
                        // Signature ids go to the form. A photo id goes to the first detail whose
                        // id matches, and both loops stop once it is found.
                        if(mAttachmentType == Common.InspectionAttachmentType.MoveInSignature || mAttachmentType == Common.InspectionAttachmentType.MoveOutSignature) {
                            mInspectionForm.addImageId(bitmapId);
                        } else {
                            boolean detailFound = false;

                            for(InspectionHeader header : mInspectionForm.getHeaders()) {
                                for(InspectionDetail detail : header.getDetails()) {
                                    if(detail.getDetailId() == mDetailId) {
                                        detail.addImageId(bitmapId);
                                        detailFound = true;
                                        break;
                                    }
                                }

                                if(detailFound) {
                                    break;
                                }
                            }
                        }
                    }

                    // Removing this task moves the next queued task to index 0.
                    mAttachmentSaveTasks.remove(this);

                    if(mAttachmentSaveTasks.size() == 0) {
                        // Any earlier submit task is cancelled before a new one starts. The submit
                        // task runs on the thread pool, while the uploads use execute(), which
                        // runs them on AsyncTask's serial executor.
                        if(mSubmitTask != null) {
                            mSubmitTask.cancel(true);
                        }
                        mSubmitTask = new SubmitInspectionTask();
                        mSubmitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // Starting each upload from the previous one's post-execute step keeps
                        // them strictly in order, with no overlap.
                        mAttachmentSaveTasks.get(0).execute();
                    }
                }
            } catch(Exception ex) {
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Every cancelled upload, whether from a failure or from onStop, reports the
                // general error; the error stored on the web service object is not shown.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sends the form, which now holds the uploaded image ids. On success it deletes the stored
     * copy and shows the confirmation; on a certificate error it offers a retry.
     */
    private class SubmitInspectionTask extends AsyncTask<Void, Void, Void> {
        private final InspectionSubmitWs mWebService = new InspectionSubmitWs();

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Runs the submit call on the background thread, using the activity as its
                // context.
                mWebService.submitInspection(getActivity(), mInspectionForm);
            } catch(RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch(RentCafeCertificateException ex) {
                // A certificate exception keeps a timed-out code that is already set, so
                // onCancelled still treats the submission as done instead of showing the
                // certificate prompt.
                if(mWebService.getErrorCode() != Common.WebServiceErrorCode.CONNECTION_ERROR_TIMED_OUT) {
                    mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                }
                cancel(true);
            } catch(Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if(getView() == null) {
                    return;
                }

                // The progress dialog from the last upload or from this task is closed here on
                // every completed run.
                Common.hideProgressDialog(getActivity());

                if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if(mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {
                    onInspectionFormSubmitted();
                }
            } catch(Exception ex) {
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // A certificate error shows an alert whose retry action starts a new submit task.
                // The uploads are not repeated, because their ids are already on the form.
                if(mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.hideProgressDialog(getActivity());
                    Common.getInvalidCertificateAlertDialog(
                            getActivity(),
                            () -> {
                                mSubmitTask = new SubmitInspectionTask();
                                mSubmitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                    ).show();
                } else if(mWebService.getErrorCode() == Common.WebServiceErrorCode.CONNECTION_ERROR_TIMED_OUT) {
                    onInspectionFormSubmitted();
                } else {
                    // Any other cancellation shows the general error message.
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        private void onInspectionFormSubmitted() {
            // Deletes the resident's stored inspection data and then shows the thank-you
            // confirmation. Each table is opened and closed around its single delete.
            ResidentProfile profile = Common.getResidentProfile(getActivity());

            // Clean-up the Inspection from the database
            InspectionTable inspectionTable = new InspectionTable(getActivity());
            inspectionTable.open();
            // Stored forms are deleted by the resident's id parsed as a long. A non-numeric id
            // throws here, before anything else is deleted or the dialog is shown.
            inspectionTable.deleteForms(Long.parseLong(profile.getPmUserExResXRefId()));
            inspectionTable.close();

            // Headers, details and photos are deleted only when the form has a positive id.
            // Details are deleted per header and photos per detail, using the ids held in memory.
            if(mInspectionForm != null && mInspectionForm.getFormId() > 0) {
                InspectionHeaderTable inspectionHeaderTable = new InspectionHeaderTable(getActivity());
                inspectionHeaderTable.open();
                inspectionHeaderTable.deleteHeaders(mInspectionForm.getFormId());
                inspectionHeaderTable.close();

                for(InspectionHeader header : mInspectionForm.getHeaders()) {
                    InspectionDetailTable inspectionDetailTable = new InspectionDetailTable(getActivity());
                    inspectionDetailTable.open();
                    inspectionDetailTable.deleteDetails(header.getHeaderId());
                    inspectionDetailTable.close();

                    for(InspectionDetail detail : header.getDetails()) {
                        InspectionPhotoTable inspectionPhotoTable = new InspectionPhotoTable(getActivity());
                        inspectionPhotoTable.open();
                        inspectionPhotoTable.deletePhotos(detail.getDetailId());
                        inspectionPhotoTable.close();
                    }
                }
            }

            // The confirmation's single done button finishes the activity if it is still attached.
            Common.showConfirmationDialog(
                    getContext(),
                    new SpannableString(getString(R.string.inspection_confirm_title)),
                    getString(R.string.thank_you),
                    null,
                    true,
                    null,
                    null,
                    getString(R.string.done).toUpperCase(),
                    view -> {
                        if(getActivity() != null) {
                            getActivity().finish();
                        }
                    }
            );
        }
    }
}
