/*
 * Collects answers to a reservation's questionnaire before the flow moves on to the time step. The
 * Reservation arrives as a serialized argument. When there is nothing to ask, onCreate jumps
 * straight to ConciergeReservationTimeFragment; otherwise onCreateView builds one form control per
 * question. Each control writes its answer back into the shared ReservationQuestion object as the
 * user edits. Dropdown questions must pass a FormValidator before the Next button forwards the
 * same Reservation instance to the time fragment, and onActivityCreated marks the second step of
 * the shared step header and enables the options menu.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.Reservation;
import com.evremex.systems.rentcafe.resident.thompson.classes.ReservationQuestion;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.controls.PaymentStepView;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormControl;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.FormValidator;

import java.util.ArrayList;

public class ConciergeReservationQuestionsFragment extends Fragment {
    /**
     * Argument key shared by newInstance and onCreate; the value stored under it is a serialized
     * Reservation.
     */
    static final String BUNDLE_KEY_RESERVATION = "bundle_key_reservation";

    private View mBottomMenuBarContainer;
    private BottomMenuBar mBottomMenuBar;
    /**
     * Holds only the dropdown controls; free-text fields are never added to it, so they are never
     * checked when Next is pressed.
     */
    private FormValidator mFormValidator;
    private EditText mGuestsEditText;

    /**
     * Shared with every question control's listener: answers are written into its
     * ReservationQuestion objects, and this same instance is what the Next button hands to the
     * time fragment.
     */
    private Reservation mReservation;

    public ConciergeReservationQuestionsFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the reservation into the argument bundle so it survives fragment recreation; onCreate
     * reads it back from there rather than from a field set here.
     */
    public static ConciergeReservationQuestionsFragment newInstance(
            final Reservation reservation
    ) {
        final Bundle arguments = new Bundle();
        arguments.putSerializable(BUNDLE_KEY_RESERVATION, reservation);

        final ConciergeReservationQuestionsFragment fragment = new ConciergeReservationQuestionsFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ArrayList<ReservationQuestion> questions = new ArrayList<>();
        // A missing bundle or key leaves mReservation null, which the next block replaces with an
        // empty Reservation so later code never dereferences null.
        if (getArguments() != null && getArguments().containsKey(BUNDLE_KEY_RESERVATION)) {
            this.mReservation = (Reservation) getArguments().getSerializable(BUNDLE_KEY_RESERVATION);
        }

        if (this.mReservation == null) {
            this.mReservation = new Reservation();
        }

        // Skips this step when the reservation already has an id above zero, has no questionnaire
        // id above zero, or has no questions; for example a reservation with questionnaire id 3
        // and an empty question list goes straight to the time fragment. The replacement is added
        // to the back stack.
        if (this.mReservation.getReservationId() > 0 ||
                this.mReservation.getQuestionnaireId() <= 0 ||
                this.mReservation.getQuestionnaires() == null ||
                this.mReservation.getQuestionnaires().size() == 0) {

            final FragmentTransaction transaction = getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.container_activity_blank_content,
                    ConciergeReservationTimeFragment.newInstance(this.mReservation));
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(
                R.layout.fragment_concierge_reservation_questions,
                container,
                false
        );

        // The bottom bar container, the bar itself and its action button are all hidden; this
        // screen moves forward only through the Next button.
        this.mBottomMenuBarContainer = view.findViewById(
                R.id.container_fragment_concierge_reservation_questions_bmb
        );
        this.mBottomMenuBarContainer.setVisibility(View.GONE);

        this.mBottomMenuBar = view.findViewById(R.id.bmb_fragment_concierge_reservation_questions);
        this.mBottomMenuBar.setVisibility(View.GONE);

        this.mBottomMenuBar.getActionButton().setVisibility(View.GONE);

        this.mFormValidator = new FormValidator(getContext());

        final LinearLayout formControlLayout = view.findViewById(
                R.id.container_fragment_concierge_reservation_questions
        );
        formControlLayout.setVisibility(View.VISIBLE);

        // Every control shares one LayoutParams: full width, no side margins, and the extra-small
        // margin above and below, so two adjacent controls end up separated by twice that margin.
        final int margin = getResources().getDimensionPixelSize(R.dimen.margin_extra_small);

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        params.leftMargin = 0;
        params.rightMargin = 0;
        params.bottomMargin = margin;
        params.topMargin = margin;

        // Builds controls in questionnaire order: a question with at least one available answer
        // becomes a required dropdown, and any other question becomes an optional single-line text
        // field.
        for (final ReservationQuestion question : mReservation.getQuestionnaires() != null
                ? mReservation.getQuestionnaires()
                : new ArrayList<ReservationQuestion>()) {
            if (question.getAvailableAnswers() != null && question.getAvailableAnswers().size() != 0) {
                final IconActionDropDown dropDown = new IconActionDropDown(getActivity());
                dropDown.setLayoutParams(params);
                dropDown.setOptions(question.getAvailableAnswers());
                dropDown.setTitle(question.getQuestion());
                // Preselects whatever answer is already stored on the question, so an earlier
                // choice reappears in the dropdown.
                dropDown.selectOption(question.getAnswer());
                // Writes the selected value straight into the question, which is exactly the state
                // the validation rule below reads.
                dropDown.setOnOptionSelectedListener((item, value, index) -> question.setAnswer(value));
                dropDown.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
                // Passes only when the stored answer is non-null and not blank after trimming; an
                // answer of "  " trims to length 0 and fails.
                dropDown.addValidationRule(
                        unused -> question.getAnswer() != null && question.getAnswer().trim().length() > 0
                );

                mFormValidator.addControl(dropDown);

                formControlLayout.addView(dropDown);
            } else {
                final FormEditText formEditText = new FormEditText(getActivity());
                formEditText.setLayoutParams(params);
                // The title gets the optional label because these fields carry no validation rule
                // and are never registered with mFormValidator.
                formEditText.setTitle(String.format("%s %s", question.getQuestion(), getString(R.string.optional)));
                formEditText.setHintColor(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x2));
                formEditText.getEditText().setMaxLines(1);
                formEditText.getEditText().setMinLines(1);
                formEditText.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
                // Starts from the stored answer; a null answer shows an empty field.
                formEditText.getEditText().setText(question.getAnswer());
                formEditText.getEditText().setRawInputType(InputType.TYPE_CLASS_TEXT);
                formEditText.setTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(final CharSequence s,
                                                  final int start,
                                                  final int count,
                                                  final int after) {

                    }

                    @Override
                    public void onTextChanged(final CharSequence s,
                                              final int start,
                                              final int before,
                                              final int count) {

                    }

                    @Override
                    public void afterTextChanged(final Editable s) {
                        // Copies every edit into the question, so clearing the field stores an
                        // empty string rather than null.
                        question.setAnswer(s.toString());
                    }
                });

                formControlLayout.addView(formEditText);
            }
        }

        final Button nextButton = view.findViewById(R.id.btn_fragment_reservation_questions_next);
        nextButton.setVisibility(View.VISIBLE);
        // mutate() gives this button its own background drawable, so the colour filter does not
        // spread to other views sharing that drawable's state.
        nextButton.getBackground().mutate().setColorFilter(
                ColorManager.getInstance().getColor(getActivity(), R.color.secondary),
                PorterDuff.Mode.SRC_IN
        );

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // A missing validator counts as a failure, so Next never proceeds without
                // validation having run.
                final boolean error = mFormValidator == null || !mFormValidator.validate();

                if (error) {
                    if (getView() != null) {
                        // The snackbar needs the root view; if the view is gone, the click returns
                        // with no feedback.
                        Snackbar.make(getView(), getString(R.string.review_information), Snackbar.LENGTH_LONG).show();
                    }

                    return;
                }

                // Navigates only when hosted by BlankActivity, whose content container is the
                // replace target; under any other host the click does nothing.
                if (getActivity() instanceof BlankActivity) {
                    final FragmentTransaction transaction = getActivity()
                            .getSupportFragmentManager()
                            .beginTransaction();
                    transaction.replace(R.id.container_activity_blank_content,
                            ConciergeReservationTimeFragment.newInstance(mReservation));
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(
                getActivity(),
                getClass().getSimpleName(),
                Common.AnalyticsContentType.Concierge.name()
        );

        setHasOptionsMenu(true);

        // Reuses the header's PaymentStepView when it is the first child, creates one only when
        // the header is empty, and leaves the header untouched if it holds some other view.
        final RelativeLayout headerContainer = getActivity().findViewById(R.id.container_activity_blank_header);
        if (headerContainer != null) {
            PaymentStepView view = null;
            if (headerContainer.getChildCount() > 0) {
                if (headerContainer.getChildAt(0) instanceof PaymentStepView) {
                    view = (PaymentStepView) headerContainer.getChildAt(0);
                }
            } else {
                // INITIALIZATION
                view = new PaymentStepView(getContext());
                // Three step labels; only the first is upper-cased.
                view.setLabels(new String[]{
                        getString(R.string.concierge_reservation_amenity).toUpperCase(),
                        getString(R.string.concierge_reservation_options),
                        getString(R.string.concierge_reservation_verify)});

                // ADD VIEW TO HEADER CONTAINER
                headerContainer.removeAllViews();
                final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                headerContainer.addView(view, layoutParams);

                final int padding = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
                view.setPadding(padding, padding, padding, padding);
            }

            if (view != null) {
                // Index 1 selects the second label, the options step.
                view.setSelectedIndex(1);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu,
                                    @NonNull final MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_payment_one_time_step, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        // The toolbar home button behaves like the back button, returning to the previous step
        // through the back stack.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();

            return true;
        }

        if (item.getItemId() == R.id.action_close) {
            // Finishes the whole activity, not just this step, and only after the user confirms.
            Common.showConfirmCancelDialog(
                    getContext(),
                    unused -> getActivity().finish()
            );

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
