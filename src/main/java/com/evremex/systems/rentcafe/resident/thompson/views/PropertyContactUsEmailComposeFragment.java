/*
 * Shows a form for emailing a property contact and sends the email through a background task.
 * onCreate reads the ResidentContact from the arguments, falling back to a blank one. onCreateView
 * builds a read-only sender field plus subject and message fields that are validated while typing,
 * after input and on submit. A valid submit starts ContactUsSendEmailTask, which copies the field
 * text on the UI thread, sends it with the contact through ResidentContactUsEmailSendWs, and
 * reports success, timeout or errors. onStop cancels a task still in flight.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import static android.content.Context.MODE_PRIVATE;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentContact;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormControl;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ResidentContactUsEmailSendWs;

/**
 * Displays a form to send an email to a property contact
 */

public class PropertyContactUsEmailComposeFragment extends Fragment {
    /**
     * Key for the serialized ResidentContact, read only from the fragment arguments in onCreate.
     */
    public static final String BUNDLE_KEY_CONTACT = "bundle_key_contact";
    /**
     * Recipient of the email; never null after onCreate and passed unchanged to the web service.
     */
    private ResidentContact mResidentContact;
    private FormEditText mSubjectText;
    private FormEditText mMessageText;
    /**
     * Most recent send task, cancelled by a new submit and by onStop.
     */
    private ContactUsSendEmailTask mSubmitTask;

