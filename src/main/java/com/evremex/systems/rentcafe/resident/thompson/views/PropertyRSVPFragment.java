/*
 * Shows one RSVP's event details as read-only fields, lets the resident choose a guest count, and
 * submits the reply through a background web-service task. onCreate reads the RSVP from the
 * arguments and keeps it unchanged in mRSVP. A clone, mEditedRSVP, is the copy the save path
 * writes to. onCreateView fills the form and wires the save button, which cancels any running
 * SaveRSVPTask and starts a new one. onActivityCreated then picks read-only or edit mode from
 * whether a reply exists, the calendar menu item hands the original event to the system calendar
 * editor, and onStop cancels a pending save.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.SpannableString;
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
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RSVP;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormControl;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PropertyRSVPSaveWs;

import java.util.ArrayList;

/**
 * Create it through newInstance so the RSVP arrives in the arguments bundle; without that bundle
 * onCreate falls back to an empty RSVP.
 */
public class PropertyRSVPFragment extends Fragment {
    public static final String FRAGMENT_NAME =  "fragment_property_rsvp";
    private static final String BUNDLE_KEY_RSVP = "bundle_key_rsvp";

    /**
     * Original RSVP as received; it drives the subtitle, the view mode and the calendar intent,
     * and is never changed after onCreate.
     */
    private RSVP mRSVP;
    /**
     * Working copy sent to the web service; switchViewMode replaces it with a fresh clone whose
     * guest count is 1, and the save click sets the count from the dropdown text.
     */
    private RSVP mEditedRSVP;

    private IconActionDropDown mNumOfGuestText;

    private Button mSaveButton;

    /**
     * Latest save request, kept so a second tap or onStop can cancel it.
     */
    private SaveRSVPTask mSaveRSVPTask;

    /**
     * Stores the RSVP as a Serializable argument so it survives fragment recreation; a null rsvp
     * is stored as null and replaced with a new RSVP in onCreate.
     */
    public static PropertyRSVPFragment newInstance(RSVP rsvp) {
        PropertyRSVPFragment fragment = new PropertyRSVPFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_KEY_RSVP, rsvp);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called, which add and
        // tint the calendar and close actions.
        setHasOptionsMenu(true);

        if(getArguments() != null && getArguments().containsKey(BUNDLE_KEY_RSVP)) {
            // Retrieve data from arguments
            mRSVP = (RSVP) getArguments().getSerializable(BUNDLE_KEY_RSVP);
        }

        if(mRSVP == null) {
            mRSVP = new RSVP();
        }

        // Clone so guest-count edits never alter the RSVP held in the arguments.
        mEditedRSVP = mRSVP.clone();

