/*
 * Lets a resident sign a work-order request in one of two ways: by drawing, or by tapping their
 * name shown in one of three script fonts. The chosen signature is turned into Base64 JPEG text
 * and uploaded by a background task. onCreate reads the request from the arguments and starts in
 * handwritten mode, and onCreateView wires up the views. The switch link flips mSignatureMode and
 * which section is visible. Submit encodes the signature and starts SaveSignatureTask, which
 * reports through a progress dialog, a snackbar or a confirmation dialog. Submit and onStop share
 * mSignatureTask and cancel it.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.LayoutInflater;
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
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.Request;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.controls.SignatureView;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.RequestSignatureSaveWs;

import java.io.ByteArrayOutputStream;

/**
 * Collects a resident's signature from a work order and sends it to our web services.
 */
public class RequestSignatureFragment extends Fragment implements Common.OnBackClickListener
{
    /**
     * Chooses what submit captures. Handwritten reads the SignatureView drawing. Generated reads
     * whichever script label the resident last tapped.
     */
    private enum SignatureMode
    {
        Handwritten,
        Generated,
    }

    public static final String FRAGMENT_NAME = "fragment_request_signature";
    /**
     * Bundle key that newInstance writes the request under and onCreate reads it back from.
     */
    private static final String BUNDLE_KEY_REQUEST = "bundle_key_request";

    /**
     * Set to Handwritten in every onCreate and changed only by onSwitchSignatureModeButtonClicked.
     * It is not saved in the instance state, so a re-created fragment starts in handwritten mode
     * again.
     */
    private SignatureMode mSignatureMode;

    private BottomMenuBar mBottomMenuBar;
    private TextView      mSwitchModeTextView;
    private View          mHandwrittenSection;
    private View          mScriptSection;
    private SignatureView mSignatureView;
    /**
     * Stays null until a script label is tapped. Submitting in Generated mode before any tap
     * yields no image, so the missing-signature dialog appears.
     */
    private TextView      mSelectedScriptLabel;

    /**
     * Supplies the code sent with the signature. It stays null if the fragment was created without
     * arguments.
     */
    private Request                           mRequest;
    /**
     * Holds the newest upload only. A new submit or onStop cancels it.
     */
    private SaveSignatureTask                 mSignatureTask;