    /**
     * Initial set up
     *
     * @param savedInstanceState Bundle
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get the contact information from the arguments
        if (getArguments() != null) {
            // A missing key gives null here, which the blank fallback below covers.
            mResidentContact = (ResidentContact) getArguments().getSerializable(BUNDLE_KEY_CONTACT);
        }
        
        if(mResidentContact == null) {
            mResidentContact = new ResidentContact();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_property_contact_us_compose_email, container, false);
        SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), MODE_PRIVATE);
        String userName = preferences.getString(getString(R.string.pref_key_username), "");

        //Set the "from" form element
        FormEditText fromElement = view.findViewById(R.id.fet_fragment_contact_us_compose_email_from);
        // The sender is the stored username or an empty string; only the inner edit text is
        // disabled.
        fromElement.getEditText().setText(userName);
        fromElement.getEditText().setEnabled(false);

        //Set the "subject" form element
        mSubjectText = view.findViewById(R.id.fet_fragment_contact_us_compose_email_subject);
        mSubjectText.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mSubjectText.getEditText().setRawInputType(InputType.TYPE_CLASS_TEXT);
        // The OR-ed flags check the subject after input, while typing and on submit, so its error
        // appears as soon as the text goes blank.
        mSubjectText.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_DURING_INPUT | FormControl.VALIDATE_ON_SUBMIT);
        mSubjectText.addValidationRule(control -> {
            // Trimmed non-empty check: "  " fails with contact_us_subject_invalid, while "Hi"
            // passes and resets the error to an empty string.
            boolean isValid = mSubjectText != null && mSubjectText.getValue() != null
                    && mSubjectText.getValue().trim().length() > 0;
            mSubjectText.getTextLayout().setError(isValid ? "" : getString(R.string.contact_us_subject_invalid));
            return isValid;
        });

        //Set the "message" form element
        mMessageText = view.findViewById(R.id.fet_fragment_contact_us_compose_email_message);
        mMessageText.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        mMessageText.getEditText().setRawInputType(InputType.TYPE_CLASS_TEXT);
        mMessageText.setSeparatorVisible(false);
        mMessageText.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_DURING_INPUT | FormControl.VALIDATE_ON_SUBMIT);
        mMessageText.addValidationRule(control -> {
            // Same non-empty rule for the body, with its own error string.
            boolean isValid = mMessageText != null && mMessageText.getValue() != null
                    && mMessageText.getValue().trim().length() > 0;
            mMessageText.getTextLayout().setError(isValid ? "" : getString(R.string.contact_us_message_invalid));
            return isValid;
        });

        //Setup the "submit" button
        Button submitButton = view.findViewById(R.id.btn_fragment_bulletin_board_new_post_submit);
        // A mutated drawable again, so tinting this button leaves shared backgrounds untouched.
        Drawable drawable = submitButton.getBackground().mutate();
        drawable.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);

        submitButton.setEnabled(true);
        submitButton.setOnClickListener(v -> {
            //Validate
            boolean isValid = mMessageText.validate() && mSubjectText.validate();
            if (isValid) {
                if (mSubmitTask != null) {
                    // Cancelling the earlier send routes it to onCancelled, so only the newest
                    // task reaches onPostExecute.
                    mSubmitTask.cancel(true);
                }
                //Send the email
                mSubmitTask = new ContactUsSendEmailTask();
                mSubmitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        return view;
    }

    /**
     * Log when the view is opened for analytics
     *
     * @param savedInstanceState Bundle
     */

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());
    }

    @Override
    public void onResume() {
        // The session check and the title run on each resume; this is the only place the title is
        // set.
        super.onResume();
        //Validate the user session
        Common.checkUserInactivity(getActivity());
        //Set the title of the action bar
        Common.setCustomTitle(getActivity(), getString(R.string.menu_contact_us));

    }

    @Override
    public void onStop() {
        //Cancel the running task
        try{
            if (mSubmitTask != null){
                // Cancelling mid-send interrupts the thread, and onCancelled then hides the
                // progress dialog.
                mSubmitTask.cancel(true);
            }
        } catch (Exception e) {
            //Log and continue
            Common.logException(e);
        }

        super.onStop();
    }

    /**
     * Handles passing the action bar's back arrow to the activity's back pressed handler 
     *
     * @param item MenuItem
     * @return If the fragment has finished processing the event
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            //Handle the back button within the action bar
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends the user's "contact us" email information
     */
    private class ContactUsSendEmailTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task owns a fresh web service, so an error message from one attempt is not carried
         * into the next.
         */
        private final ResidentContactUsEmailSendWs mWebService;
        private String mSubject = "";
        private String mMessage = "";

        public ContactUsSendEmailTask(){
            mWebService = new ResidentContactUsEmailSendWs();
        }

        /**
         * Runs on the UI thread before the send: it shows the progress dialog and copies the raw,
         * untrimmed field text, so doInBackground never reads the views.
         */
        @Override
        protected void onPreExecute() {
            //Display the progress dialog
            Common.showProgressDialog(getActivity());
            //Read the subject and message
            mSubject = mSubjectText.getEditText().getText().toString();
            mMessage = mMessageText.getEditText().getText().toString();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Every catch calls cancel(true), so onPostExecute handles only a send that returned
            // normally.
            try {
                //Submit the information form
                mWebService.sendEmailToContact(getActivity(), mResidentContact, mSubject, mMessage);
            }
            catch (RentCafeResidentException rentCafeException) {
                //Set the ws's error message
                mWebService.setErrorMessage(rentCafeException.getMessage());
                // cancel(true) sends the flow to onCancelled, which shows this message
                // instead of the general snackbar.
                cancel(true);
            }
            catch (RentCafeCertificateException certException){
                //Set the certificate error
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                // The certificate error code has no message of its own, so onCancelled shows the
                // general snackbar unless an error message was also stored.
                cancel(true);
            }
            catch (Exception e) {
                //Log any other exceptions
                Common.logException(e);
                //Cancel the task
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            try {
                //Hide the progress dialog
                Common.hideProgressDialog(getActivity());

                // A timeout recorded without throwing logs the user out.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                }
                else {
                    if (mWebService.getErrorMessage().length() == 0) {
                        //Alert the user of the success when hosted in a BlankActivity
                        if (getActivity() instanceof BlankActivity) {
                            SpannableString title = new SpannableString(getString(R.string.contact_us_confirm));
                            Common.showConfirmationDialog(getContext(), title, "", "",
                                    true, null, null, getString(R.string.done).toUpperCase(),
                                    dialog -> {
                                        getActivity().onBackPressed();
                                    });
                        }
                    } else {
                        // The error dialog is shown only while the fragment is attached.
                        if (!isDetached()) {
                            //Alert the user of any errors
                            Common.createInformationDialog(getActivity(), "", mWebService
                                    .getErrorMessage());
                        }
                    }
                }

            } catch (Exception e) {
                // Failures while showing the result are logged and shown as the general snackbar
                // when the view still exists.
                try {
                    //Log the error and continue
                    Common.logException(e);
                    //Display an error message
                    if (getView() != null && isAdded()){
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                } catch (Exception exception) {
                    Common.logException(exception);
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                //Hide the progress dialog
                Common.hideProgressDialog(getActivity());

                //Display an error message
                String errorMessage = mWebService.getErrorMessage();
                // A message stored from RentCafeResidentException gets an information dialog; when
                // no message was stored, as after other exceptions or a cancel from a new submit
                // or onStop, the general snackbar shows instead.
                if (errorMessage != null && errorMessage.length() > 0 && isAdded()) {
                    Common.createInformationDialog(getActivity(), "", errorMessage);
                } else if (getView() != null && isAdded()){
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                //Log and continue
                Common.logException(e);
            }
        }
    }
}
