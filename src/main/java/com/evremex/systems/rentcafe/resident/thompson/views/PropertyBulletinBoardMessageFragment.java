/*
 * Shows a form for sending a message about a bulletin board post, titled with the post author's
 * first name, and sends it through a background task. onCreate resolves the BulletinBoardMessage
 * from the arguments or the saved state. onCreateView binds its subject and body to two validated
 * fields. The send button copies the edited text back into that shared message before starting
 * BulletinBoardMessageSetTask, which shows a progress dialog, posts mMessage through
 * BulletinBoardMessageSetWs, and then confirms success and goes back, logs out on timeout, or
 * reports an error. onStop cancels any task still in flight.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.BulletinBoardMessage;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormControl;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.BulletinBoardMessageSetWs;

/**
 * Displays a form to send a message about a property bulletin board post
 */

public class PropertyBulletinBoardMessageFragment extends Fragment {
    /**
     * Key for the serialized message in both the fragment arguments and the saved-state bundle,
     * read in onCreate.
     */
    static final String BUNDLE_KEY_BULLETIN_BOARD_MESSAGE = "bundle_key_bulletin_board_message";
    /**
     * The message being composed; never null after onCreate, and changed by the send button before
     * the task reads it on a background thread.
     */
    private BulletinBoardMessage mMessage;
    private FormEditText mSubjectText;
    private FormEditText mMessageText;
    /**
     * Most recent send task; a new click or onStop cancels it.
     */
    private BulletinBoardMessageSetTask mSendMessageTask;

    /**
     * Kept empty because the framework recreates fragments with this constructor; pass data
     * through newInstance instead.
     */
    public PropertyBulletinBoardMessageFragment() { }