    /**
     * Stores the request in the arguments bundle rather than a field, so the framework restores it
     * when it re-creates the fragment. Request must be Serializable to pass putSerializable.
     */
    public static RequestSignatureFragment newInstance(Request request)
    {
        final RequestSignatureFragment fragment = new RequestSignatureFragment();

        final Bundle arguments = new Bundle();
        arguments.putSerializable(BUNDLE_KEY_REQUEST, request);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (this.getArguments() != null)
        {
            // A failed read or cast falls back to an empty Request, so mRequest is not left null
            // in that case.
            try
            {
                this.mRequest = (Request) this.getArguments().getSerializable(BUNDLE_KEY_REQUEST);
            }
            catch (Exception e)
            {
                this.mRequest = new Request();
            }

        }

        this.mSignatureMode = SignatureMode.Handwritten;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // Reuses the inspection signing layout. Its bottom menu bar action button is hidden, and
        // the bar itself is hidden later.
        final View mView = inflater.inflate(R.layout.fragment_inspection_sign, container, false);

        this.mBottomMenuBar = mView.findViewById(R.id.bmb_fragment_inspection_sign);
        this.mBottomMenuBar.getActionButton().setVisibility(View.GONE);

        this.mHandwrittenSection = mView.findViewById(R.id.section_fragment_inspection_sign_signature);
        this.mScriptSection = mView.findViewById(R.id.section_fragment_inspection_sign_script);

        TextView tv = mView.findViewById(R.id.lbl_fragment_inspection_sign_subheader);
        tv.setText(this.getString(R.string.wo_sign_title));

        this.mSwitchModeTextView = mView.findViewById(R.id.lbl_fragment_inspection_sign_switch);
        this.mSwitchModeTextView.setOnClickListener(view -> this.onSwitchSignatureModeButtonClicked());

        this.mSignatureView = mView.findViewById(R.id.signature_fragment_inspection_sign);
        // Draws a border of width 2 in the separator colour around the drawing area. The script
        // labels use the same unselected style.
        Common.updateDrawableBorderColor(this.mSignatureView, 2, ContextCompat.getColor(this.getActivity(), R.color.separator));

        // The profile's full name is the text of all three script labels.
        ResidentProfile profile = Common.getResidentProfile(this.getActivity());

        final TextView label1 = mView.findViewById(R.id.lbl_fragment_inspection_sign_script_1);
        final TextView label2 = mView.findViewById(R.id.lbl_fragment_inspection_sign_script_2);
        final TextView label3 = mView.findViewById(R.id.lbl_fragment_inspection_sign_script_3);
        Common.updateDrawableBorderColor(label1, 2, ContextCompat.getColor(this.getActivity(), R.color.separator));
        Common.updateDrawableBorderColor(label2, 2, ContextCompat.getColor(this.getActivity(), R.color.separator));
        Common.updateDrawableBorderColor(label3, 2, ContextCompat.getColor(this.getActivity(), R.color.separator));

        label1.setText(profile.getFullName());
        // Each label renders the same name in a different font loaded from the app's assets. This
        // is what gives the three script choices.
        label1.setTypeface(Typeface.createFromAsset(this.getResources().getAssets(), "GreatVibes-Regular.ttf"));
        // Each tap gives the tapped label a width-6 border in the secondary colour and resets the
        // other two to width 2 in the separator colour, so exactly one label looks selected. The
        // tapped label is stored for getSignatureImageString to capture.
        label1.setOnClickListener((View view) ->
        {
            Common.updateDrawableBorderColor(label1, 6, ContextCompat.getColor(this.getActivity(), R.color.secondary));
            Common.updateDrawableBorderColor(label2, 2, ContextCompat.getColor(this.getActivity(), R.color.separator));
            Common.updateDrawableBorderColor(label3, 2, ContextCompat.getColor(this.getActivity(), R.color.separator));
            this.mSelectedScriptLabel = label1;
        });

        label2.setText(profile.getFullName());
        label2.setTypeface(Typeface.createFromAsset(this.getResources().getAssets(), "MarckScript-Regular.ttf"));
        label2.setOnClickListener((View view) ->
        {
            Common.updateDrawableBorderColor(label1, 2, ContextCompat.getColor(this.getActivity(), R.color.separator));
            Common.updateDrawableBorderColor(label2, 6, ContextCompat.getColor(this.getActivity(), R.color.secondary));
            Common.updateDrawableBorderColor(label3, 2, ContextCompat.getColor(this.getActivity(), R.color.separator));
            this.mSelectedScriptLabel = label2;
        });

        label3.setText(profile.getFullName());
        label3.setTypeface(Typeface.createFromAsset(this.getResources().getAssets(), "Satisfy-Regular.ttf"));
        label3.setOnClickListener((View view) ->
        {
            Common.updateDrawableBorderColor(label1, 2, ContextCompat.getColor(this.getActivity(), R.color.separator));
            Common.updateDrawableBorderColor(label2, 2, ContextCompat.getColor(this.getActivity(), R.color.separator));
            Common.updateDrawableBorderColor(label3, 6, ContextCompat.getColor(this.getActivity(), R.color.secondary));
            this.mSelectedScriptLabel = label3;
        });

        Button button = mView.findViewById(R.id.btn_fragment_inspection_sign_clear);
        // mutate() gives this button its own drawable state, so the tint does not spread to other
        // views that share the same background drawable.
        button.getBackground().mutate().setColorFilter(ContextCompat.getColor(this.getActivity(), R.color.background_dark_clickable), PorterDuff.Mode.SRC_IN);
        button.setOnClickListener(view -> onClearButtonClicked());

        Button submitButton = mView.findViewById(R.id.btn_fragment_inspection_sign_submit);
        submitButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(this.getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        submitButton.setOnClickListener(view -> onSubmitButtonClicked());

        // Shows the agreement text and hides the container holding the bottom menu bar.
        mView.findViewById(R.id.lbl_fragment_inspection_sign_agree).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.container_fragment_inspection_sign_bmb).setVisibility(View.GONE);

        if (Common.IS_QA)
        {
            label1.setContentDescription(this.getString(R.string.acc_id_inspection_signature_1));
            label2.setContentDescription(this.getString(R.string.acc_id_inspection_signature_2));
            label3.setContentDescription(this.getString(R.string.acc_id_inspection_signature_3));
            button.setContentDescription(this.getString(R.string.acc_id_inspection_signature_clear));
            submitButton.setContentDescription(this.getString(R.string.acc_id_inspection_signature_submit));
            this.mSwitchModeTextView.setContentDescription(this.getString(R.string.acc_id_inspection_signature_view_switch));
        }

        return mView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The switch link text is built here, not in onCreateView. updateSwitchSignatureModeButton
        // returns early while getView() is null, and the view only exists once onCreateView has
        // returned.
        Common.hideSoftKeyboard(this.getActivity());
        Common.logAnalyticContentView(this.getActivity(), this.getClass().getSimpleName(),
                Common.AnalyticsContentType.Inspection.name());

        this.updateSwitchSignatureModeButton();

        this.mBottomMenuBar.setVisibility(View.GONE);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Common.hideSoftKeyboard(this.getActivity());
        // Runs on every resume, so the title, the dark action bar and the status bar colour are
        // applied again each time the fragment comes back to the front.
        Common.setCustomTitle(this.getActivity(), this.getString(R.string.inspection_sign_title));

        if (this.getActivity() != null)
        {
            ActionBar ab = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
            if (ab != null)
            {
                ab.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(this.getContext(), R.color.background_dark_content)));
                ab.setDisplayHomeAsUpEnabled(true);
                // Passing null restores the theme's default up indicator.
                ab.setHomeAsUpIndicator(null);
            }

