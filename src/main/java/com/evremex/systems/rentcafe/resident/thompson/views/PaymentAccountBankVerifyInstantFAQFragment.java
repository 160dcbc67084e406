/*
 * Shows a fixed set of seven question-and-answer pairs as a collapsible list. onCreateView
 * inflates the layout and gives each question label a click listener that flips its paired answer
 * between VISIBLE and GONE. The lifecycle methods then set the activity title, dismiss the
 * keyboard, log an analytics content view, run the inactivity check and tint the status bar. No
 * state is kept in fields, and every listener closes over the inflated root, so answer lookups
 * stay inside this fragment's own layout.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

public class PaymentAccountBankVerifyInstantFAQFragment extends Fragment {

    public static final String FRAGMENT_NAME = "payment_accounts_bank_verify_instant_faq";

    /**
     * Takes no arguments and attaches no Bundle, so each call returns a fresh, unconfigured
     * instance.
     */
    public static PaymentAccountBankVerifyInstantFAQFragment newInstance() {

        return new PaymentAccountBankVerifyInstantFAQFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fragment adds no items to the options menu.
        setHasOptionsMenu(false);
        // The same title is set again in onResume, so it is reapplied each time the fragment comes
        // back to the foreground.
        Common.setCustomTitle(getActivity(), getString(R.string.payment_account_ach_verify_dual_faq_title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves attaching to the fragment manager; attaching here
        // would give the view a parent before the framework adds it to the container.
        final View view = inflater.inflate(R.layout.fragment_payment_accounts_bank_verify_instant_faq, container, false);

        // Each question label toggles the visibility of its answer
        view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_1_q).setOnClickListener(clickedView -> {
            // The answer is found at click time through the captured root, so its starting
            // visibility is whatever the layout declares.
            View answerView = view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_1_a);
            // VISIBLE becomes GONE, and any other state, including INVISIBLE, becomes VISIBLE;
            // GONE also frees the row's space so the questions below move up.
            answerView.setVisibility(answerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
        view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_2_q).setOnClickListener(clickedView -> {
            View answerView = view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_2_a);
            answerView.setVisibility(answerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
        view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_3_q).setOnClickListener(clickedView -> {
            View answerView = view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_3_a);
            answerView.setVisibility(answerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
        view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_4_q).setOnClickListener(clickedView -> {
            View answerView = view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_4_a);
            answerView.setVisibility(answerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
        view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_5_q).setOnClickListener(clickedView -> {
            View answerView = view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_5_a);
            answerView.setVisibility(answerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
        view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_6_q).setOnClickListener(clickedView -> {
            View answerView = view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_6_a);
            answerView.setVisibility(answerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
        view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_7_q).setOnClickListener(clickedView -> {
            View answerView = view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_7_a);
            answerView.setVisibility(answerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Dismisses any soft keyboard the activity still shows when this screen appears.
        Common.hideSoftKeyboard(getActivity());

        // Logs the class's simple name as the viewed content, under the Payment content type.
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(),
                                    Common.AnalyticsContentType.Payment.name());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because this runs on every resume, the inactivity check also applies when the user
        // returns to this screen.
        Common.checkUserInactivity(getActivity());

        Common.setCustomTitle(getActivity(), getString(R.string.payment_account_ach_verify_dual_faq_title));

        // getActivity() is non-null here because onResume runs only while the fragment is
        // attached.
        final Window window = getActivity().getWindow();
        // let the window draw the system bar backgrounds
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // finally change the color
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }
}
