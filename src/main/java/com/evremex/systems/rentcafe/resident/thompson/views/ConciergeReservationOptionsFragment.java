/*
 * A screen in a reservation flow where the resident sets options for one amenity before moving on:
 * duration, overbook reason, waitlist choice, guest count, notes and the contact details shown for
 * notifications. Everything the user picks goes into the shared mReservation, which the background
 * tasks also fill in and which is handed to the next screen. onCreate builds or adopts the
 * reservation from the arguments, onCreateView wires the widgets, and onActivityCreated fills the
 * option rows and the step header. onStart launches the amenity list, amenity detail and
 * preference fetches, and onStop cancels every task. The Next button moves on only after the
 * amenity and its detail have loaded, choosing between the questions screen and the time screen.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.ConciergePreference;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.Reservation;
import com.evremex.systems.rentcafe.resident.thompson.classes.ReservationAmenity;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.controls.PaymentStepView;
import com.evremex.systems.rentcafe.resident.thompson.controls.ScrollingDateView;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergePreferenceGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergeReservationAmenityDetailGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergeReservationAmenityListGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergeReservationQuestionsGetWs;

import java.util.ArrayList;
import java.util.Calendar;

public class ConciergeReservationOptionsFragment extends Fragment {
    /**
     * Argument keys for the serialized amenity and the optional list of overbook reasons; both are
     * written only by newInstance.
     */
    private static final String BUNDLE_KEY_AMENITY = "bundle_key_passed_amenity";
    private static final String BUNDLE_KEY_OVERBOOK_REASONS = "bundle_key_overbook_reasons";
    /**
     * Package-visible key for an existing Reservation; onCreate adopts it when present, but
     * newInstance here never writes it.
     */
    static final String BUNDLE_KEY_RESERVATION = "bundle_key_passed_reservation";

    private BottomMenuBar mBottomMenuBar;
    private View mBottomMenuBarContainer;

    /**
     * Position in mAmenity.getDurations() of the chosen duration, read by both the date listener
     * and the duration dropdown; 0 matches the first duration that onCreate puts on a new
     * reservation.
     */
    private int mSelectedDurationIndex = 0;
    private ScrollingDateView mScrollingDateView;

    /**
     * The single reservation object that listeners, dropdowns and every background task mutate,
     * and that is passed on to the next fragment.
     */
    private Reservation mReservation;
    private ReservationAmenity mAmenity;
    /**
     * Filled by AmenityGetTask and cleared at the start of each of its results, so it only ever
     * holds the latest list.
     */
    private final ArrayList<ReservationAmenity> mAmenities = new ArrayList<>();
    /**
     * One reference per task kind, so a new run can cancel the previous one and onStop can cancel
     * them all.
     */
    private PreferenceGetTask mPreferenceGetTask;
    private AmenityGetTask mAmenityGetTask;
    private AmenityDetailGetTask mAmenityDetailGetTask;
    private QuestionsGetTask mQuestionsGetTask;

    private boolean mIsDailyMode = false;

    /**
     * Cleared while AmenityGetTask runs so that date selections made during the fetch are ignored;
     * set again on its result or cancellation.
     */
    private boolean mIsTaskCompleted = true;
    /**
     * False only when no amenity arrived in the arguments; while false, onStart and Next fetch the
     * amenity list to find it by the reservation's amenity id.
     */
    private boolean mIsAmenitySet = true;
    /**
     * Set only after AmenityDetailGetTask succeeds; until then the Next button re-fetches instead
     * of navigating.
     */
    private boolean mIsAmenityDetailSet = false;

    /**
     * Mirrors the waitlist choice stored on the reservation so the dropdown can preselect and
     * label it; starts as "don't show".
     */
    private boolean mShowWaitlist = false;

    private TextView mEmailLabel;
    private TextView mPhoneLabel;

    private EditText mGuestsEditText;

    /**
     * A null or empty reasons list is not stored, so onCreate finds no key and falls back to an
     * empty list.
     */
    public static ConciergeReservationOptionsFragment newInstance(ReservationAmenity amenity, ArrayList<String> overbookReasons) {
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_AMENITY, amenity);
        if (overbookReasons != null && overbookReasons.size() > 0) {
            args.putStringArrayList(BUNDLE_KEY_OVERBOOK_REASONS, overbookReasons);
        }
        ConciergeReservationOptionsFragment fragment = new ConciergeReservationOptionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always non-null, so the reservation gets an empty reasons list rather than null when the
        // arguments carry none.
        ArrayList<String> overbookReasons = new ArrayList<>();
        if (getArguments() != null) {
            if (getArguments().containsKey(BUNDLE_KEY_AMENITY)) {
                mAmenity = (ReservationAmenity) getArguments().getSerializable(BUNDLE_KEY_AMENITY);
                if (mAmenity != null) {
                    mIsDailyMode = mAmenity.isDaily();
                }
            }
            if (getArguments().containsKey(BUNDLE_KEY_RESERVATION)) {
                mReservation = (Reservation) getArguments().getSerializable(BUNDLE_KEY_RESERVATION);
            }
            // The key check, the null check and the size check together keep an absent or empty
            // list from being copied.
            if (getArguments().containsKey(BUNDLE_KEY_OVERBOOK_REASONS)
                && getArguments().getStringArrayList(BUNDLE_KEY_OVERBOOK_REASONS) != null
                && getArguments().getStringArrayList(BUNDLE_KEY_OVERBOOK_REASONS).size() > 0) {
                overbookReasons.addAll(getArguments().getStringArrayList(BUNDLE_KEY_OVERBOOK_REASONS));
            }
        }

        // A missing or null amenity argument marks the amenity as unknown, which later sends
        // onStart into the amenity list fetch.
        if (mAmenity == null) {
            mIsAmenitySet = false;
        }

        // A fresh reservation takes the amenity's first duration, or 0 when it has none, and
        // starts today with hour, minute and second cleared; for example, at 15:42:10 the start
        // becomes today at 00:00:00.
        if (mReservation == null) {
            mReservation = new Reservation();
            mReservation.setAmenity(mAmenity);
            mReservation.setDuration((mAmenity != null && mAmenity.getDurations() != null && mAmenity.getDurations().size() > 0) ? mAmenity.getDurations().get(0) : 0);
            mReservation.setOverbookReasons(overbookReasons);
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            mReservation.setReservationStartDate(c);
        } else {
            // An adopted reservation keeps its other fields, but its overbook reasons are always
            // replaced by those from the arguments, which is an empty list when none were passed.
            mReservation.setOverbookReasons(overbookReasons);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_concierge_reservation_options, container, false);

        mScrollingDateView = view.findViewById(R.id.sdv_fragment_concierge_reservation_options);
        mScrollingDateView.generateDays(new ArrayList<>());
        // Acts only when no amenity list fetch is running. The duration is looked up by
        // mSelectedDurationIndex; for durations [30, 60] and index 1 it is 60. An index out of
        // range or a missing amenity leaves -1, and the reservation is then left untouched.
        mScrollingDateView.setOnDateSelectedListener(v -> {
            if (mIsTaskCompleted) {
                int duration = -1;
                if (mAmenity != null
                    && mAmenity.getDurations() != null
                    && mSelectedDurationIndex >= 0
                    && mSelectedDurationIndex < mAmenity.getDurations().size()) {
                    duration = mAmenity.getDurations().get(mSelectedDurationIndex);
                }
                if (duration >= 0) {
                    int day = mScrollingDateView.getSelectedDate().get(Calendar.DAY_OF_YEAR);
                    mReservation.setAmenity(mAmenity);
                    mReservation.setDuration(duration);
                    mReservation.setReservationStartDate(mScrollingDateView.getSelectedDate());
                }
            }
        });

        mBottomMenuBarContainer = view.findViewById(R.id.container_fragment_concierge_reservation_options_bmb);// show/hide this whenever bmb visibility changes
        // The container and the bar stay hidden until showInstruction finds instruction text for
        // the amenity.
        mBottomMenuBarContainer.setVisibility(View.GONE);

        mBottomMenuBar = view.findViewById(R.id.bmb_fragment_concierge_reservation_options);
        mBottomMenuBar.setVisibility(View.GONE);
        mBottomMenuBar.getActionButton().setVisibility(View.GONE);

        final TextView notes = view.findViewById(R.id.txt_fragment_concierge_reservation_options_notes);
        // Copies the notes into the reservation after every edit, so the reservation always holds
        // the current text.
        notes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mReservation != null) {
                    mReservation.setNotes(s.toString());
                }
            }
        });

        // Made visible here, but updateNumberOfGuests later hides it again unless the amenity uses
        // guest-based pricing.
        view.findViewById(R.id.container_fragment_concierge_reservation_options_guests).setVisibility(View.VISIBLE);
        mGuestsEditText = view.findViewById(R.id.txt_fragment_concierge_reservation_options_guests);
        // Seeds the field from the reservation, so an adopted reservation shows its existing guest
        // count.
        mGuestsEditText.setText(Integer.toString(mReservation.getGuestCount()));
        mGuestsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A blank entry sets the count to 0 and leaves the field empty. A non-numeric
                // entry resets the count to 0 and writes "0" back. That write fires this watcher
                // again, but "0" parses cleanly, so it does not loop.
                if (mReservation != null) {
                    int guestCount;
                    try {
                        // Integer.parseInt accepts a leading minus sign, so "-3" is stored as -3,
                        // while a number beyond int range throws and takes the reset-to-0 path.
                        guestCount = Integer.parseInt(s.toString());
                        mReservation.setGuestCount(guestCount);
                    } catch (Exception e) {
                        mReservation.setGuestCount(0);
                        if (s.length() > 0) {
                            mGuestsEditText.setText("0");
                        }
                    }
                }
            }
        });

        // Tapping the email or phone row only shows an information dialog; the labels cannot be
        // edited here and are refreshed by updateUI once the preferences load.
        View mEmailContainer = view.findViewById(R.id.container_fragment_concierge_reservation_options_email);
        mEmailContainer.setVisibility(View.VISIBLE);
        mEmailContainer.setOnClickListener(v -> Common.createInformationDialog(ConciergeReservationOptionsFragment.this.getActivity(), "", getString(R.string.concierge_reservation_update_notification)));
        mEmailLabel = view.findViewById(R.id.lbl_fragment_concierge_reservation_options_email);
        mEmailLabel.setText((mReservation != null && mReservation.getNotificationEmail() != null) ? mReservation.getNotificationEmail() : "");

        View mPhoneContainer = view.findViewById(R.id.container_fragment_concierge_reservation_options_phone);
        mPhoneContainer.setVisibility(View.VISIBLE);
        mPhoneContainer.setOnClickListener(v -> Common.createInformationDialog(ConciergeReservationOptionsFragment.this.getActivity(), "", getString(R.string.concierge_reservation_update_notification)));
        mPhoneLabel = view.findViewById(R.id.lbl_fragment_concierge_reservation_options_phone);
        // A null phone gives an empty label; otherwise PhoneNumberUtils formats the number for
        // display.
        mPhoneLabel.setText((mReservation != null && mReservation.getNotificationPhone() != null) ? PhoneNumberUtils.formatNumber(mReservation.getNotificationPhone()) : "");

        Button mNextButton = view.findViewById(R.id.btn_fragment_reservation_options_next);
        mNextButton.setVisibility(View.VISIBLE);
        // mutate() gives this button its own drawable state, so the tint does not spread to other
        // views sharing the same background.
        mNextButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        // When either the amenity or its detail is missing, Next restarts the missing fetches and
        // shows a prompt instead of navigating, so the user has to press again after they finish.
        mNextButton.setOnClickListener(v -> {
            boolean doRefresh = false;
            if (!mIsAmenitySet) {
                doRefresh = true;
                if (mAmenityGetTask != null) {
                    mAmenityGetTask.cancel(true);
                }
                mAmenityGetTask = new AmenityGetTask();
                mAmenityGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            if (!mIsAmenityDetailSet) {
                doRefresh = true;
                if (mAmenityDetailGetTask != null) {
                    mAmenityDetailGetTask.cancel(true);
                }
                mAmenityDetailGetTask = new AmenityDetailGetTask();
                mAmenityDetailGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            if (doRefresh) {
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.review_information), Snackbar.LENGTH_LONG).show();
                }
            } else {
                // Navigation happens only inside BlankActivity, whose content container the new
                // fragment replaces; any other host leaves the press with no effect.
                if (getActivity() instanceof BlankActivity) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // The questions screen comes first only for a new reservation (id 0) whose
                    // questionnaire id is set and whose questions have already loaded; otherwise
                    // the flow goes straight to the time screen. Both are pushed onto the back
                    // stack so Back returns here.
                    if (mReservation.getReservationId() == 0 && mReservation.getQuestionnaireId() > 0 && mReservation.getQuestionnaires() != null && mReservation.getQuestionnaires().size() > 0) {
                        fragmentTransaction.replace(R.id.container_activity_blank_content, ConciergeReservationQuestionsFragment.newInstance(mReservation));
                    } else {
                        fragmentTransaction.replace(R.id.container_activity_blank_content, ConciergeReservationTimeFragment.newInstance(mReservation));
                    }

                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so getView() is available to the update methods below, which
        // all look up rows in the inflated layout.
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());

        setHasOptionsMenu(true);

        // Builds the option rows from whatever amenity is known now; AmenityGetTask calls the same
        // methods again once it resolves the amenity.
        updateDurationButton();
        updateOverbookButton();
        updateWaitlistButton();

        updateNumberOfGuests();
        updateUI();

        // An existing PaymentStepView in the header is reused; if the header is empty, a
        // three-step view is created and added. In both cases the second step is highlighted. If
        // the header already holds some other view, nothing is highlighted.
        RelativeLayout headerContainer = getActivity().findViewById(R.id.container_activity_blank_header);
        if (headerContainer != null) {
            PaymentStepView paymentStepView = null;

            if (headerContainer.getChildCount() > 0) {
                //if they exist we need to find the step views from them
                View firstChild = headerContainer.getChildAt(0);
                if (firstChild instanceof PaymentStepView) {
                    paymentStepView = (PaymentStepView) firstChild;
                }
            } else {
                //if it doesn't exist, we need to create our own views
                paymentStepView = new PaymentStepView(getContext());
                paymentStepView.setLabels(new String[]{
                        getString(R.string.concierge_reservation_amenity).toUpperCase(),
                        getString(R.string.concierge_reservation_options),
                        getString(R.string.concierge_reservation_verify)});

                // add our views into the parent
                headerContainer.removeAllViews();
                headerContainer.addView(paymentStepView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                int padding = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
                paymentStepView.setPadding(padding, padding, padding, padding);
            }

            if (paymentStepView != null) {
                paymentStepView.setSelectedIndex(1);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The amenity list is fetched only when the amenity is unknown, but the detail and the
        // preferences are re-fetched on every start. When the amenity is still unknown, the detail
        // task cancels itself, and AmenityGetTask starts it again after a match.
        if (!mIsAmenitySet) {
            if (mAmenityGetTask != null) {
                mAmenityGetTask.cancel(true);
            }
            mAmenityGetTask = new AmenityGetTask();
            mAmenityGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        if (mAmenityDetailGetTask != null) {
            mAmenityDetailGetTask.cancel(true);
        }
        mAmenityDetailGetTask = new AmenityDetailGetTask();
        mAmenityDetailGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (mPreferenceGetTask != null) {
            mPreferenceGetTask.cancel(true);
        }
        mPreferenceGetTask = new PreferenceGetTask();
        mPreferenceGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStop() {
        // Cancels all four tasks so none of their callbacks touch the fragment after it stops. Any
        // exception is logged, so super.onStop() still runs.
        try {
            if (mAmenityGetTask != null) {
                mAmenityGetTask.cancel(true);
            }
            if (mPreferenceGetTask != null) {
                mPreferenceGetTask.cancel(true);
            }
            if (mAmenityDetailGetTask != null) {
                mAmenityDetailGetTask.cancel(true);
            }
            if (mQuestionsGetTask != null) {
                mQuestionsGetTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reuses the menu resource of the one-time payment step, which is expected to supply the
        // close action handled below.
        inflater.inflate(R.menu.fragment_payment_one_time_step, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts like Back, while close asks for confirmation and then finishes the whole
        // activity rather than just this fragment.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.action_close) {
            Common.showConfirmCancelDialog(getContext(), v -> getActivity().finish());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rewrites both contact labels from the reservation, with an empty label for a null phone or
     * email; PreferenceGetTask calls this once it has stored the values.
     */
    private void updateUI() {
        mPhoneLabel.setText((mReservation != null && mReservation.getNotificationPhone() != null) ? PhoneNumberUtils.formatNumber(mReservation.getNotificationPhone()) : "");
        mEmailLabel.setText((mReservation != null && mReservation.getNotificationEmail() != null) ? mReservation.getNotificationEmail() : "");
    }

    /**
     * Each call creates a new dropdown that is used only as a dialog source through the row's
     * click listener. Picking an option stores its index, sets the duration on the reservation
     * when it is in range, and calls this method again to rebuild the label. Without a known
     * amenity the row gets no listener. Any exception, including a missing view, is logged and the
     * row is left unchanged.
     */
    private void updateDurationButton() {
        try {
            IconActionDropDown mDurationDropDown = new IconActionDropDown(getContext());
            mDurationDropDown.setTitle(getString(R.string.concierge_reservation_duration));
            mDurationDropDown.setVisibility(View.GONE);
            mDurationDropDown.setOnOptionSelectedListener((view, selection, index) -> {
                mSelectedDurationIndex = index;

                int duration = -1;
                if (mAmenity != null
                    && mAmenity.getDurations() != null
                    && mSelectedDurationIndex >= 0
                    && mSelectedDurationIndex < mAmenity.getDurations().size()) {
                    duration = mAmenity.getDurations().get(mSelectedDurationIndex);
                }
                if (duration >= 0) {
                    mReservation.setDuration(duration);
                }
                updateDurationButton();

            });

            View mDurationContainer = getView().findViewById(R.id.container_fragment_concierge_reservation_options_duration);
            TextView mDurationTitle = getView().findViewById(R.id.lbl_fragment_concierge_reservation_options_duration_title);
            TextView mDurationLabel = getView().findViewById(R.id.lbl_fragment_concierge_reservation_options_duration_message);
            if (mAmenity != null && mIsAmenitySet) {
                // Each duration in minutes is turned into readable text with
                // getStringForMinuteDuration, keeping the same order so a dropdown index maps
                // straight to a duration.
                ArrayList<String> durations = new ArrayList<>();
                if (mAmenity.getDurations() != null) {
                    for (int i = 0; i < mAmenity.getDurations().size(); i++) {
                        durations.add(getStringForMinuteDuration(mAmenity.getDurations().get(i)));
                    }
                }
                mDurationDropDown.setOptions(durations);
                mDurationDropDown.setEnabled(true);
                String duration = "";
                // An index outside the option list leaves the duration text blank, so the label
                // shows only the "for" prefix.
                if (mSelectedDurationIndex >= 0 && mSelectedDurationIndex < durations.size() && durations.get(mSelectedDurationIndex) != null) {
                    duration = durations.get(mSelectedDurationIndex).toUpperCase();
                }

                mDurationLabel.setText(getString(R.string.concierge_reservation_for) + " " + duration);
                mDurationTitle.setText(getString(R.string.concierge_reservation_booking, mAmenity.getAmenityName()));

                mDurationContainer.setOnClickListener(v -> {
                    if (mDurationDropDown != null) {
                        mDurationDropDown.selectOption(mSelectedDurationIndex);
                        mDurationDropDown.showOptionsDialog();
                    }
                });
            }

            if (Common.IS_QA) {
                mDurationContainer.setContentDescription(getString(R.string.acc_id_concierge_reservation_new_duration));
            }
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    /**
     * The overbook row is shown only when the amenity is known and the reservation's amenity is
     * overbookable. Its options are the reservation's current overbook reasons. The label shows
     * the chosen reason, or an upper-case prompt when none is set. Choosing a reason stores it and
     * rebuilds the row through a recursive call.
     */
    private void updateOverbookButton() {
        try {
            IconActionDropDown mOverbookDropDown = new IconActionDropDown(getContext());
            mOverbookDropDown.setTitle(getString(R.string.concierge_reservation_overbooking));
            mOverbookDropDown.setVisibility(View.GONE);
            mOverbookDropDown.setOnOptionSelectedListener((view, selection, index) -> {
                mReservation.setOverbookReason(selection);
                updateOverbookButton();
            });

            View mOverbookContainer = getView().findViewById(R.id.container_fragment_concierge_reservation_options_overbook);

            if (mAmenity != null && mIsAmenitySet && mReservation.getAmenity().isOverbookable()) {

                // These reasons may have come from the arguments, the amenity list or the amenity
                // detail, whichever set them last.
                mOverbookDropDown.setOptions(mReservation.getOverbookReasons());
                mOverbookDropDown.setEnabled(true);
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_options_overbook))
                    .setText((mReservation.getOverbookReason() != null && mReservation.getOverbookReason().length() > 0) ? mReservation.getOverbookReason() : getString(R.string.concierge_reservation_reason).toUpperCase());
                mOverbookContainer.setVisibility(View.VISIBLE);

                mOverbookContainer.setOnClickListener(v -> {
                    if (mOverbookDropDown != null) {
                        // The current reason is preselected only when it is non-empty; otherwise
                        // the dialog opens without a preset choice.
                        if (mReservation.getOverbookReason() != null && mReservation.getOverbookReason().length() > 0) {
                            mOverbookDropDown.selectOption(mReservation.getOverbookReason());
                        }
                        mOverbookDropDown.showOptionsDialog();
                    }
                });
            } else { //The amenity cannot be overbooked, hide the option
                mOverbookContainer.setVisibility(View.GONE);
                mOverbookDropDown.setEnabled(false);
            }

            if (Common.IS_QA) {
                mOverbookContainer.setContentDescription(getString(R.string.acc_id_concierge_reservation_new_overbook));
            }
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    /**
     * The waitlist row is shown only for a known amenity that has a waitlist. It offers two
     * options: "show" at index 0 and "don't show" at index 1.
     */
    private void updateWaitlistButton() {
        try {
            IconActionDropDown mWaitlistDropDown = new IconActionDropDown(getContext());
            mWaitlistDropDown.setTitle(getString(R.string.concierge_reservation_waitlist));
            mWaitlistDropDown.setVisibility(View.GONE);
            mWaitlistDropDown.setOnOptionSelectedListener((view, selection, index) -> {
                // A selection counts as "show" when it matches the first option's text, ignoring
                // case. The row is rebuilt only when the choice actually changes, which keeps the
                // flag and the reservation in step.
                boolean showWaitlist = selection.equalsIgnoreCase(getString(R.string.concierge_reservation_waitlist_lower));
                if (mShowWaitlist != showWaitlist) {
                    mShowWaitlist = showWaitlist;
                    mReservation.setShowWaitlist(showWaitlist);
                    updateWaitlistButton();
                }
            });

            View mWaitlistContainer = getView().findViewById(R.id.container_fragment_concierge_reservation_options_waitlist);
            TextView mWaitlistLabel = getView().findViewById(R.id.lbl_fragment_concierge_reservation_options_waitlist);

            if (mIsAmenitySet && mAmenity != null && mAmenity.isWaitlist()) {
                ArrayList<String> waitlistOptions = new ArrayList<>();
                waitlistOptions.add(getString(R.string.concierge_reservation_waitlist_lower));
                waitlistOptions.add(getString(R.string.concierge_reservation_waitlist_dont_show));

                mWaitlistDropDown.setOptions(waitlistOptions);
                mWaitlistDropDown.setEnabled(true);

                mWaitlistLabel.setText(getString(mShowWaitlist ? R.string.concierge_reservation_waitlist_lower : R.string.concierge_reservation_waitlist_dont_show).toUpperCase());
                mWaitlistContainer.setVisibility(View.VISIBLE);

                mWaitlistContainer.setOnClickListener(v -> {
                    // Preselects by the option order above: 0 when the waitlist is shown, 1 when
                    // it is not.
                    mWaitlistDropDown.selectOption(mShowWaitlist ? 0 : 1);
                    if (mWaitlistDropDown != null) {
                        mWaitlistDropDown.showOptionsDialog();
                    }
                });
            } else { //The amenity has no waitlist, hide the option
                mWaitlistContainer.setVisibility(View.GONE);
                mWaitlistDropDown.setEnabled(false);
            }

            if (Common.IS_QA) {
                mWaitlistContainer.setContentDescription(getString(R.string.acc_id_concierge_reservation_new_duration));
            }
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    /**
     * Non-empty instructions are put into the bottom bar, opened as a dialog right away, and the
     * bar and its container are revealed; otherwise both are hidden. A null amenity throws, and
     * the exception is only printed.
     */
    private void showInstruction() {

        try {
            if (mAmenity.getInstructions() != null && mAmenity.getInstructions().length() > 0) {
                mBottomMenuBar.setNarrativeText(mAmenity.getInstructions());
                mBottomMenuBar.showNarrativeDialog();

                mBottomMenuBar.setVisibility(View.VISIBLE);
                mBottomMenuBarContainer.setVisibility(View.VISIBLE);
            } else {
                mBottomMenuBar.setVisibility(View.GONE);
                mBottomMenuBarContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns early when there is no view yet. The guests container stays visible only when the
     * amenity is known and uses guest-based pricing.
     */
    private void updateNumberOfGuests() {
        if(getView() == null){
            return;
        }

        try {
            final View mAmenityGuests = getView().findViewById(R.id.container_fragment_concierge_reservation_options_guests);
            mAmenityGuests.setVisibility(mIsAmenitySet
                    && mAmenity != null
                    && mAmenity.isGuestBasedPricing() ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    /**
     * The minutes are split into weeks, days, hours and minutes, and each non-zero part is
     * appended with a singular or plural label. For example, 1530 gives 0 weeks and 1 day, with 90
     * left, so 1 hour and 30 minutes, producing "1 day 1 hour 30 minutes " with a trailing space.
     * A value of 0 gives an empty string.
     */
    private String getStringForMinuteDuration(int duration) {
        StringBuilder durationString = new StringBuilder();
        int weeks = duration / 10080;
        int remainingAfterWeeks = duration % 10080;
        int days = (remainingAfterWeeks / 1440);
        int remainingAfterDays = remainingAfterWeeks % 1440;
        int hours = (remainingAfterDays / 60);
        int minutes = remainingAfterDays % 60;
        if (weeks > 0) {
            durationString.append(weeks);
            durationString.append(" ");
            durationString.append((weeks > 1) ? getString(R.string.concierge_reservation_weeks) : getString(R.string.concierge_reservation_week));
            durationString.append(" ");
        }

        if (days > 0) {
            durationString.append(days);
            durationString.append(" ");
            durationString.append((days > 1) ? getString(R.string.concierge_reservation_days) : getString(R.string.concierge_reservation_day));
            durationString.append(" ");
        }

        if (hours > 0) {
            durationString.append(hours);
            durationString.append(" ");
            durationString.append((hours > 1) ? getString(R.string.concierge_reservation_hours) : getString(R.string.concierge_reservation_hour));
            durationString.append(" ");
        }

        if (minutes > 0) {
            durationString.append(minutes);
            durationString.append(" ");
            durationString.append((minutes > 1) ? getString(R.string.concierge_reservation_minutes) : getString(R.string.concierge_reservation_minute));
            durationString.append(" ");
        }

        return durationString.toString();
    }

    /**
     * Fetches the full amenity list to resolve an amenity known only by id. After a match it
     * starts the detail fetch and rebuilds every option row. Failures in the background set an
     * error on the web service object and cancel the task, so onCancelled runs instead of
     * onPostExecute.
     */
    private class AmenityGetTask extends AsyncTask<Void, Void, Void> {

        private final ConciergeReservationAmenityListGetWs mWebService = new ConciergeReservationAmenityListGetWs();

        @Override
        protected void onPreExecute() {
            if (getView() != null) {
                getView().announceForAccessibility(getString(R.string.loading_content));
            }
            // Pauses the date listener until this task finishes or is cancelled.
            mIsTaskCompleted = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getReservationAmenityList(getActivity());
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            try {
                // If the view is gone, the task returns early and mIsTaskCompleted stays false.
                if (getView() == null) {
                    return;
                }
                mIsTaskCompleted = true;
                Common.hideProgressDialog(getActivity());
                getView().announceForAccessibility(getString(R.string.loading_finished));

                mAmenities.clear();

                // A timeout ends the session; any other non-empty error message stops processing,
                // except the "No Resources exist" message, which falls through and is handled as
                // an empty list.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else {
                    if (mWebService.getErrorMessage().length() > 0
                        && !mWebService.getErrorMessage().contains("No Resources exist for given input values.")) {
                        mIsTaskCompleted = true;
                        Common.hideProgressDialog(getActivity());
                    } else {
                        mAmenities.addAll(mWebService.getAmenities());
                        if (mAmenities.size() > 0) {
                            if (mReservation != null) {
                                // Overbook reasons from the list response replace those on the
                                // reservation whenever the list is non-empty, even when no amenity
                                // matches.
                                mReservation.setOverbookReasons(mWebService.getOverbookReasons());
                                //check to see if we have an amenity to select
                                if (mReservation.getAmenityName() != null) {
                                    for (ReservationAmenity a : mAmenities) {
                                        if (a.getResourceId() == mReservation.getAmenityId()) {
                                            mReservation.setAmenity(a);
                                            mAmenity = mReservation.getAmenity();
                                            mIsAmenitySet = true;
                                            mIsDailyMode = mAmenity.isDaily();
                                            if (a.getDurations() != null && a.getDurations().size() > 0) {
                                                mReservation.setDuration(a.getDurations().get(0));
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            // mIsAmenitySet can only have become true here through a match,
                            // because this task runs only while it is false.
                            if (mIsAmenitySet) {
                                if (mAmenityDetailGetTask != null) {
                                    mAmenityDetailGetTask.cancel(true);
                                }
                                mAmenityDetailGetTask = new AmenityDetailGetTask();
                                mAmenityDetailGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                updateDurationButton();
                                updateOverbookButton();
                                updateWaitlistButton();

                                updateNumberOfGuests();
                                updateUI();
                            }
                        }
                    }
                }

                // Refreshes the options menu unless the activity is closing.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().invalidateOptionsMenu();
                }
            } catch (Exception e) {
                Common.logException(e);
                mIsTaskCompleted = true;
                Common.hideProgressDialog(getActivity());
            }
        }

        /**
         * A certificate error shows a dialog whose callback starts a new AmenityGetTask. Any other
         * cancellation just clears the busy flag and the progress dialog. The isAdded check keeps
         * a detached fragment from touching its activity.
         */
        @Override
        protected void onCancelled() {

            try {
                if (ConciergeReservationOptionsFragment.this.isAdded()) {

                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mAmenityGetTask = new AmenityGetTask();
                            mAmenityGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        mIsTaskCompleted = true;
                        Common.hideProgressDialog(getActivity());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the resident's notification phone and email into the reservation and refreshes the
     * labels. It shows no progress dialog and has no onCancelled handler, so a failed fetch leaves
     * the labels as they were.
     */
    private class PreferenceGetTask extends AsyncTask<Void, Void, Void> {

        private final ConciergePreferenceGetWs mWebService = new ConciergePreferenceGetWs();

        @Override
        protected void onPreExecute() {
            if (getView() != null) {
                getView().announceForAccessibility(getString(R.string.loading_content));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getPreference(getActivity());

            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            try {
                if (getView() == null) {
                    return;
                }
                getView().announceForAccessibility(getString(R.string.loading_finished));

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else {
                    // The preference is read only when there is no error message; the null check
                    // also covers a service that never set one.
                    if (mWebService.getErrorMessage() == null || mWebService.getErrorMessage().length() == 0) {
                        ConciergePreference preference = mWebService.getPreference();
                        mReservation.setNotificationPhone(preference.getSMSPhoneNumber());
                        mReservation.setNotificationEmail(preference.getReservationNotificationEmail());

                        updateUI();
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Loads the detail of the resolved amenity: its overbook reasons, instructions and
     * questionnaire settings. It cancels itself before starting when the amenity is unknown, and
     * onCancelled then only hides the progress dialog.
     */
    private class AmenityDetailGetTask extends AsyncTask<Void, Void, Void> {

        private final ConciergeReservationAmenityDetailGetWs mWebService = new ConciergeReservationAmenityDetailGetWs();

        @Override
        protected void onPreExecute() {
            if (!mIsAmenitySet) {
                this.cancel(true);
            } else {
                // The progress dialog shown here is hidden by onPostExecute or onCancelled, or
                // left to QuestionsGetTask, which shows it again.
                Common.showProgressDialog(getActivity());
                if (getView() != null) {
                    getView().announceForAccessibility(getString(R.string.loading_content));
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Prefers the resource id of the amenity object on the reservation and falls back
                // to the stored amenity id when there is no object.
                mWebService.getResourceDetails(getActivity(), mReservation.getAmenity() != null ? mReservation.getAmenity().getResourceId() : mReservation.getAmenityId());
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            try {
                if (getView() == null) {
                    return;
                }
                Common.hideProgressDialog(getActivity());
                getView().announceForAccessibility(getString(R.string.loading_finished));

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else {
                    if (mWebService.getErrorMessage().length() > 0) {
                        Common.hideProgressDialog(getActivity());
                    } else {
                        // A successful detail load is what allows Next to navigate. Reasons from
                        // the detail replace the current ones only when the list is non-empty, so
                        // an empty response keeps the earlier reasons.
                        mIsAmenityDetailSet = true;
                        if (mWebService.getOverbookReasons() != null && mWebService.getOverbookReasons().size() > 0) {
                            mReservation.setOverbookReasons(mWebService.getOverbookReasons());
                            updateOverbookButton();
                            updateUI();
                        }
                        showInstruction();

                        // A questionnaire is fetched only when the amenity uses one with a
                        // positive id; the id is stored first because QuestionsGetTask reads it
                        // from the reservation.
                        if (mWebService.isUsingQuestionnaire() && mWebService.getQuestionnaireId() > 0) {
                            mReservation.setQuestionnaireId(mWebService.getQuestionnaireId());
                            if (mQuestionsGetTask != null) {
                                mQuestionsGetTask.cancel(true);
                            }
                            mQuestionsGetTask = new QuestionsGetTask();
                            mQuestionsGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
                Common.hideProgressDialog(getActivity());
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (ConciergeReservationOptionsFragment.this.isAdded()) {
                    // As with the list task, a certificate error offers a retry that starts a new
                    // detail task; any other cancellation only hides the progress dialog.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mAmenityDetailGetTask = new AmenityDetailGetTask();
                            mAmenityDetailGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        Common.hideProgressDialog(getActivity());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the questionnaire whose id AmenityDetailGetTask stored, and copies its code,
     * description, auto-approve and auto-deny flags and questions into the reservation. Next sends
     * the user to the questions screen only after these questions are set; a press before then
     * goes to the time screen.
     */
    private class QuestionsGetTask extends AsyncTask<Void, Void, Void> {

        private final ConciergeReservationQuestionsGetWs mWebService = new ConciergeReservationQuestionsGetWs();

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
            if (getView() != null) {
                getView().announceForAccessibility(getString(R.string.loading_content));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getQuestions(getActivity(), mReservation.getQuestionnaireId());
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            try {
                if (getView() == null) {
                    return;
                }
                Common.hideProgressDialog(getActivity());
                getView().announceForAccessibility(getString(R.string.loading_finished));

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else {
                    // Nothing is copied when an error message is present, so the reservation keeps
                    // no questions and Next skips the questions screen.
                    if (mWebService.getErrorMessage().length() == 0) {
                        mReservation.setQuestionnaireCode(mWebService.getCode());
                        mReservation.setQuestionnaireDesc(mWebService.getDescription());
                        mReservation.setQuestionnaireAutoDeny(mWebService.isAutoDeny());
                        mReservation.setQuestionnaireAutoApprove(mWebService.isAutoApprove());
                        mReservation.setQuestionnaires(mWebService.getQuestions());

                    }
                }
            } catch (Exception e) {
                Common.logException(e);
                Common.hideProgressDialog(getActivity());
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (ConciergeReservationOptionsFragment.this.isAdded()) {

                    // A certificate error offers a retry that reruns the question fetch; any other
                    // cancellation only hides the progress dialog.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mQuestionsGetTask = new QuestionsGetTask();
                            mQuestionsGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        Common.hideProgressDialog(getActivity());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