            Window window = this.getActivity().getWindow();
            // setStatusBarColor only takes effect while the window draws the system bar
            // backgrounds, so this flag is set first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(this.getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onStop()
    {
        try
        {
            if(this.mSignatureTask != null)
            {
                // cancel(true) interrupts the upload thread. Completion then goes to onCancelled,
                // whose message onAsyncTaskFailed drops if the view is already gone.
                this.mSignatureTask.cancel(true);
            }
        }
        catch (Exception e)
        {
            Common.logException(e);
        }

        super.onStop();
    }

    /**
     * Shared error path for the upload task. When the view is detached it returns without doing
     * anything. Otherwise it hides the progress dialog and shows the message as a long snackbar.
     */
    private void onAsyncTaskFailed(final String errorMessage)
    {
        try
        {
            if (this.getView() == null || !this.isAdded())
            {
                return;
            }

            Common.hideProgressDialog(this.getActivity());
            Snackbar.make(this.getView(), errorMessage, Snackbar.LENGTH_LONG).show();
        }
        catch (Exception e)
        {
            Common.logException(e);
        }
    }

    private void updateSwitchSignatureModeButton()
    {
        try
        {
            if (this.getView() == null || this.mSwitchModeTextView == null)
            {
                return;
            }

            // The link is a grey lead-in, a space, then an underlined action in the secondary
            // colour at the same default text size. Which action string is used depends on the
            // current mode.
            String s1 = this.getString(R.string.inspection_sign_switch_1);
            String s2 = this.mSignatureMode == SignatureMode.Handwritten ?
                    this.getString(R.string.inspection_sign_switch_2_handwritten) :
                    this.getString(R.string.inspection_sign_switch_2_script);

            SpannableString s1s = new SpannableString(s1);
            s1s.setSpan(new AbsoluteSizeSpan(this.getResources().getDimensionPixelSize(R.dimen.txt_size_default)), 0, s1.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            s1s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.getActivity(), R.color.c_light_x3)), 0, s1.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            SpannableString s2s = new SpannableString(s2);
            s2s.setSpan(new AbsoluteSizeSpan(this.getResources().getDimensionPixelSize(R.dimen.txt_size_default)), 0, s2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            s2s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.getActivity(), R.color.secondary)), 0, s2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            s2s.setSpan(new UnderlineSpan(), 0, s2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            // TextUtils.concat keeps each part's spans, so the two styles survive in the combined
            // text.
            CharSequence ss = TextUtils.concat(s1s, " ", s2s);
            this.mSwitchModeTextView.setText(ss);
        }
        catch (Exception e)
        {
            Common.logException(e);
        }
    }

    /**
     * Returns the Base64 text of a JPEG at quality 50, or null when there is nothing to send. That
     * happens in handwritten mode with no drawing, in generated mode with no label tapped, or when
     * capture or encoding fails. Base64.DEFAULT inserts line breaks into the output.
     */
    private String getSignatureImageString()
    {
        String encodedString = null;

        try
        {
            Bitmap bitmap = null;

            if (this.mSignatureMode == SignatureMode.Handwritten)
            {
                if (this.mSignatureView != null && this.mSignatureView.hasDrawing())
                {
                    bitmap = this.mSignatureView.capture();
                }
            }
            else
            {
                if (this.mSelectedScriptLabel != null)
                {
                    // The label's drawing cache is used as the bitmap of the label exactly as it
                    // is drawn on screen.
                    this.mSelectedScriptLabel.buildDrawingCache();
                    bitmap = this.mSelectedScriptLabel.getDrawingCache();
                }
            }

            if (bitmap != null)
            {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                encodedString = Base64.encodeToString(byteArray, Base64.DEFAULT);
            }
        }
        catch (Exception e)
        {
            Common.logException(e);
        }
        catch (Throwable e)
        {
            Common.logException(e);
        }

        return encodedString;
    }

    /**
     * Back pops the back stack. It always returns true so the activity does not handle back
     * itself.
     */
    @Override
    public boolean onBackClicked()
    {
        try
        {
            this.getFragmentManager().popBackStack();
        }
        catch (Exception e)
        {
            Common.logException(e);
        }

        return true;
    }

    /**
     * Flips the mode and which section is visible, then rebuilds the link text for the new mode.
     * mSelectedScriptLabel is not reset, so switching away and back keeps the earlier script
     * choice.
     */
    private void onSwitchSignatureModeButtonClicked()
    {
        try
        {
            if (this.getView() == null || !this.isAdded() || this.mHandwrittenSection == null || this.mScriptSection == null)
            {
                return;
            }

            if (this.mSignatureMode == SignatureMode.Handwritten)
            {
                this.mSignatureMode = SignatureMode.Generated;
                this.mHandwrittenSection.setVisibility(View.GONE);
                this.mScriptSection.setVisibility(View.VISIBLE);
            }
            else
            {
                this.mSignatureMode = SignatureMode.Handwritten;
                this.mHandwrittenSection.setVisibility(View.VISIBLE);
                this.mScriptSection.setVisibility(View.GONE);
            }

            this.updateSwitchSignatureModeButton();
        }
        catch (Exception e)
        {
            Common.logException(e);
        }
    }

    private void onSubmitButtonClicked()
    {
        if (this.getView() == null || !this.isAdded())
        {
            return;
        }

        // An empty string is treated the same as null, so nothing is uploaded and the resident is
        // asked to sign.
        String signatureImageString = this.getSignatureImageString();

        if (signatureImageString == null || signatureImageString.length() == 0)
        {
            Common.createInformationDialog(this.getActivity(), this.getString(R.string.inspection_submit_missing_signature_title), this.getString(R.string.inspection_submit_missing_signature_message));
            return;
        }

        if (this.mSignatureTask != null)
        {
            // The cancelled task still reaches onCancelled and may show its own error. Replacing
            // the field keeps mSignatureTask pointing at the newest upload, the one onStop
            // cancels.
            this.mSignatureTask.cancel(true);
        }

        this.mSignatureTask = new SaveSignatureTask(signatureImageString);
        // THREAD_POOL_EXECUTOR runs tasks in parallel rather than one after another. An earlier
        // upload that is still unwinding after cancel does not hold this one back.
        this.mSignatureTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onClearButtonClicked()
    {
        if (this.getView() == null || !this.isAdded())
        {
            return;
        }

        try
        {
            // Clears only the drawn signature. A selected script label stays selected.
            this.mSignatureView.clear();
        }
        catch (Exception e)
        {
            Common.logException(e);
        }
    }

    /**
     * onPreExecute shows the progress dialog on the main thread, and doInBackground calls the web
     * service. Then exactly one of onPostExecute or onCancelled reports the outcome. The web
     * service object carries the error code and message from the worker thread to those callbacks.
     */
    private class SaveSignatureTask extends AsyncTask<Void, Void, Void>
    {
        private final RequestSignatureSaveWs mWebService;
        private final String                 mImageString;

        SaveSignatureTask(final String imageString)
        {
            this.mWebService = new RequestSignatureSaveWs();
            this.mImageString = imageString;
        }

        @Override
        protected void onPreExecute()
        {
            Common.showProgressDialog(RequestSignatureFragment.this.getActivity());
        }

        /**
         * Runs off the main thread. Any failure cancels the task, so onPostExecute is skipped and
         * onCancelled shows an error instead. A resident exception also records its message, which
         * onCancelled shows. A certificate exception records an error code, but it does not reach
         * the user directly.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // mRequest.getCode() identifies which request the signature belongs to. A failure
                // here, including one caused by a missing request, lands in one of the catch
                // blocks below.
                this.mWebService.saveSignature(RequestSignatureFragment.this.getActivity(), mRequest.getCode(), this.mImageString);
            }
            catch (RentCafeResidentException e)
            {
                this.mWebService.setErrorMessage(e.getMessage());
                // Cancelling from inside doInBackground routes completion to onCancelled rather
                // than onPostExecute, so onCancelled shows the stored error message.
                this.cancel(true);
            }
            catch (RentCafeCertificateException cex)
            {
                // Only the error code is set here. onCancelled reads just the message, so this
                // case shows the general error.
                this.mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            }
            catch (Exception e)
            {
                Common.logException(e);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Runs only when doInBackground finished without cancelling. The checks run in order:
            // a timeout code logs the resident out, a non-empty error message goes to the
            // snackbar, and anything else counts as success.
            try
            {
                if (RequestSignatureFragment.this.getView() == null)
                {
                    return;
                }

                Common.hideProgressDialog(RequestSignatureFragment.this.getActivity());

                if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                {
                    Common.timeoutLogout(RequestSignatureFragment.this.getActivity());
                }
                else if (this.mWebService.getErrorMessage().length() > 0)
                {
                    RequestSignatureFragment.this.onAsyncTaskFailed(this.mWebService.getErrorMessage());
                }
                else
                {
                    Common.getResidentProfile(RequestSignatureFragment.this.getActivity());

                    // The success dialog's done button notifies the target fragment through
                    // WorkOrderSignatureCallback when one is set and implements it. This fragment
                    // does not pop itself here.
                    Common.showConfirmationDialog(RequestSignatureFragment.this.getContext(), new SpannableString(RequestSignatureFragment.this.getString(R.string.wo_sign_confirm_title)),
                            RequestSignatureFragment.this.getString(R.string.thank_you), null, true, null, null,
                            RequestSignatureFragment.this.getString(R.string.done).toUpperCase(), view ->
                            {
                                if (RequestSignatureFragment.this.getTargetFragment() != null && RequestSignatureFragment.this.getTargetFragment() instanceof Common.WorkOrderSignatureCallback)
                                {
                                    ((Common.WorkOrderSignatureCallback) RequestSignatureFragment.this.getTargetFragment()).onSignatureSubmitted();
                                }
                            });
                }
            }
            catch (Exception e)
            {
                // Any failure while handling the result falls back to the general error message in
                // a snackbar.
                Common.logException(e);
                onAsyncTaskFailed(RequestSignatureFragment.this.getString(R.string.err_msg_general));
            }
        }

        /**
         * This runs both when the task cancels itself on a failure and when onStop or a second
         * submit cancels it. It reports the stored error message if there is one, otherwise the
         * general error, but onAsyncTaskFailed skips that once the view is gone.
         */
        @Override
        protected void onCancelled()
        {
            try
            {
                // A stored message is shown when present. Otherwise, for example after a
                // certificate error, an unexpected exception or a cancel from onStop, the general
                // error string is used.
                final String errorMessage = this.mWebService.getErrorMessage();
                onAsyncTaskFailed(errorMessage != null && errorMessage.length() > 0 ? errorMessage :
                        RequestSignatureFragment.this.getString(R.string.err_msg_general));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
