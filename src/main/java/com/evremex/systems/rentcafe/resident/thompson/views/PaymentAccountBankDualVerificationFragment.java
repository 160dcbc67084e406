/*
 * Offers two ways to verify a bank account, and each option's text comes from the resident
 * profile. The instant option opens the Finicity screen and has a link to its FAQ; the manual
 * option opens the bank account form with no account. Every screen opened from here replaces this
 * one in the same container, which depends on the host activity, and goes on the back stack.
 * Picking either option sets a flag on this instance. When the user comes back and the view is
 * rebuilt, onActivityCreated then pops this screen instead of showing it again.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

public class PaymentAccountBankDualVerificationFragment extends Fragment {

	public static final String FRAGMENT_NAME = "registration_payment_account_bank_dual_verification";

	/**
	 * Set by either option's click listener and read in onActivityCreated. It lives only on the
	 * instance, which the fragment manager keeps while the screen sits on the back stack, so it
	 * still holds true when the screen's view is rebuilt.
	 */
	private boolean mDismissOnResume = false;

	public static PaymentAccountBankDualVerificationFragment newInstance() {
		return new PaymentAccountBankDualVerificationFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.fragment_payment_accounts_bank_dual_verification, container, false);

		ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

		// The one-time payment activity hosts fragments in its own container, and any other host
		// is taken to use the blank-content container. All three transactions below replace into
		// whichever container was picked here.
		final int containerId;
		if (getActivity() instanceof PaymentMakeOneTimeActivity) {
			containerId = R.id.activity_payment_make_one_time_container;
		} else {
			containerId = R.id.container_activity_blank_content;
		}

		// option 1
		TextView optionOneTitle = layout.findViewById(R.id.lbl_fragment_payment_accounts_bank_dual_verification_option_1);
		optionOneTitle.setText(residentProfile.getDualVerificationInstantMessage());
		View optionOnePublishButton = layout.findViewById(R.id.btn_fragment_payment_accounts_bank_dual_verification_option_1);
		// mutate() gives this button its own drawable state, so the tint does not spread to other
		// views that share the same background resource.
		Drawable optionOneBackground = optionOnePublishButton.getBackground().mutate();
		optionOneBackground.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
		optionOnePublishButton.setOnClickListener(v -> {
			// Ignores a tap that arrives once the fragment is no longer attached, when there is no
			// fragment manager to commit to.
			if (isAdded()) {

				mDismissOnResume = true;

				PaymentAccountBankFinicityFragment frag = PaymentAccountBankFinicityFragment.newInstance();
				// The Finicity screen is given this screen's own target, so the fragment that
				// opened this one is the one it reports back to.
				frag.setTargetFragment(getTargetFragment(), 0);

				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				// Added under the name the Finicity fragment pops when the account is linked.
				fragmentTransaction.replace(containerId, frag, PaymentAccountBankFinicityFragment.FRAGMENT_NAME);
				fragmentTransaction.addToBackStack(PaymentAccountBankFinicityFragment.FRAGMENT_NAME);
				fragmentTransaction.commit();
			}
		});

		// faq for option 1
		View faq1 = layout.findViewById(R.id.lbl_fragment_payment_accounts_bank_dual_verification_option_1_faq);
		faq1.setOnClickListener(v -> {
			if (isAdded()) {

				PaymentAccountBankVerifyInstantFAQFragment frag = PaymentAccountBankVerifyInstantFAQFragment.newInstance();

				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.replace(containerId, frag, "registration_phone_number");
				fragmentTransaction.addToBackStack("registration_phone_number");
				fragmentTransaction.commit();
			}
		});

		// Option 2
		TextView optionTwoTitle = layout.findViewById(R.id.lbl_fragment_payment_accounts_bank_dual_verification_option_2);
		optionTwoTitle.setText(residentProfile.getDualVerificationManualMessage());
		View optionTwoPublishButton = layout.findViewById(R.id.btn_fragment_payment_accounts_bank_dual_verification_option_2);
		Drawable optionTwoBackground = optionTwoPublishButton.getBackground().mutate();
		optionTwoBackground.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
		optionTwoPublishButton.setOnClickListener(v -> {

			mDismissOnResume = true;

			// Passes no account, whereas the verification status list passes the account that was
			// tapped.
			PaymentAccountBankFragment frag = PaymentAccountBankFragment.newInstance(null/*account*/);

			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.replace(containerId, frag, "registration_details");
			fragmentTransaction.addToBackStack("registration_details");
			fragmentTransaction.commit();
		});

		// Add accessibility label to button icons
		if (Common.IS_QA) {
			optionOnePublishButton.setContentDescription(getString(R.string.acc_id_registration_option_verification_code));
			optionTwoPublishButton.setContentDescription(getString(R.string.acc_id_registration_option_manual));
		}

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Needed for onOptionsItemSelected below to receive the up and close taps.
		setHasOptionsMenu(true);

		Common.hideSoftKeyboard(getActivity());

		Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Registration.name());

		// if an option was selected let's dismiss this screen.
		if (mDismissOnResume) {
			getFragmentManager().popBackStack();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Common.hideSoftKeyboard(getActivity());

		Common.setCustomTitle(getActivity(), getString(R.string.payment_account_ach_verify_dual_title));

		if (getActivity() != null) {
			// Resize the window for the keyboard.
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

		// Setup the dynamic action bar
		final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_clickable)));
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			// Null here sets the theme's default up indicator.
			actionBar.setHomeAsUpIndicator(null);
			actionBar.setTitle(getString(R.string.payment_account_ach_verify_dual_title));
		}

		Window window = getActivity().getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is handed to the activity's back handling. Close pops only the top entry of the
		// activity's fragment stack and does not finish the activity.
		if (item.getItemId() == android.R.id.home) {
			getActivity().onBackPressed();

			return true;
		} else if (item.getItemId() == R.id.action_close) {
			getActivity().getSupportFragmentManager().popBackStack();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