    /**
     * Constructs a new instance containing the arguments for the fragment
     *
     * @param message BulletinBoardMessage
     * @return PropertyBulletinBoardMessageFragment instance
     */
    public static PropertyBulletinBoardMessageFragment newInstance(BulletinBoardMessage message) {
        PropertyBulletinBoardMessageFragment fragment = new PropertyBulletinBoardMessageFragment();
        Bundle args = new Bundle();

        // A null message leaves the bundle without the key, so onCreate falls back to a blank
        // BulletinBoardMessage.
        if (message != null) {
            args.putSerializable(BUNDLE_KEY_BULLETIN_BOARD_MESSAGE, message);
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Initial set up
     *
     * @param savedInstanceState Bundle
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onPrepareOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
        // Start from a blank message so a missing or unreadable argument still leaves a usable
        // object.
        mMessage = new BulletinBoardMessage();
        //Get the BulletinBoardMessage from the arguments
        if (getArguments() != null
                && getArguments().containsKey(BUNDLE_KEY_BULLETIN_BOARD_MESSAGE)
                && getArguments().getSerializable(BUNDLE_KEY_BULLETIN_BOARD_MESSAGE) != null) {
            try {
                // A failed cast is caught and logged, and the blank message is kept.
                mMessage = (BulletinBoardMessage) getArguments().getSerializable(BUNDLE_KEY_BULLETIN_BOARD_MESSAGE);
            } catch (Exception e) {
                //Log the error and continue
                Common.logException(e);
            }
        }

        //Get the BulletinBoardMessage from a saved instance state bundle
        if (savedInstanceState != null && savedInstanceState.getSerializable(BUNDLE_KEY_BULLETIN_BOARD_MESSAGE) != null) {
            // Runs after the argument read, so a saved-state copy, when present, replaces the
            // argument's message and keeps any edits made before recreation.
            try {
                mMessage = (BulletinBoardMessage) savedInstanceState.getSerializable(BUNDLE_KEY_BULLETIN_BOARD_MESSAGE);
                //Remove the BulletinBoardMessage bundle
                savedInstanceState.remove(BUNDLE_KEY_BULLETIN_BOARD_MESSAGE);
            } catch (Exception e) {
                //Log the error and continue
                Common.logException(e);
            }
        }

        if (mMessage == null) {
            //Just in case the state is lost, create a blank BulletinBoardMessage to avoid null references
            mMessage = new BulletinBoardMessage();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Update the custom title
        String title = getString(R.string.property_bb_message_title, mMessage.getAuthorFirstName());
        // The host must be an AppCompatActivity with a support action bar, or this cast or the
        // setTitle call throws.
        AppCompatActivity act = (AppCompatActivity)getActivity();
        act.getSupportActionBar().setTitle(title);
        // Inside a CommonActivity the bottom bar and view pager are hidden while this form shows;
        // the registered back listener makes both visible again and returns true.
        if (getActivity() instanceof CommonActivity) {
            final CommonActivity activity = (CommonActivity) getActivity();
            activity.getBottomMenuBar().setVisibility(View.GONE);
            activity.setViewPagerVisibility(View.GONE);
            activity.addOnBackPressedListener(() -> {
                activity.getBottomMenuBar().setVisibility(View.VISIBLE);
                activity.setViewPagerVisibility(View.VISIBLE);
                return true;
            });
        }

        View view = inflater.inflate(R.layout.fragment_property_bulletin_board_message, container, false);
        // The disabled email field shows the stored username, or an empty string if none is saved.
        SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), MODE_PRIVATE);
        String userName = preferences.getString(getString(R.string.pref_key_username), "");

        //Set the email text
        FormEditText emailText = view.findViewById(R.id.txt_fragment_bulletin_board_message_email);
        // Display only: never validated, disabled, and drawn in the lighter color.
        emailText.setValidationMode(FormControl.VALIDATE_NEVER);
        emailText.setEnabled(false);
        emailText.getEditText().setText(userName);
        emailText.getEditText().setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_light_x2));

        //Set the subject text
        mSubjectText = view.findViewById(R.id.txt_fragment_bulletin_board_message_subject);
        mSubjectText.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
        //Add a rule for non-empty
        mSubjectText.addValidationRule(control -> {
            // Earlier errors are cleared first so each run reports only its own result; text of
            // only spaces, such as "   ", trims to length 0 and shows invalid_message, while a
            // valid value resets the error to an empty string.
            mSubjectText.getValidationErrors().clear();
            boolean isValid = mSubjectText.getValue() != null && mSubjectText.getValue().trim().length() > 0;
            mSubjectText.getTextLayout().setError(isValid ? "" : getString(R.string.invalid_message));
            return isValid;
        });
        mSubjectText.addOnValidateListener(control -> {

        });
        mSubjectText.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mSubjectText.getEditText().setRawInputType(InputType.TYPE_CLASS_TEXT);
        // Prefilled from mMessage, so a restored message keeps its edited subject.
        mSubjectText.getEditText().setText(mMessage.getSubject());

        //Set the message
        mMessageText = view.findViewById(R.id.txt_fragment_bulletin_board_message_content);
        mMessageText.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
        //Add a rule for non-empty
        mMessageText.addValidationRule(control -> {
            // Same non-empty rule as the subject, checked only on submit.
            mMessageText.getValidationErrors().clear();
            boolean isValid = mMessageText.getValue() != null && mMessageText.getValue().trim().length() > 0;
            mMessageText.getTextLayout().setError(isValid ? "" : getString(R.string.invalid_message));
            return isValid;
        });
        mMessageText.addOnValidateListener(control -> {

        });
        // NEXT on the subject and DONE here move the keyboard from subject to body and then close
        // it.
        mMessageText.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        mMessageText.getEditText().setRawInputType(InputType.TYPE_CLASS_TEXT);
        mMessageText.getEditText().setText(mMessage.getMessage());

        //Setup the send button
        Button sendButton = view.findViewById(R.id.btn_fragment_bulletin_board_message_send);

        // mutate() gives this button its own drawable state, so the color filter does not tint
        // other views that share the same background.
        Drawable drawable = sendButton.getBackground().mutate();
        drawable.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);

        sendButton.setEnabled(true);
        sendButton.setOnClickListener(v -> {
            //Validate the controls
            boolean isValid = mSubjectText.validate() & mMessageText.validate();
            if (isValid) {
                //Update the BulletinBoardMessage
                mMessage.setSubject(mSubjectText.getValue());
                mMessage.setMessage(mMessageText.getValue());
                //Send the message
                if (mSendMessageTask != null){
                    // Cancelling the earlier send routes it to onCancelled, so only the newest
                    // task reaches onPostExecute.
                    mSendMessageTask.cancel(true);
                }
                mSendMessageTask = new BulletinBoardMessageSetTask();
                // The thread pool executor keeps this send from waiting behind other AsyncTasks on
                // the default serial executor.
                mSendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // The accessibility description is set only when Common.IS_QA is on.
        if (Common.IS_QA) {
            sendButton.setContentDescription(getString(R.string.acc_id_submit));
        }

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
        // The session check and the title run on every resume, so returning to the form applies
        // both again.
        super.onResume();
        //Validate the user session
        Common.checkUserInactivity(getActivity());
        //Update the custom title
        Common.setCustomTitle(getActivity(), getString(R.string.property_bb_message_title, mMessage.getAuthorFirstName()));
    }

    @Override
    public void onStop() {
        //Cancel any running async task
        try{
            // cancel(true) interrupts a running send, and AsyncTask then calls onCancelled instead
            // of onPostExecute, which hides the progress dialog.
            if (mSendMessageTask != null){
                mSendMessageTask.cancel(true);
            }
        } catch (Exception e) {
            //Log and continue
            Common.logException(e);
        }

        super.onStop();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        //Loop through all of the options and set the appropriate visibility
        for (int i = 0; i < menu.size(); i++){
            // Only the item whose id is action_hidden stays visible; every other menu item is
            // hidden while this form shows.
            menu.getItem(i).setVisible(menu.getItem(i).getItemId() == R.id.action_hidden);
        }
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
                // The up arrow goes through the activity's back handling, the same as the system
                // back button.
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Posts mMessage on a background thread, with its own BulletinBoardMessageSetWs so error state
     * from one send is not carried into the next.
     */
    private class BulletinBoardMessageSetTask extends AsyncTask<Void, Void, Void> {
        private final BulletinBoardMessageSetWs mWebService;

        public BulletinBoardMessageSetTask(){
            mWebService = new BulletinBoardMessageSetWs();
        }

        @Override
        protected void onPreExecute() {
            //Display the progress dialog
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Each catch calls cancel(true), so onPostExecute runs only after a call that returned
            // without throwing, and every thrown failure ends in onCancelled.
            try {
                //Post the message
                mWebService.setBulletinBoardMessage(getActivity(), mMessage);
            }
            catch (RentCafeResidentException rentCafeException) {
                //Set the ws's error message
                mWebService.setErrorMessage(rentCafeException.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException certException){
                //Set the certificate error
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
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

                // A timeout that the web service recorded without throwing logs the user out
                // instead of showing a dialog.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                }
                else {
                    // An empty error message means success: the confirmation's dismiss handler
                    // goes back, and checks for null in case the fragment has already left its
                    // activity.
                    if (mWebService.getErrorMessage().length() == 0) {

                        //Alert the user of the success
                        Common.showConfirmationDialog(PropertyBulletinBoardMessageFragment.this.getContext(), new SpannableString(getString(R.string.thank_you)),
                                getString(R.string.property_bb_message_sent), null,
                                true, null,
                                null, getString(R.string.done).toUpperCase(),
                                dialog -> {
                                    if (getActivity() != null) {
                                        getActivity().onBackPressed();
                                    }
                                });

                    } else {
                        // The error dialog is skipped once the fragment is detached.
                        if (!isDetached()) {
                            //Alert the user of any errors
                            Common.createInformationDialog(getActivity(), "", mWebService
                                    .getErrorMessage());
                        }
                    }
                }

            } catch (Exception e) {
                // Any failure while showing the result is logged and reduced to a snackbar, which
                // needs an added fragment that still has a view.
                try {
                    //Log the error and continue
                    Common.logException(e);
                    //Display an error message
                    if (getView() != null &&
                            PropertyBulletinBoardMessageFragment.this.isAdded()) {
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                }
                catch (Exception exception){
                    //Log and continue
                    Common.logException(exception);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Reached on every thrown failure and on cancellation by a new click or onStop; the
            // snackbar appears only while the fragment is added and has a view.
            try {
                //Hide the progress dialog
                Common.hideProgressDialog(getActivity());

                //Display an error message
                if (getView() != null && PropertyBulletinBoardMessageFragment.this.isAdded()){
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
            catch (Exception e) {
                //Log, and continue
                Common.logException(e);
            }
        }
    }
}