        // With no existing reply the count starts at 1; an existing reply keeps the count it was
        // cloned with.
        if(!mEditedRSVP.hasRSVP()) {
            mEditedRSVP.setNumOfGuest(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_property_rsvp, container, false);

        TextView subTitle = (TextView) view.findViewById(R.id.lbl_fragment_property_rsvp_subtitle);
        // A reply that already exists gets property_rsvp_message; a new reply gets the _edit text.
        subTitle.setText(getString(mRSVP.hasRSVP() ? R.string.property_rsvp_message : R.string.property_rsvp_message_edit));

        FormEditText nameText = (FormEditText) view.findViewById(R.id.fet_fragment_property_rsvp_name);
        nameText.setValidationMode(FormControl.VALIDATE_NEVER);
        nameText.getEditText().setText(mEditedRSVP.getName());
        // Event details are display-only; the guest count is the only value the user can change.
        nameText.getEditText().setEnabled(false);

        FormEditText descriptionText = (FormEditText) view.findViewById(R.id.fet_fragment_property_rsvp_description);
        descriptionText.setValidationMode(FormControl.VALIDATE_NEVER);
        descriptionText.getEditText().setText(mEditedRSVP.getDescription());
        descriptionText.getEditText().setEnabled(false);

        FormEditText locationText = (FormEditText) view.findViewById(R.id.fet_fragment_property_rsvp_location);
        locationText.setValidationMode(FormControl.VALIDATE_NEVER);
        locationText.getEditText().setText(mEditedRSVP.getLocation());
        locationText.getEditText().setEnabled(false);

        // Puts the full weekday name in front of the locale's long date pattern, so the field
        // shows the weekday followed by the long date.
        final String dateFormat = "EEEE " + Formatter.getLocalizedLongDateFormatPattern(getActivity());
        FormEditText startTimeText = (FormEditText) view.findViewById(R.id.fet_fragment_property_rsvp_start_time);
        startTimeText.setValidationMode(FormControl.VALIDATE_NEVER);
        startTimeText.getEditText().setText(Formatter.fromCalendarToString(mEditedRSVP.getStartDate(), dateFormat));
        startTimeText.getEditText().setEnabled(false);

        mNumOfGuestText = (IconActionDropDown) view.findViewById(R.id.dd_fragment_property_rsvp_num_of_guests);
        mNumOfGuestText.setValidationMode(FormControl.VALIDATE_NEVER);
        mNumOfGuestText.addValidationRule(null);
        mNumOfGuestText.setTitle(getActivity().getBaseContext().getString(R.string.property_rsvp_guests));
        mNumOfGuestText.setVisibility(View.VISIBLE);
        mNumOfGuestText.setText(Integer.toString(mEditedRSVP.getNumOfGuest()));
        // Options run from 1 to getMaxGuest inclusive; a max of 3 gives "1","2","3", and a max
        // below 1 leaves the list empty.
        final ArrayList<String> guestNumbers = new ArrayList<>();
        for (int i=1; i <= mEditedRSVP.getMaxGuest(); i++) {
            guestNumbers.add(Integer.toString(i));
        }
        mNumOfGuestText.setOptions(guestNumbers);
        mNumOfGuestText.selectOption(Integer.toString(mEditedRSVP.getNumOfGuest()));
        // Initial state only; switchViewMode sets it again from the chosen mode once the activity
        // exists.
        mNumOfGuestText.setEnabled(!mEditedRSVP.hasRSVP());

        mSaveButton = (Button) view.findViewById(R.id.btn_fragment_smart_home_lock_guest_save);
        // mutate gives this button its own drawable state, so the tint does not spread to other
        // views sharing the same background.
        mSaveButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        if(Common.IS_QA) {
            mSaveButton.setContentDescription(getString(R.string.acc_id_submit));
        }

        mSaveButton.setOnClickListener((View v) -> {
            Common.hideSoftKeyboard(getActivity());

            int numOfGuest;
            try {
                // The dropdown holds text, so a blank or non-numeric value falls back to one guest
                // instead of stopping the save.
                numOfGuest = Integer.parseInt(mNumOfGuestText.getText());
            } catch (Exception e) {
                e.printStackTrace();
                numOfGuest = 1;
            }

            mEditedRSVP.setNumOfGuest(numOfGuest);

            // Save the RSVP
            if(mSaveRSVPTask != null) {
                // Cancelling the earlier task means only the newest request reports back;
                // cancel(true) may also interrupt its thread.
                mSaveRSVPTask.cancel(true);
            }
            mSaveRSVPTask = new SaveRSVPTask();
            // THREAD_POOL_EXECUTOR lets the save run in parallel instead of queuing behind other
            // AsyncTasks on the serial default executor.
            mSaveRSVPTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());

        // Done here rather than in onCreateView because switchViewMode needs the activity's
        // support action bar as well as the created views.
        switchViewMode(mRSVP.hasRSVP() ? Common.ViewMode.READ_ONLY : Common.ViewMode.EDIT);
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.checkUserInactivity(getActivity());

        Common.setCustomTitle(getActivity(), getString(R.string.property_rsvp));

        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeAsUpIndicator(null);
            supportActionBar.setTitle("");
        }

        // The status bar color only takes effect when the window draws system bar backgrounds, so
        // the flag is added before the color is set.
        Window window = getActivity().getWindow();

        // let the window draw the status bar background
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.calendar, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem hiddenAction = menu.findItem(R.id.action_hidden);
        // The hidden action is switched off only when the menu has other items; a menu holding
        // just that item keeps it.
        if(hiddenAction != null && menu.size() > 1) {
            hiddenAction.setVisible(false);
            hiddenAction.setEnabled(false);
        }

        MenuItem closeAction = menu.findItem(R.id.action_close);
        if(closeAction != null) {
            // Content description
            MenuItemCompat.setContentDescription(closeAction, getString(Common.IS_QA ? R.string.acc_id_close : R.string.action_close));
            // Tint the icon color
            Drawable drawable = DrawableCompat.wrap(closeAction.getIcon());
            // The icon is wrapped before setTint so the tint applies through DrawableCompat on
            // every API level, then the wrapped drawable is set back.
            DrawableCompat.setTint(drawable, ColorManager.getInstance().getColor(getActivity(), R.color.c_text_color_base));
            closeAction.setIcon(drawable);
        }

        MenuItem calendarAction = menu.findItem(R.id.action_calendar);
        if(calendarAction != null) {
            // Content description
            MenuItemCompat.setContentDescription(calendarAction, getString(Common.IS_QA ? R.string.acc_id_calendar : R.string.action_calendar));
            // Tint the icon color
            Drawable drawable = DrawableCompat.wrap(calendarAction.getIcon());
            DrawableCompat.setTint(drawable, ColorManager.getInstance().getColor(getActivity(), R.color.c_text_color_base));
            calendarAction.setIcon(drawable);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Prefills the system calendar editor from the original RSVP, not the edited copy; begin
        // and end times go in as epoch milliseconds taken from the start and end Calendars.
        if(item.getItemId() == R.id.action_calendar) {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");

            intent.putExtra(Events.TITLE, mRSVP.getName());
            intent.putExtra(Events.DESCRIPTION, mRSVP.getDescription());
            intent.putExtra(Events.EVENT_LOCATION, mRSVP.getLocation());

            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, mRSVP.getStartDate().getTimeInMillis());
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, mRSVP.getEndDate().getTimeInMillis());

            startActivity(intent);
        }
        else if(!super.onOptionsItemSelected(item)) {
            // Items this fragment does not handle return false so the host can process them.
            return false;
        }
        return true;
    }

    @Override
    public void onStop() {
        // Cancelling here keeps a finishing save from reporting into a stopped fragment; any
        // failure is only logged so super.onStop always runs.
        try {
            if(mSaveRSVPTask != null) {
                mSaveRSVPTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }

    private void switchViewMode(Common.ViewMode viewMode) {
        // Every mode switch drops unsaved edits by recloning the original and resetting the count
        // to 1.
        mEditedRSVP = mRSVP != null ? mRSVP.clone() : new RSVP();
        mEditedRSVP.setNumOfGuest(1);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            if(viewMode == Common.ViewMode.READ_ONLY){
                // 0 restores the theme's default up indicator; edit mode shows a tinted close icon
                // instead.
                actionBar.setHomeAsUpIndicator(0);
            }
            else {
                Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_close_light).mutate();
                DrawableCompat.setTint(drawable, ColorManager.getInstance().getColor(getActivity(), R.color.c_text_color_base));
                actionBar.setHomeAsUpIndicator(drawable);
            }
        }

        // The views exist only after onCreateView; without this guard mSaveButton and
        // mNumOfGuestText could still be null.
        if(getView() != null) {
            getView().requestFocus();

            mSaveButton.setVisibility(viewMode == Common.ViewMode.EDIT ? View.VISIBLE : View.GONE);
            mSaveButton.setEnabled(viewMode == Common.ViewMode.EDIT);

            mNumOfGuestText.setEnabled(viewMode == Common.ViewMode.EDIT);
        }

        // Rebuilding the menu makes onPrepareOptionsMenu run again, reapplying tints and
        // visibility.
        getActivity().invalidateOptionsMenu();
    }

    // region SaveRSVPTask

    private class SaveRSVPTask extends AsyncTask<Void, Void, Void> {
        // Web Service
        private final PropertyRSVPSaveWs mWebService = new PropertyRSVPSaveWs();

        // Set when the request fails and the task cancels itself.
        private boolean mFailed;

        /**
         * Runs on the UI thread before the request, showing the progress dialog and rebuilding the
         * options menu.
         */
        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
            getActivity().invalidateOptionsMenu();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Web service call
            try {
                // On failure the error is recorded on the web service and the task cancels itself.
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so onCancelled
                // passes these failures to the result handling below.
                mWebService.saveRSVP(getActivity(), mEditedRSVP);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                mFailed = true;
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                mFailed = true;
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                mFailed = true;
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onCancelled(Void result) {
            super.onCancelled(result);
            if (!mFailed || mSaveRSVPTask != this || getActivity() == null) {
                return;
            }
            String message = mWebService.getErrorMessage();
            if (message == null || message.length() == 0) {
                mWebService.setErrorMessage(getString(R.string.err_msg_general));
            }
            onPostExecute(result);
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // The fragment may be detached or without views by the time the result arrives, so
                // all UI work is skipped then.
                if (getView() == null || getActivity() == null) {
                    return;
                }

                // Hide progress dialog at the end of the background task
                Common.hideProgressDialog(getActivity());

                // Update ActionBar icons (buttons) on UI thread
                getActivity().invalidateOptionsMenu();

                // A timeout error code logs the user out; an empty error message counts as
                // success; any other message is shown in an information dialog.
                if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PropertyRSVPSaved.name());

                    // The confirmation appears only when hosted in BlankActivity; tapping Done
                    // notifies the target fragment if it implements PropertyRSVPCallback.
                    if(getActivity() instanceof BlankActivity) {
                        Common.showConfirmationDialog(getContext(), new SpannableString(getString(R.string.property_rsvp_saved_title)),
                                getString(R.string.property_rsvp_saved_message), null, true, null, null, getString(R.string.done).toUpperCase(),
                                (View view) -> {
                                    if(getTargetFragment() != null && getTargetFragment() instanceof Common.PropertyRSVPCallback) {
                                        ((Common.PropertyRSVPCallback) getTargetFragment()).onRSVPSaved();
                                    }
                                });
                    }
                } else {
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                }
            } catch (Exception e) {
                // Any failure while showing the result is logged and replaced by the general error
                // message.
                Common.logException(e);
                Common.createInformationDialog(getActivity(), "", getString(R.string.err_msg_general));
            }
        }
    }

    // endregion
}
