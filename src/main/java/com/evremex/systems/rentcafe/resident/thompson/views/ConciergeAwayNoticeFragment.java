/*
 * Shows one concierge away notice and lets the resident create or edit it. A background load
 * fetches the notice by the id in the fragment arguments and fills the form, and a background save
 * sends the edited copy. Two AwayNotice objects are shared across the class: the loaded copy, and
 * a clone that every input watcher, date callback, dropdown and switch writes into while in edit
 * mode. switchViewMode rebuilds that clone, toggles every input and then redraws the form from the
 * copy the current mode shows. Lifecycle flags keep a load interrupted by onStop and a save result
 * that arrives while stopped, and onStart replays both.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.AwayNotice;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergeAwayNoticeGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergeAwayNoticeSetWs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ConciergeAwayNoticeFragment extends Fragment implements Common.OnBackClickListener, DatePickerFragment.DatePickerCaller {

    /**
     * Names the back stack entry that is popped inclusively when a new notice is abandoned, so the
     * caller must add this fragment to the back stack under this same name for those pops to
     * remove it.
     */
    public final static String FRAGMENT_NAME = "concierge_away_notice";
    private final static String BUNDLE_KEY_AWAY_NOTICE_ID = "away_notice_id";

    /**
     * Zero means a new notice. The value is sent to the load service and also picks the screen
     * title, the created-or-edited analytics event, and whether a successful save notifies the
     * target fragment or reloads this screen.
     */
    private int mAwayNoticeId = 0;

    /**
     * Starts as READ_ONLY, so onCreateView builds every input disabled. The first successful load
     * then switches to EDIT when the returned notice has id 0, or stays READ_ONLY otherwise.
     */
    private Common.ViewMode mViewMode = Common.ViewMode.READ_ONLY;
    /**
     * mAwayNotice is the copy from the last successful load. mEditedAwayNotice is the working copy
     * that edits write into, re-cloned from mAwayNotice on every mode switch. onBackClicked
     * compares the two with equals to decide whether to ask before discarding.
     */
    private AwayNotice mAwayNotice, mEditedAwayNotice;
    /**
     * Collects each service switch drawn by onAwayNoticeUpdated, so switchViewMode can update
     * their clickable state and alpha without rebuilding the rows.
     */
    private final ArrayList<SwitchCompat> mServiceSwitches = new ArrayList<>();

    /**
     * Both task references are kept so that starting a new load or save first cancels the one
     * already held.
     */
    private AwayNoticeGetTask mAwayNoticeGetTask;
    private AwayNoticeSetTask mAwayNoticeSetTask;

    /**
     * mDidEditAwayNotice becomes true after an existing notice is saved, and back then reports the
     * finished edit to the target fragment. mHasCompletedAwayNoticeTask stays false until a load
     * succeeds, and onPrepareOptionsMenu hides both edit and save while it is false.
     */
    private boolean mDidEditAwayNotice = false, mHasCompletedAwayNoticeTask = false;

    /**
     * mIsFillingPhone is true while onAwayNoticeUpdated sets the picker's number. mReloadOnStart is
     * set when onStop interrupts a running load, so onStart loads the notice again. mIsStopped is
     * true between onStop and onStart.
     */
    private boolean mIsFillingPhone = false, mReloadOnStart = false, mIsStopped = false;

    /**
     * A save that ended while the screen was stopped; onStart shows its outcome.
     */
    private AwayNoticeSetTask mFinishedSetTask;

    /**
     * Implemented by the target fragment. onAwayNoticeCreated fires after a new notice saves
     * successfully. onAwayNoticeEditCompleted fires when back is pressed in read-only mode after
     * at least one successful edit save.
     */
    interface ConciergeAwayNoticeEditCallback {
        void onAwayNoticeCreated();
        void onAwayNoticeEditCompleted();
    }

    /**
     * Stores the id in the arguments so it survives recreation of the fragment. Passing 0 opens
     * the form for a new notice.
     */
    public static ConciergeAwayNoticeFragment newInstance(int awayNoticeId) {
        ConciergeAwayNoticeFragment fragment = new ConciergeAwayNoticeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_KEY_AWAY_NOTICE_ID, awayNoticeId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so any input must
     * arrive through the arguments set by newInstance.
     */
    public ConciergeAwayNoticeFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag the edit and save menu items are never inflated or prepared for this
        // fragment.
        setHasOptionsMenu(true);

        // When there are no arguments, or no id key, mAwayNoticeId stays 0 and the screen behaves
        // as a new notice.
        if (getArguments() != null) {
            if (getArguments().containsKey(BUNDLE_KEY_AWAY_NOTICE_ID)) {
                mAwayNoticeId = getArguments().getInt(BUNDLE_KEY_AWAY_NOTICE_ID);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_concierge_away_notice, container, false);

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.refresh_fragment_concierge_away_notice);
        // Pull-to-refresh cancels any load still held before starting a fresh one, so the newest
        // request is the one whose result fills the form.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (null != mAwayNoticeGetTask) {
                mAwayNoticeGetTask.cancel(true);
            }

            mAwayNoticeGetTask = new AwayNoticeGetTask();
            mAwayNoticeGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        // Clickable is set from the mode at creation time, and the click handler checks the mode
        // again, because switchViewMode changes clickability later without rebuilding the view.
        view.findViewById(R.id.btn_fragment_concierge_away_notice_start_date).setClickable(mViewMode == Common.ViewMode.EDIT);
        if (Common.IS_QA) {
            view.findViewById(R.id.btn_fragment_concierge_away_notice_start_date).setContentDescription(getString(R.string.acc_id_concierge_notice_start_date));
        }
        view.findViewById(R.id.btn_fragment_concierge_away_notice_start_date).setOnClickListener(btnView -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == Common.ViewMode.EDIT) {
                // The picker opens on the working copy's current start date. setTargetFragment
                // routes the chosen or cleared date back to onDateSelected or onDateCleared,
                // tagged with the START context.
                DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(
                        DatePickerFragment.DatePickerCallerContext.AWAY_NOTICE_START_DATE,
                        mEditedAwayNotice.getStartDate(),
                        null,
                        getString(R.string.start_date),
                        false,
                        false,
                        false,
                        false);

                datePickerFragment.setCancelable(true);
                datePickerFragment.setTargetFragment(ConciergeAwayNoticeFragment.this, 0);
                datePickerFragment.show(getFragmentManager(), "date_picker");
            }
        });

        if (Common.IS_QA) {
            view.findViewById(R.id.btn_fragment_concierge_away_notice_end_date).setContentDescription(getString(R.string.acc_id_concierge_notice_end_date));
        }
        view.findViewById(R.id.btn_fragment_concierge_away_notice_end_date).setClickable(mViewMode == Common.ViewMode.EDIT);
        view.findViewById(R.id.btn_fragment_concierge_away_notice_end_date).setOnClickListener(btnView -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == Common.ViewMode.EDIT) {
                // Mirrors the start-date picker with the END context, so onDateSelected knows to
                // change the end date and adjust the start date to keep the range in order.
                DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(
                        DatePickerFragment.DatePickerCallerContext.AWAY_NOTICE_END_DATE,
                        mEditedAwayNotice.getEndDate(),
                        null,
                        getString(R.string.end_date),
                        false,
                        false,
                        false,
                        false);

                datePickerFragment.setCancelable(true);
                datePickerFragment.setTargetFragment(ConciergeAwayNoticeFragment.this, 0);
                datePickerFragment.show(getFragmentManager(), "date_picker");
            }
        });

        final TextInputLayout emailInputLayout = view.findViewById(R.id.input_fragment_concierge_away_notice_email);
        view.findViewById(R.id.txt_fragment_concierge_away_notice_email).setEnabled(mViewMode == Common.ViewMode.EDIT);
        if (Common.IS_QA) {
            view.findViewById(R.id.txt_fragment_concierge_away_notice_email).setContentDescription(getString(R.string.acc_id_concierge_notice_email));
        }
        ((TextInputEditText)view.findViewById(R.id.txt_fragment_concierge_away_notice_email)).addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The mode check matters because onAwayNoticeUpdated calls setText in read-only
                // mode too. Without it, redrawing the loaded copy would write into the working
                // copy. In edit mode the redraw writes back the same value it read.
                if (mViewMode == Common.ViewMode.EDIT) {
                    mEditedAwayNotice.setEmail(s.toString());

                    // An empty email is allowed, and only non-empty invalid text shows the error
                    // while typing. For example, "a@" shows the invalid-email error, and deleting
                    // it to "" clears the error.
                    if (mEditedAwayNotice.getEmail().length() > 0 && (!Formatter.isValidEmail(mEditedAwayNotice.getEmail()))) {
                        emailInputLayout.setErrorEnabled(true);
                        emailInputLayout.setError(getString(R.string.invalid_email));
                    } else {
                        emailInputLayout.setError(null);
                        emailInputLayout.setErrorEnabled(false);
                    }
                }
            }
        });

        // The resident profile flag picks which of the two phone sections is shown. Both stay in
        // the layout, which is why switchViewMode enables or disables both phone fields.
        boolean showCPP = Common.getResidentProfile(getActivity()).showPhoneCountryPicker();

        view.findViewById(R.id.section_fragment_Concierge_away_notice_phone_old).setVisibility(showCPP ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.section_fragment_Concierge_away_notice_phone_new).setVisibility(showCPP ? View.VISIBLE : View.GONE);

        EditText phoneNumber;
        if (showCPP) {
            View concierge_away_notice_phone_number = view.findViewById(R.id.section_fragment_Concierge_away_notice_phone_new);
            TextInputLayout input_fragment_edit_concierge_phone_number = concierge_away_notice_phone_number.findViewById(R.id.input_fragment_concierge_away_notice_phone);
            phoneNumber = concierge_away_notice_phone_number.findViewById(R.id.txt_fragment_concierge_away_notice_phone_number_new);

            final CountryCodePicker phoneCountry;
            phoneCountry = view.findViewById(R.id.ccp_fragment_concierge_away_notice_phone);
            // The same detection preference is applied again on each redraw in
            // onAwayNoticeUpdated, where the picker is also made clickable only in edit mode.
            phoneCountry.setCountryAutoDetectionPref(CountryCodePicker.AutoDetectionPref.LOCALE_NETWORK_SIM);
            phoneCountry.setAutoDetectedCountry(false);
            input_fragment_edit_concierge_phone_number.setHint(getString(R.string.concierge_pref_sms_phone_number));
            // Registering the field ties it to the picker, so getFullNumberWithPlus below combines
            // the selected country code with the typed carrier number.
            phoneCountry.registerCarrierNumberEditText(phoneNumber);

            phoneNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // No view-mode check here, unlike the other watchers. The picker's full number
                    // with its plus sign and country code is copied into the working copy on every
                    // change, except while onAwayNoticeUpdated fills the field.
                    if (!mIsFillingPhone) {
                        mEditedAwayNotice.setPhone(phoneCountry.getFullNumberWithPlus());
                    }
                }
            });
        } else {
            phoneNumber = view.findViewById(R.id.txt_fragment_concierge_away_notice_phone_number);
            phoneNumber.setEnabled(mViewMode == Common.ViewMode.EDIT);
            phoneNumber.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    if (mViewMode == Common.ViewMode.EDIT) {
                        // Every non-digit is stripped before storing. For example, "(555)
                        // 123-4567" is stored as "5551234567". The formatting watcher added next
                        // only changes what is displayed, and its rewrite fires this watcher again
                        // with the same digits.
                        String phoneNo = s.toString().replaceAll("\\D+", "");
                        mEditedAwayNotice.setPhone(phoneNo);
                    }
                }
            });
            phoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        }

        if (Common.IS_QA) {
            phoneNumber.setContentDescription(getString(R.string.acc_id_concierge_notice_phone));
        }

        // Address lines, city, zip and notes follow one pattern: enabled only in edit mode, and
        // each watcher copies the text unchanged into the matching field of the working copy, only
        // while in edit mode.
        view.findViewById(R.id.txt_fragment_concierge_away_notice_address_1).setEnabled(mViewMode == Common.ViewMode.EDIT);
        if (Common.IS_QA) {
            view.findViewById(R.id.txt_fragment_concierge_away_notice_address_1).setContentDescription(getString(R.string.acc_id_concierge_notice_addr_1));
        }
        ((TextInputEditText)view.findViewById(R.id.txt_fragment_concierge_away_notice_address_1)).addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (mViewMode == Common.ViewMode.EDIT) {

                    mEditedAwayNotice.setAddress1(s.toString());

                }
            }
        });

        view.findViewById(R.id.txt_fragment_concierge_away_notice_address_2).setEnabled(mViewMode == Common.ViewMode.EDIT);
        if (Common.IS_QA) {
            view.findViewById(R.id.txt_fragment_concierge_away_notice_address_2).setContentDescription(getString(R.string.acc_id_concierge_notice_addr_2));
        }
        ((TextInputEditText)view.findViewById(R.id.txt_fragment_concierge_away_notice_address_2)).addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (mViewMode == Common.ViewMode.EDIT) {

                    mEditedAwayNotice.setAddress2(s.toString());

                }
            }
        });

        view.findViewById(R.id.txt_fragment_concierge_away_notice_address_3).setEnabled(mViewMode == Common.ViewMode.EDIT);
        if (Common.IS_QA) {
            view.findViewById(R.id.txt_fragment_concierge_away_notice_address_3).setContentDescription(getString(R.string.acc_id_concierge_notice_addr_3));
        }
        ((TextInputEditText)view.findViewById(R.id.txt_fragment_concierge_away_notice_address_3)).addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (mViewMode == Common.ViewMode.EDIT) {

                    mEditedAwayNotice.setAddress3(s.toString());

                }
            }
        });

        view.findViewById(R.id.txt_fragment_concierge_away_notice_city).setEnabled(mViewMode == Common.ViewMode.EDIT);
        if (Common.IS_QA) {
            view.findViewById(R.id.txt_fragment_concierge_away_notice_city).setContentDescription(getString(R.string.acc_id_concierge_notice_city));
        }
        ((TextInputEditText)view.findViewById(R.id.txt_fragment_concierge_away_notice_city)).addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (mViewMode == Common.ViewMode.EDIT) {

                    mEditedAwayNotice.setCity(s.toString());
                }
            }
        });

        view.findViewById(R.id.txt_fragment_concierge_away_notice_zip_postal_code).setEnabled(mViewMode == Common.ViewMode.EDIT);
        if (Common.IS_QA) {
            view.findViewById(R.id.txt_fragment_concierge_away_notice_zip_postal_code).setContentDescription(getString(R.string.acc_id_concierge_notice_zip));
        }
        ((TextInputEditText)view.findViewById(R.id.txt_fragment_concierge_away_notice_zip_postal_code)).addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (mViewMode == Common.ViewMode.EDIT) {

                    mEditedAwayNotice.setZipCode(s.toString());

                }
            }
        });

        // Notes is the one free-text field that saveAwayNoticeEdit requires. When it is empty, the
        // save is blocked and the hint of this layout turns to the warning color.
        view.findViewById(R.id.txt_fragment_concierge_away_notice_notes).setEnabled(mViewMode == Common.ViewMode.EDIT);
        if (Common.IS_QA) {
            view.findViewById(R.id.txt_fragment_concierge_away_notice_notes).setContentDescription(getString(R.string.acc_id_concierge_notice_notes));
        }
        ((TextInputEditText)view.findViewById(R.id.txt_fragment_concierge_away_notice_notes)).addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (mViewMode == Common.ViewMode.EDIT) {

                    mEditedAwayNotice.setNotes(s.toString());

                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Records a content view for analytics each time the activity is created with this
        // fragment attached.
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());

        // When the fragment instance still holds a working copy with a nonzero id, such as when
        // the view is rebuilt after returning from the back stack, the form is redrawn from
        // memory. A new notice (id 0) or no copy at all triggers a network load instead.
        if (mEditedAwayNotice != null && mEditedAwayNotice.getAwayNoticeId() != 0) {
            onAwayNoticeUpdated();
        } else {
            if (null != mAwayNoticeGetTask) {
                mAwayNoticeGetTask.cancel(true);
            }

            mAwayNoticeGetTask = new AwayNoticeGetTask();
            mAwayNoticeGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, before the title and status bar are set.
        Common.checkUserInactivity(getActivity());

        // The title follows the id from the arguments, not the loaded notice. For example,
        // newInstance(0) always shows the new-notice title.
        Common.setCustomTitle(getActivity(), mAwayNoticeId == 0 ? getString(R.string.concierge_away_notice_new) : getString(R.string.concierge_away_notice));

        Window window = this.getActivity().getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onStart() {
        super.onStart();
        mIsStopped = false;

        // A load already restarted by onActivityCreated is not started twice.
        if (mReloadOnStart) {
            mReloadOnStart = false;
            if (mAwayNoticeGetTask == null || mAwayNoticeGetTask.isCancelled()) {
                mAwayNoticeGetTask = new AwayNoticeGetTask();
                mAwayNoticeGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        // Replays a save outcome that arrived while the screen was stopped. mIsStopped is already
        // false here, so the onPostExecute call goes past its deferral check. The field is cleared
        // first so a later onStart cannot replay the same result twice.
        if (mFinishedSetTask != null) {
            AwayNoticeSetTask setTask = mFinishedSetTask;
            mFinishedSetTask = null;
            setTask.onPostExecute(null);
        }
    }

    @Override
    public void onStop() {
        // Cancels a running load when the fragment stops; onCancelled shows no error for a load
        // stopped here, and onStart loads the notice again. A running save is left to finish, and
        // onStart shows its outcome.
        mIsStopped = true;
        try {
            if (null != mAwayNoticeGetTask) {
                // Only a load that is still running and not already cancelled is marked as
                // host-stopped and queued for reload. cancel is still called in every case, which
                // does nothing to a task that has already finished.
                if (mAwayNoticeGetTask.getStatus() != AsyncTask.Status.FINISHED && !mAwayNoticeGetTask.isCancelled()) {
                    mAwayNoticeGetTask.mStoppedByHost = true;
                    mReloadOnStart = true;
                }
                mAwayNoticeGetTask.cancel(true);
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_concierge_away_notice, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Defaults to true, so both edit and save stay hidden until a load has completed. For
        // example, during the first load neither item shows; after a successful load in read-only
        // mode with no pull-refresh running, only edit shows.
        boolean isPullRefreshing = true;

        if (mHasCompletedAwayNoticeTask && getView() != null) {
            isPullRefreshing = ((SwipeRefreshLayout)getView().findViewById(R.id.refresh_fragment_concierge_away_notice)).isRefreshing();
        }

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.action_edit) {
                item.setVisible((mViewMode == Common.ViewMode.READ_ONLY && !isPullRefreshing));
                // Menu items with a custom action view do not reach onOptionsItemSelected when
                // tapped, so the same actions are wired directly on the action views here.
                if (item.getActionView() != null) {
                    item.getActionView().setOnClickListener(v -> switchViewMode(Common.ViewMode.EDIT));
                }
            } else if (item.getItemId() == R.id.action_save) {
                item.setVisible((mViewMode == Common.ViewMode.EDIT && !isPullRefreshing));
                if (item.getActionView() != null) {
                    item.getActionView().setOnClickListener(v -> saveAwayNoticeEdit());
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit and save are consumed here. Any other item is handed to the superclass, and false
        // is returned only when the superclass does not consume it either.
        if (item.getItemId() == R.id.action_edit) {
            switchViewMode(Common.ViewMode.EDIT);
        } else if (item.getItemId() == R.id.action_save) {
            saveAwayNoticeEdit();
        } else if (!super.onOptionsItemSelected(item)) {
            return false;
        }

        return true;
    }

    /**
     * Checks email, end date, start date and notes in turn. Each check paints its field in the
     * warning or the normal color, so a field that has been corrected loses its earlier warning.
     * Any failure shows one snackbar and sends nothing; otherwise a fresh save task is started.
     */
    private void saveAwayNoticeEdit() {
        Common.hideSoftKeyboard(getActivity());

        boolean hasErrors = false;

        if (getView() != null) {
            TextInputLayout emailInputLayout = getView().findViewById(R.id.input_fragment_concierge_away_notice_email);
            // This is the same rule as the live email watcher: an empty email passes, and only
            // non-empty text must be valid.
            if (!mEditedAwayNotice.getEmail().isEmpty() && (!Formatter.isValidEmail(mEditedAwayNotice.getEmail()))) {
                hasErrors = true;

                emailInputLayout.setErrorEnabled(true);
                emailInputLayout.setError(getString(R.string.invalid_email));
            } else {
                emailInputLayout.setError(null);
                emailInputLayout.setErrorEnabled(false);
            }

            if (null == mEditedAwayNotice.getEndDate()) {
                hasErrors = true;
                ((TextView) getView().findViewById(R.id.title_fragment_concierge_away_notice_end_date)).setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.warning));

            } else{
                ((TextView) getView().findViewById(R.id.title_fragment_concierge_away_notice_end_date)).setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x1));

            }

            if (null == mEditedAwayNotice.getStartDate()) {
                hasErrors = true;

                ((TextView) getView().findViewById(R.id.title_fragment_concierge_away_notice_start_date)).setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.warning));

            } else{
                ((TextView) getView().findViewById(R.id.title_fragment_concierge_away_notice_start_date)).setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x1));

            }

            if (mEditedAwayNotice.getNotes() == null || mEditedAwayNotice.getNotes().isEmpty()) {
                hasErrors = true;

                FormEditText.setHintColor((TextInputLayout) getView().findViewById(R.id.layout_fragment_concierge_away_notice_notes),
                        ColorManager.getInstance().getColor(getActivity(),R.color.warning));

            } else {
                FormEditText.setHintColor((TextInputLayout) getView().findViewById(R.id.layout_fragment_concierge_away_notice_notes),
                        ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x1));
            }
        }

        if (hasErrors) {
            if (getView() != null) {
                Snackbar.make(getView(), getString(R.string.review_information), Snackbar.LENGTH_LONG).show();
            }
        } else {
            // A save still held is cancelled before the new one starts, so only one save task is
            // tracked at a time.
            if (null != mAwayNoticeSetTask) {
                mAwayNoticeSetTask.cancel(true);
            }

            mAwayNoticeSetTask = new AwayNoticeSetTask();
            mAwayNoticeSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Asks before dropping edits. On OK, a notice whose loaded copy has id 0 is closed by popping
     * this fragment off the back stack. An existing notice returns to read-only, which re-clones
     * the working copy from the loaded one and so discards the edits.
     */
    private void confirmCancelEdit() {
        Common.hideSoftKeyboard(getActivity());

        Common.createWarningDialog(
                getActivity(),
                "",
                getString(R.string.discard_your_changes),
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                (dialog, which) -> {
                    if (mAwayNotice.getAwayNoticeId() == 0) {
                        getFragmentManager().popBackStack(FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else {
                        switchViewMode(Common.ViewMode.READ_ONLY);
                    }
                },
                (dialog, which) -> dialog.dismiss()
        );
    }

    /**
     * Rebuilds the working copy from the loaded copy on every call, so entering edit mode starts
     * from the saved values and leaving it discards changes. The redraw at the end must come after
     * the new mode is set, so the fields show the right copy and the watchers apply the new mode.
     */
    private void switchViewMode(Common.ViewMode viewMode) {
        mViewMode = viewMode;

        mEditedAwayNotice = mAwayNotice != null ? mAwayNotice.clone() : new AwayNotice();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {

            actionBar.setHomeAsUpIndicator(mViewMode == Common.ViewMode.READ_ONLY ? 0 : R.drawable.ic_action_close_light);

            if (mViewMode == Common.ViewMode.READ_ONLY) {
                actionBar.setHomeAsUpIndicator(0);
            } else {
                // mutate gives this drawable its own state, so the tint does not change other
                // places that use the same drawable resource.
                Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_close_light).mutate();
                DrawableCompat.setTint(upArrow, ColorManager.getInstance().getColor(getActivity(), R.color.c_text_color_base));
                actionBar.setHomeAsUpIndicator(upArrow);
            }

            Common.setCustomTitle(getActivity(), mAwayNoticeId == 0 ? getString(R.string.concierge_away_notice_new) : getString(R.string.concierge_away_notice));
        }

        // Applies the new mode to each recorded switch whose parent is a ViewManager. The redraw
        // below then builds fresh rows with the same clickable and alpha settings.
        for (SwitchCompat options : mServiceSwitches) {
            if (options.getParent() != null && options.getParent() instanceof ViewManager) {
                options.setClickable(mViewMode == Common.ViewMode.EDIT);
                options.setAlpha(mViewMode == Common.ViewMode.EDIT ? 1.0f : 0.4f);
            }
        }

        // The root view takes focus and each field then clears its own, so no field keeps the
        // cursor or keyboard focus across the mode change.
        if (getView() != null) {
            getView().requestFocus();

            (getView().findViewById(R.id.refresh_fragment_concierge_away_notice)).setEnabled((mViewMode == Common.ViewMode.READ_ONLY));

            ((TextView) getView().findViewById(R.id.btn_fragment_concierge_away_notice_start_date)).setTextColor(mViewMode == Common.ViewMode.EDIT ? ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x3) : ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x1));
            ((TextView) getView().findViewById(R.id.btn_fragment_concierge_away_notice_end_date)).setTextColor(mViewMode == Common.ViewMode.EDIT ? ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x3) : ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x1));

            getView().findViewById(R.id.btn_fragment_concierge_away_notice_start_date).setClickable(mViewMode == Common.ViewMode.EDIT);
            getView().findViewById(R.id.btn_fragment_concierge_away_notice_end_date).setClickable(mViewMode == Common.ViewMode.EDIT);

            getView().findViewById(R.id.txt_fragment_concierge_away_notice_email).setEnabled(mViewMode == Common.ViewMode.EDIT);
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_email).clearFocus();

            getView().findViewById(R.id.txt_fragment_concierge_away_notice_phone_number).setEnabled(mViewMode == Common.ViewMode.EDIT);
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_phone_number_new).setEnabled(mViewMode == Common.ViewMode.EDIT);
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_phone_number).clearFocus();

            getView().findViewById(R.id.txt_fragment_concierge_away_notice_address_1).setEnabled(mViewMode == Common.ViewMode.EDIT);
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_address_1).clearFocus();

            getView().findViewById(R.id.txt_fragment_concierge_away_notice_address_2).setEnabled(mViewMode == Common.ViewMode.EDIT);
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_address_2).clearFocus();

            getView().findViewById(R.id.txt_fragment_concierge_away_notice_address_3).setEnabled(mViewMode == Common.ViewMode.EDIT);
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_address_3).clearFocus();

            getView().findViewById(R.id.txt_fragment_concierge_away_notice_city).setEnabled(mViewMode == Common.ViewMode.EDIT);
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_city).clearFocus();

            getView().findViewById(R.id.dd_fragment_concierge_away_notice_state).setClickable(mViewMode == Common.ViewMode.EDIT);
            getView().findViewById(R.id.dd_fragment_concierge_away_notice_state).setEnabled(mViewMode == Common.ViewMode.EDIT);

            getView().findViewById(R.id.txt_fragment_concierge_away_notice_zip_postal_code).setEnabled(mViewMode == Common.ViewMode.EDIT);
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_zip_postal_code).clearFocus();

            getView().findViewById(R.id.dd_fragment_concierge_away_notice_country).setClickable(mViewMode == Common.ViewMode.EDIT);
            getView().findViewById(R.id.dd_fragment_concierge_away_notice_country).setEnabled(mViewMode == Common.ViewMode.EDIT);

            getView().findViewById(R.id.txt_fragment_concierge_away_notice_notes).setEnabled(mViewMode == Common.ViewMode.EDIT);
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_notes).clearFocus();
        }

        // Re-runs onPrepareOptionsMenu so the edit and save items match the new mode.
        getActivity().invalidateOptionsMenu();

        onAwayNoticeUpdated();
    }

    /**
     * Draws the loaded copy in read-only mode and the working copy in edit mode, and does nothing
     * when that copy is null. Each setText fires the field watchers. Those watchers ignore
     * read-only mode, and in edit mode they write back the value just read.
     */
    private void onAwayNoticeUpdated() {
        if ((mViewMode == Common.ViewMode.READ_ONLY && mAwayNotice != null) ||
                (mViewMode == Common.ViewMode.EDIT && mEditedAwayNotice != null)) {

            @SuppressWarnings("ConstantConditions")
            AwayNotice awayNotice = (mViewMode == Common.ViewMode.READ_ONLY) ? mAwayNotice : mEditedAwayNotice;

            String datePattern = Formatter.getLocalizedLongDateFormatPattern(getActivity());

            if (getView() != null) {

                ((TextView) getView().findViewById(R.id.btn_fragment_concierge_away_notice_start_date)).setText(Formatter.fromCalendarToString(awayNotice.getStartDate(), datePattern));
                ((TextView) getView().findViewById(R.id.btn_fragment_concierge_away_notice_end_date)).setText(Formatter.fromCalendarToString(awayNotice.getEndDate(), datePattern));

                ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_away_notice_email)).setText(awayNotice.getEmail());

                ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_away_notice_address_1)).setText(awayNotice.getAddress1());
                ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_away_notice_address_2)).setText(awayNotice.getAddress2());
                ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_away_notice_address_3)).setText(awayNotice.getAddress3());
                ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_away_notice_city)).setText(awayNotice.getCity());
                ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_away_notice_zip_postal_code)).setText(awayNotice.getZipCode());
                ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_away_notice_notes)).setText(awayNotice.getNotes());

                // Uses the same profile flag as onCreateView, so the phone number is written to
                // whichever phone section is visible. The plain field shows the stored digits
                // after stripping non-digits and reformatting them.
                if (Common.getResidentProfile(getActivity()).showPhoneCountryPicker()) {
                    CountryCodePicker phoneCountry_active = getView().findViewById(R.id.ccp_fragment_concierge_away_notice_phone);
                    phoneCountry_active.setCcpClickable(mViewMode == Common.ViewMode.EDIT);
                    phoneCountry_active.setCountryAutoDetectionPref(CountryCodePicker.AutoDetectionPref.LOCALE_NETWORK_SIM);
                    phoneCountry_active.setAutoDetectedCountry(false);
                    // The picker's watcher has no mode check, so this flag stops filling the field
                    // from writing the picker's rebuilt number into the working copy. finally
                    // resets the flag even if setFullNumber throws.
                    mIsFillingPhone = true;
                    try {
                        phoneCountry_active.setFullNumber(awayNotice.getPhone());
                    } finally {
                        mIsFillingPhone = false;
                    }
                } else {
                    ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_away_notice_phone_number)).setText(PhoneNumberUtils.formatNumber(awayNotice.getPhone().replaceAll("\\D+", "")));
                }

                // The state dropdown lists state ids, and the selection is the index of the
                // notice's state name in that list, falling back to the first option. For example,
                // with states [A, B] and name B the index is 1; a name not in the list gives -1,
                // which becomes 0.
                final List<String> states = new ArrayList<>();

                for (AwayNotice.AwayNoticeState dropDownState : awayNotice.getStates()) {
                    states.add(dropDownState.getStateId());
                }

                Integer stateIndexSelection = states.indexOf(awayNotice.getStateName());
                if (stateIndexSelection < 0 || stateIndexSelection >= states.size()) {
                    stateIndexSelection = 0;
                }

                IconActionDropDown dd_fragment_concierge_away_notice_state = getView().findViewById(R.id.dd_fragment_concierge_away_notice_state);
                dd_fragment_concierge_away_notice_state.setTitle(getString(R.string.concierge_away_notice_state));
                dd_fragment_concierge_away_notice_state.setOptions(states);
                dd_fragment_concierge_away_notice_state.selectOption(stateIndexSelection);
                dd_fragment_concierge_away_notice_state.setText(dd_fragment_concierge_away_notice_state.getSelectedOption());
                // Maps the chosen index back into the working copy's own state list, and ignores
                // any index outside it, so the working copy only ever receives a state object
                // taken from that list.
                dd_fragment_concierge_away_notice_state.setOnOptionSelectedListener((view, option, selectedIndex) -> {
                    Common.hideSoftKeyboard(getActivity());

                    List<String> statesIds = new ArrayList<>();

                    for (AwayNotice.AwayNoticeState dropDownState : mEditedAwayNotice.getStates()) {
                        statesIds.add(dropDownState.getStateId());
                    }

                    if (statesIds.size() > selectedIndex && selectedIndex >= 0) {
                        mEditedAwayNotice.setState(mEditedAwayNotice.getStates().get(selectedIndex));
                    }
                });

                // A blank entry with id -1 is placed first, so dropdown index i corresponds to
                // getCountries index i-1. For example, countries X (id 7) and Y (id 9) give
                // options [" ", X, Y]; a country id of 9 selects index 2, and an unknown id
                // selects the blank entry.
                final List<String> countries = new ArrayList<>();
                final List<Integer> countryIds = new ArrayList<>();

                countries.add(" ");
                countryIds.add(-1);

                for (AwayNotice.AwayNoticeCountry country : awayNotice.getCountries()) {
                    countries.add(country.getCode());
                    countryIds.add(country.getCountryId());
                }

                Integer countryIndexSelection = countryIds.indexOf(awayNotice.getCountryId());
                if (countryIndexSelection < 0 || countryIndexSelection >= countries.size()) {
                    countryIndexSelection = 0;
                }

                IconActionDropDown dd_fragment_concierge_away_notice_country = getView().findViewById(R.id.dd_fragment_concierge_away_notice_country);
                dd_fragment_concierge_away_notice_country.setTitle(getString(R.string.concierge_away_notice_country));
                dd_fragment_concierge_away_notice_country.setOptions(countries);
                dd_fragment_concierge_away_notice_country.selectOption(countryIndexSelection);
                dd_fragment_concierge_away_notice_country.setText(dd_fragment_concierge_away_notice_country.getSelectedOption());
                dd_fragment_concierge_away_notice_country.setOnOptionSelectedListener((view, option, selectedIndex) -> {
                    Common.hideSoftKeyboard(getActivity());
                    try {
                        // Choosing the blank first entry gives an index of -1 and is ignored, so
                        // the working copy keeps its country. Any failure in this handler is
                        // logged, not thrown.
                        if (mEditedAwayNotice != null && countries.size() > (selectedIndex - 1) && (selectedIndex - 1) >= 0) {

                            final AwayNotice.AwayNoticeCountry currentCountry = mEditedAwayNotice.getCountry();
                            // The new country is taken from the copy that was drawn, captured when
                            // this listener was created, and its index matches the dropdown offset
                            // by one.
                            final AwayNotice.AwayNoticeCountry newCountry = awayNotice.getCountries().get(selectedIndex - 1);

                            // The state is reset only when both codes are present and differ
                            // ignoring case. For example, switching from "AA" to "aa" keeps the
                            // state, while switching from "AA" to "BB" clears it and shows the
                            // first state option.
                            if (currentCountry != null && currentCountry.getCode() != null && currentCountry.getCode().length() > 0
                                    && newCountry != null && newCountry.getCode() != null
                                    && !currentCountry.getCode().equalsIgnoreCase(newCountry.getCode())) {
                                mEditedAwayNotice.setState(null);
                                dd_fragment_concierge_away_notice_state.selectOption(0);
                                dd_fragment_concierge_away_notice_state.setText(dd_fragment_concierge_away_notice_state.getSelectedOption());
                            }

                            mEditedAwayNotice.setCountry(newCountry);

                            // After the country changes, the state dropdown is re-pointed at the
                            // working copy's current state name.
                            updateStateList();
                        }
                    } catch (Exception ex) {
                        Common.logException(ex);
                    }
                });

                View services = getView().findViewById(R.id.section_fragment_concierge_away_notice_services);
                // The whole services section is hidden when the notice lists no services.
                services.setVisibility(awayNotice.getServices().size() > 0 ? View.VISIBLE : View.GONE);
                LinearLayout services_container = getView().findViewById(R.id.container_fragment_concierge_away_notice_services);
                // Old rows are removed before the loop, so a repeated redraw does not stack
                // duplicate service rows.
                services_container.removeAllViews();

                for (final AwayNotice.AwayNoticeService service : awayNotice.getServices()) {
                    final View notice_service_item = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_concierge_away_notice_service, services_container, false);
                    ((TextView) notice_service_item.findViewById(R.id.lbl_list_item_concierge_away_notice_service)).setText(service.getServiceName());

                    ((TextView) notice_service_item.findViewById(R.id.lbl_list_item_concierge_away_notice_service)).setTextColor(mViewMode == Common.ViewMode.EDIT
                            ? ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x3) : ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x1));

                    final SwitchCompat notice_service_switch = notice_service_item.findViewById(R.id.switch_list_item_concierge_away_notice_service);
                    // The checked state is set before the listener is attached, so drawing the
                    // initial value does not fire the listener.
                    notice_service_switch.setChecked(service.isSelected());
                    notice_service_switch.setClickable(mViewMode == Common.ViewMode.EDIT);
                    notice_service_switch.setAlpha(mViewMode == Common.ViewMode.EDIT ? 1.0f : 0.4f);

                    notice_service_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        Common.hideSoftKeyboard(getActivity());
                        // Matches the working copy's service by id and stops at the first match,
                        // because the captured service may belong to the loaded copy that the save
                        // does not send as edited values.
                        if (mViewMode == Common.ViewMode.EDIT) {
                            for (AwayNotice.AwayNoticeService editedAwayNoticeService : mEditedAwayNotice.getServices()) {
                                if (editedAwayNoticeService.getServiceId() == service.getServiceId()) {
                                    editedAwayNoticeService.setIsSelected(isChecked);
                                    break;
                                }
                            }
                        }
                    });

                    notice_service_switch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getActivity()));
                    notice_service_switch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getActivity()));

                    mServiceSwitches.add(notice_service_switch);

                    services_container.addView(notice_service_item);
                }
            }


        }
    }

    /**
     * Builds the working copy's list of state ids and selects its current state name in the state
     * dropdown. It does nothing when the view or the working copy is missing.
     */
    private void updateStateList() {
        if (getView() != null && mEditedAwayNotice != null) {

            final List<String> statesItems = new ArrayList<>();

            for (AwayNotice.AwayNoticeState state : mEditedAwayNotice.getStates()) {
                statesItems.add(state.getStateId());
            }

            ArrayAdapter<String> stateAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, statesItems.toArray(new String[0]));
            stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            ((IconActionDropDown) getView().findViewById(R.id.dd_fragment_concierge_away_notice_state)).selectOption(mEditedAwayNotice.getStateName());
        }
    }

    /* Date Picker Caller */

    @Override
    public void onDateSelected(DatePickerFragment.DatePickerCallerContext context, Calendar date, boolean isTimeSet) {
        // Both dates have their time removed, and a past date is clamped to today. For example,
        // picking day 8 when today is day 10 stores day 10.
        String datePattern = Formatter.getLocalizedLongDateFormatPattern(getActivity());
        Calendar today = Calendar.getInstance();
        today = Formatter.removeTimeInDate(today);

        Calendar selectedDate = Formatter.removeTimeInDate(date);
        selectedDate = selectedDate.getTimeInMillis() < today.getTimeInMillis() ? today : selectedDate;

        switch (context) {
            case AWAY_NOTICE_START_DATE:
                mEditedAwayNotice.setStartDate(selectedDate);

                if (mEditedAwayNotice.getEndDate() != null) {
                    // Keeps the range in order by moving the end date forward. For example, with
                    // the end on day 12, choosing a start of day 15 moves the end to day 15.
                    if (mEditedAwayNotice.getEndDate().getTimeInMillis() < mEditedAwayNotice.getStartDate().getTimeInMillis()) { // set end date
                        mEditedAwayNotice.setEndDate(mEditedAwayNotice.getStartDate());
                    }
                }

                if (getView() != null) {
                    ((TextView) getView().findViewById(R.id.btn_fragment_concierge_away_notice_start_date)).setText(Formatter.fromCalendarToString(mEditedAwayNotice.getStartDate(), datePattern));
                    ((TextView) getView().findViewById(R.id.btn_fragment_concierge_away_notice_end_date)).setText(Formatter.fromCalendarToString(mEditedAwayNotice.getEndDate(), datePattern));
                }
                break;

            case AWAY_NOTICE_END_DATE:
                mEditedAwayNotice.setEndDate(selectedDate);

                if (mEditedAwayNotice.getStartDate() != null) {
                    // Mirrors the start case in the other direction. For example, with the start
                    // on day 15, choosing an end of day 12 moves the start back to day 12. Both
                    // labels are redrawn below because either date may have changed.
                    if (mEditedAwayNotice.getStartDate().getTimeInMillis() > mEditedAwayNotice.getEndDate().getTimeInMillis()) { // set start date
                        mEditedAwayNotice.setStartDate(mEditedAwayNotice.getEndDate());
                    }
                }

                if (getView() != null) {
                    ((TextView) getView().findViewById(R.id.btn_fragment_concierge_away_notice_start_date)).setText(Formatter.fromCalendarToString(mEditedAwayNotice.getStartDate(), datePattern));
                    ((TextView) getView().findViewById(R.id.btn_fragment_concierge_away_notice_end_date)).setText(Formatter.fromCalendarToString(mEditedAwayNotice.getEndDate(), datePattern));
                }
                break;
        }
    }

    @Override
    public void onDateCleared(DatePickerFragment.DatePickerCallerContext context) {
        // Clearing sets the chosen date to null and redraws only that label. saveAwayNoticeEdit
        // then flags the missing date in the warning color and blocks the save.
        String datePattern = Formatter.getLocalizedLongDateFormatPattern(getActivity());

        switch (context) {
            case AWAY_NOTICE_START_DATE:
                mEditedAwayNotice.setStartDate(null);
                if (getView() != null) {
                    ((TextView) getView().findViewById(R.id.btn_fragment_concierge_away_notice_start_date)).setText(Formatter.fromCalendarToString(mEditedAwayNotice.getStartDate(), datePattern));
                }
                break;
            case AWAY_NOTICE_END_DATE:
                mEditedAwayNotice.setEndDate(null);
                if (getView() != null) {
                    ((TextView) getView().findViewById(R.id.btn_fragment_concierge_away_notice_end_date)).setText(Formatter.fromCalendarToString(mEditedAwayNotice.getEndDate(), datePattern));
                }
                break;
        }
    }

    /* Common.OnBackClickListener Override */

    @Override
    public boolean onBackClicked() {
        // Returning true tells the host the back press was handled. Order matters here: changed
        // edits ask for confirmation first; an unchanged new notice closes; an unchanged edit of
        // an existing notice returns to read-only; read-only after a saved edit notifies the
        // target; anything else falls through to the host.
        boolean willHandleBackClick = true;

        if (mViewMode == Common.ViewMode.EDIT && mEditedAwayNotice != null && mAwayNotice != null && !mEditedAwayNotice.equals(mAwayNotice)) {
            confirmCancelEdit();
        } else if (mViewMode == Common.ViewMode.EDIT && mAwayNotice != null && mAwayNotice.getAwayNoticeId() == 0) {
            getFragmentManager().popBackStack(FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (mViewMode == Common.ViewMode.EDIT) {
            switchViewMode(Common.ViewMode.READ_ONLY);
        } else if (mDidEditAwayNotice && getTargetFragment() != null && getTargetFragment() instanceof ConciergeAwayNoticeEditCallback) {
            ((ConciergeAwayNoticeEditCallback) getTargetFragment()).onAwayNoticeEditCompleted();
        } else {
            willHandleBackClick = false;
        }

        return willHandleBackClick;
    }

    /* Inner Classes */

    private class AwayNoticeGetTask extends AsyncTask<Void, Void, Void> {

        /**
         * The service object carries both the fetched notice and any error code or message from
         * doInBackground to the main-thread callbacks.
         */
        private final ConciergeAwayNoticeGetWs mWebService = new ConciergeAwayNoticeGetWs();
        /**
         * Set only by onStop, so onCancelled stays silent for a load that the lifecycle stopped
         * rather than one that failed.
         */
        private boolean mStoppedByHost = false;

        @Override
        protected void onPreExecute() {
            // Clearing the flag hides edit and save while the load runs. The form is swapped for
            // the progress bar only when no pull-refresh spinner is showing; during a pull-refresh
            // the form stays visible.
            mHasCompletedAwayNoticeTask = false;

            if (getView() != null && !((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_away_notice)).isRefreshing()) {
                getView().findViewById(R.id.section_fragment_concierge_away_notice_main).setVisibility(View.GONE);
                getView().findViewById(R.id.progressbar_fragment_concierge_away_notice).setVisibility(View.VISIBLE);
            }

            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                // Every failure records its detail on the service and calls cancel(true), so
                // AsyncTask runs onCancelled instead of onPostExecute.
                mWebService.setAwayNoticeId(mAwayNoticeId);

                mWebService.getAwayNotice(getActivity());

            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);

            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);

            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // If the view or activity is already gone, the result is dropped without touching
                // any UI.
                if (getView() == null || getActivity() == null) {
                    return;
                }

                mHasCompletedAwayNoticeTask = true;

                ((SwipeRefreshLayout)getView().findViewById(R.id.refresh_fragment_concierge_away_notice)).setRefreshing(false);
                getView().findViewById(R.id.progressbar_fragment_concierge_away_notice).setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_concierge_authorized_away_notice_error).setVisibility(View.GONE);

                getActivity().invalidateOptionsMenu();

                // A timeout logs the resident out, and an empty error message counts as success. A
                // null notice is replaced by an empty one. switchViewMode then opens edit mode for
                // id 0, or read-only for any other id.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    getView().findViewById(R.id.section_fragment_concierge_away_notice_main).setVisibility(View.VISIBLE);

                    mAwayNotice = mWebService.getAwayNotice();

                    if (mAwayNotice == null) {
                        mAwayNotice = new AwayNotice();
                    }

                    mEditedAwayNotice = mAwayNotice.clone();

                    getActivity().invalidateOptionsMenu();

                    switchViewMode(mAwayNotice.getAwayNoticeId() == 0 ? Common.ViewMode.EDIT : Common.ViewMode.READ_ONLY);
                } else {
                    // A non-empty error message with no timeout is shown through
                    // onAsyncTaskFailed, as a label or as a snackbar.
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Shows nothing when the host stopped the load or the fragment is detached. A
                // certificate error offers a dialog whose action retries the load; any other
                // cancellation shows the general error.
                if (isAdded() && !mStoppedByHost) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mAwayNoticeGetTask = new AwayNoticeGetTask();
                            mAwayNoticeGetTask.executeOnExecutor((AsyncTask.THREAD_POOL_EXECUTOR));
                        }).show();
                    } else {
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * Resets the completed flag, so edit and save stay hidden. When the form is still hidden,
         * as on a failed first load, the message goes in the error label; when the form is
         * visible, as on a failed refresh, a snackbar shows it and the form stays.
         */
        private void onAsyncTaskFailed(String errorMsg) {
            try {
                mHasCompletedAwayNoticeTask = false;

                if (getView() != null) {
                    ((SwipeRefreshLayout)getView().findViewById(R.id.refresh_fragment_concierge_away_notice)).setRefreshing(false);
                    getView().findViewById(R.id.progressbar_fragment_concierge_away_notice).setVisibility(View.GONE);

                    if (getView().findViewById(R.id.section_fragment_concierge_away_notice_main).getVisibility() == View.GONE) {
                        TextView errorTextView = getView().findViewById(R.id.lbl_fragment_concierge_authorized_away_notice_error);
                        errorTextView.setVisibility(View.VISIBLE);
                        errorTextView.setText(errorMsg);
                    } else {
                        Snackbar.make(getView(), errorMsg, Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    private class AwayNoticeSetTask extends AsyncTask<Void, Void, Void> {

        private final ConciergeAwayNoticeSetWs mWebService = new ConciergeAwayNoticeSetWs();
        /**
         * The dialog is built from the activity when the task is constructed, so a save task can
         * only be created while the fragment is attached.
         */
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            // Stops any pull-refresh spinner and shows a dialog that cannot be cancelled, which
            // blocks input until the save ends.
            try {
                if (getView() != null) {
                    ((SwipeRefreshLayout)getView().findViewById(R.id.refresh_fragment_concierge_away_notice)).setRefreshing(false);
                }

                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                // Sends the working copy together with the loaded copy's service list.
                mWebService.setAwayNotice(getActivity(), mEditedAwayNotice, mAwayNotice.getServices());

            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);

            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);

            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // While stopped, this task is stored for onStart, which calls this method again.
                // On that second pass the dialog has already been dismissed, so only the outcome
                // handling below runs.
                if (mIsStopped) {
                    mFinishedSetTask = this;
                    return;
                }

                // A timeout logs out. An empty message, or one containing the "NoticeId:" marker,
                // counts as success. Any other message is shown as is in a snackbar.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if ((mWebService.getErrorMessage().length() == 0)
                        || ((mWebService.getErrorMessage().contains("NoticeId:")))) {

                    Common.logAnalyticCustom(getActivity(), mAwayNoticeId == 0 ? Common.AnalyticsEvent.ConciergeAwayNoticeCreated.name() : Common.AnalyticsEvent.ConciergeAwayNoticeEdited.name());

                    // A new notice only notifies the target fragment. An existing notice shows a
                    // confirmation, marks the edit as done for onBackClicked, returns to
                    // read-only, and reloads from the server so the loaded copy matches what was
                    // saved.
                    if (mAwayNoticeId == 0) {
                        if (getTargetFragment() != null && getTargetFragment() instanceof ConciergeAwayNoticeEditCallback) {
                            ((ConciergeAwayNoticeEditCallback) getTargetFragment()).onAwayNoticeCreated();
                        }
                    } else {
                        if (getView() != null) {
                            Snackbar.make(getView(), getString(R.string.concierge_away_notice_updated), Snackbar.LENGTH_LONG).show();
                        }

                        mDidEditAwayNotice = true;

                        getActivity().invalidateOptionsMenu();

                        switchViewMode(Common.ViewMode.READ_ONLY);

                        if (null != mAwayNoticeGetTask) {
                            mAwayNoticeGetTask.cancel(true);
                        }

                        mAwayNoticeGetTask = new AwayNoticeGetTask();
                        mAwayNoticeGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    // Shown only when the view still exists; the message is displayed exactly as
                    // the service returned it.
                    if (getView() != null)
                        Snackbar.make(getView(), mWebService.getErrorMessage(), Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Common.logException(ex);

                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Dismisses the dialog first. It runs even while stopped, since the mIsStopped
            // deferral exists only in onPostExecute. A certificate error offers a dialog whose
            // action retries the save; any other failure shows the general error.
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                if (getView() != null && isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mAwayNoticeSetTask = new AwayNoticeSetTask();
                            mAwayNoticeSetTask.executeOnExecutor((AsyncTask.THREAD_POOL_EXECUTOR));
                        }).show();
                    } else {
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

}
