/*
 * Lets the user split an autopay payment percentage among roommates. The arguments carry an
 * AutoPay and an AutoPayPwio; onCreate clones the pwio into mEditedPwio, and every later edit
 * reads and writes that copy. onCreateView builds one percentage field per roommate, each with a
 * watcher that reformats what is typed and stores the value on the matching roommate. Save sums
 * the roommate percentages, rejects totals outside 0 to 100 with a Snackbar, and otherwise passes
 * mEditedPwio to the target fragment's callback and pops the back stack.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPay;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPayPwio;
import com.evremex.systems.rentcafe.resident.thompson.classes.Roommate;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class PaymentAutopayPwioEditRoommateFragment extends Fragment
{
	public static final String  FRAGMENT_NAME               = "payment_auto_pay_new_style_pwio_edit_roommate";

	private final static String BUNDLE_AUTO_PAY             = "auto_pay";
	private final static String BUNDLE_AUTO_PAY_PWIO        = "auto_pay_pwio";

	private AutoPay             mAutoPay                    = null;
	private AutoPayPwio         mPwio                       = null;
	/**
	 * The copy that the watchers update and that save validates and returns; it is set in
	 * onCreate, so onCreateView depends on onCreate having run first.
	 */
	private AutoPayPwio         mEditedPwio                 = null;

	// Reformats the typed digits as a percentage with two decimals, capped at 100%,
	// and stores the value on the roommate with the matching id.
	private class PercentageEditTextWatcher implements TextWatcher
	{
		/**
		 * Holds the last text this watcher produced, so a change that leaves the field equal to
		 * that text is not reformatted again.
		 */
		private String mCurrentString = "";
		/**
		 * Matches the tag set on the EditText in onCreateView; it is used both to find the field
		 * and to find the roommate whose percentage is updated.
		 */
		private final long mRoommateId;

		PercentageEditTextWatcher(final long roommateId)
		{
			this.mRoommateId = roommateId;
		}

		public void afterTextChanged(Editable editable)
		{
			if (!editable.toString().equals(this.mCurrentString))
			{
				EditText monitoredText = null;

				if (PaymentAutopayPwioEditRoommateFragment.this.getView() != null && PaymentAutopayPwioEditRoommateFragment.this.getView().findViewWithTag(this.mRoommateId) != null)
				{
					monitoredText = PaymentAutopayPwioEditRoommateFragment.this.getView().findViewWithTag(this.mRoommateId);
				}

				if (monitoredText != null)
				{
					// The listener is removed before setText below, otherwise writing the
					// formatted text would re-enter afterTextChanged; it is added back at the end.
					monitoredText.removeTextChangedListener(this);
				}

				Roommate roommate = null;
				// Keeps the last roommate whose id matches.
				for (Roommate roommateEntry : PaymentAutopayPwioEditRoommateFragment.this.mEditedPwio.getRoommates())
				{
					if (roommateEntry.getRoommateId() == this.mRoommateId)
					{
						roommate = roommateEntry;
					}
				}

				StringBuilder percentageString = new StringBuilder();
				try
				{
					// Digits are read as hundredths: "25.00%" after deleting one character becomes
					// "25.0%", which gives digits "250" and a value of 2.50. Six or more digits
					// are cut to five, so "123456" becomes "12345", which gives 123.45 and is then
					// capped to 100. If no digits remain, BigDecimal("") throws and the catch
					// stores 0 with an empty field.
					final String percentageDigits = editable.toString().replaceAll("\\D+", "");
					String truncatedDigits = percentageDigits.length() >= 6 ? percentageDigits.substring(0, 5) : percentageDigits;
					final double percentage = new BigDecimal(truncatedDigits).setScale(2, BigDecimal.ROUND_FLOOR).divide(BigDecimal.valueOf(100), BigDecimal.ROUND_FLOOR).doubleValue();

					// If the user has entered something past the 100% bounds, correct the value
					double bounded = percentage > 100 ? 100 : percentage < 0 ? 0 : percentage;

					roommate.setPercentage(bounded);

					// A zero value leaves the field empty rather than showing "0.00%".
					if (bounded != 0)
					{
						DecimalFormat decimalFormat = new DecimalFormat();
						decimalFormat.setMinimumFractionDigits(2);
						decimalFormat.setMaximumFractionDigits(2);
						percentageString.append(decimalFormat.format(bounded));
						percentageString.append("%");
					}
					else
					{
						percentageString = new StringBuilder();
					}
				}
				catch (Exception exception)
				{
					roommate.setPercentage(0);
				}

				// Recorded before setText so the text written here matches mCurrentString on the
				// next callback.
				this.mCurrentString = percentageString.toString();
				if (monitoredText != null)
				{
					monitoredText.setText(percentageString.toString());
					if (monitoredText.getText().toString().length() > 0)
					{
						// The cursor goes just before the trailing "%", so new digits are typed
						// ahead of the sign.
						monitoredText.setSelection(monitoredText.getText().toString().length() - 1);
					}

					monitoredText.addTextChangedListener(this);
				}
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{ /* unused - empty override */ }

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{ /* unused - empty override */ }
	}

	/**
	 * A null argument is left out of the bundle, and onCreate then falls back to a new empty
	 * object.
	 */
	public static PaymentAutopayPwioEditRoommateFragment newInstance(final AutoPay autoPay, final AutoPayPwio autoPayPwio)
	{
		PaymentAutopayPwioEditRoommateFragment fragment = new PaymentAutopayPwioEditRoommateFragment();
		Bundle args = new Bundle();
		if (autoPay != null)
		{
			args.putSerializable(BUNDLE_AUTO_PAY, autoPay);
		}

		if (autoPayPwio != null)
		{
			args.putSerializable(BUNDLE_AUTO_PAY_PWIO, autoPayPwio);
		}

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setHasOptionsMenu(true);

		Slide animation = new Slide();
		// The exit slide uses the start edge resolved for the current layout direction, so it goes
		// left in left-to-right layouts and right in right-to-left layouts.
		animation.setSlideEdge(GravityCompat.getAbsoluteGravity(Gravity.START, getResources().getConfiguration().getLayoutDirection()));
		animation.setDuration(300L);
		this.setExitTransition(animation);

		if (this.getArguments() != null)
		{
			if (this.getArguments().containsKey(BUNDLE_AUTO_PAY_PWIO))
			{
				this.mPwio = (AutoPayPwio) this.getArguments().getSerializable(BUNDLE_AUTO_PAY_PWIO);
			}

			if (this.getArguments().containsKey(BUNDLE_AUTO_PAY))
			{
				this.mAutoPay = (AutoPay) this.getArguments().getSerializable(BUNDLE_AUTO_PAY);
			}
		}

		if (this.mAutoPay == null)
		{
			this.mAutoPay = new AutoPay();
		}

		if (this.mPwio == null)
		{
			this.mPwio = new AutoPayPwio();
		}

		// Edits go to this clone, and mEditedPwio is what save hands to the callback.
		this.mEditedPwio = this.mPwio.clone();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_payment_autopay_pwio_edit_roommates, container, false);

		final TextView pwioDescriptionLabel = view.findViewById(R.id.lbl_fragment_payment_auto_pay_new_style_pwio_edit_roommates_title);
		pwioDescriptionLabel.setTextColor(ColorManager.getInstance().getColor(this.getContext(), R.color.secondary));

		String pwioPercentage = "0";
		if(this.mEditedPwio != null)
		{
			// Double.toString gives a raw value such as "50.0" here, unlike the two-decimal
			// formatting used for the roommate fields.
			pwioPercentage = Double.toString(this.mEditedPwio.getPercentage());
		}

		final TextView pwioPercentageLabel = view.findViewById(R.id.lbl_fragment_payment_autopay_pwio_edit_roommates_percentage);
		pwioPercentageLabel.setText(getString(R.string.payment_autopay_pwio_roommate_message, pwioPercentage));

		final LinearLayout roommatesLayout = view.findViewById(R.id.root_fragment_payment_auto_pay_new_style_pwio_edit_roommates);
		// Existing children are cleared so that only one row per roommate is added.
		roommatesLayout.removeAllViews();

		// Create a formatter for the percentages
		final NumberFormat percentageFormat = NumberFormat.getInstance();
		percentageFormat.setMaximumFractionDigits(2);
		percentageFormat.setMinimumFractionDigits(2);

		for (Roommate roommate : this.mEditedPwio.getRoommates())
		{
			final View item = LayoutInflater.from(this.getActivity()).inflate(R.layout.list_item_payment_autopay_roommate, roommatesLayout, false);
			final TextInputLayout label = item.findViewById(R.id.input_list_item_auto_pay_new_style_pwio_edit_roommate);
			label.setHint(roommate.getName());

			final TextInputEditText percentage = item.findViewById(R.id.txt_list_item_auto_pay_new_style_pwio_edit_roommate);
			// Shows two decimals, for example 33.5 becomes "33.50" and then "33.50%".
			String formattedPercentage = percentageFormat.format(roommate.getPercentage());
			percentage.setText(formattedPercentage + "%");
			// This tag is the key the watcher passes to findViewWithTag; the long id is boxed to a
			// Long on both sides, so the lookup compares equal values.
			percentage.setTag(roommate.getRoommateId());

			final PercentageEditTextWatcher percentageEditTextWatcher = new PercentageEditTextWatcher(roommate.getRoommateId());
			percentage.addTextChangedListener(percentageEditTextWatcher);
			roommatesLayout.addView(item);
			if (item.getLayoutParams() != null)
			{
				// The height is overridden after addView on the layout params that the inflate
				// call produced from the parent.
				item.getLayoutParams().height = (int) this.getResources().getDimension(R.dimen.button_height_extra_large);
			}
		}

		final View button = view.findViewById(R.id.btn_fragment_payment_auto_pay_new_style_pwio_edit_roommates_save);
		Drawable drawable = button.getBackground();
		// mutate lets the tint change only this button's drawable and not other views sharing the
		// same resource.
		drawable = drawable.mutate();
		drawable.setColorFilter(ColorManager.getInstance().getColor(this.getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
		button.setOnClickListener(v ->
		{
			// Dismiss the keyboard if it's still open, otherwise it might show up on refresh
			Common.hideSoftKeyboard(this.getActivity());

			int result = 0;
			String message = "";

			// Example: roommates at 60 and 50 give a total of 110, which fails the check below and
			// shows the invalid message instead of saving.
			double total = 0;
			for (Roommate roommate : this.mEditedPwio.getRoommates())
			{
				total += roommate.getPercentage();
			}

			if (total < 0 || total > 100)
			{
				result = 1;
				message = this.getString(R.string.payment_autopay_pwio_roommate_invalid);
			}

			if (result == 0)
			{
				// The edited pwio is delivered only if the target fragment implements the
				// callback, but the back stack is popped in either case.
				if(this.getTargetFragment() != null && this.getTargetFragment() instanceof Common.PaymentAutoPayNewStylePwioRoommateEditCallback)
				{
					((Common.PaymentAutoPayNewStylePwioRoommateEditCallback) this.getTargetFragment()).onPwioRoommateEditCompleted(this.mEditedPwio);
				}

				this.getFragmentManager().popBackStack();
			}
			else
			{
				// The Snackbar needs the fragment's root view; if there is no view, the error is
				// dropped silently.
				if (message.length() > 0)
				{
					if (this.getView() != null)
					{
						Snackbar.make(this.getView(), message, Snackbar.LENGTH_LONG).show();
					}
				}
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Dismiss the keyboard if it's still open, otherwise it might show up on refresh
		Common.hideSoftKeyboard(this.getActivity());

		// Logs a content view under the Payment type, using this class's simple name.
		Common.logAnalyticContentView(this.getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The inactivity check runs on every resume, before the title and status bar are set.
		Common.checkUserInactivity(this.getActivity());

		Common.setCustomTitle(this.getActivity(), this.getString(R.string.payment_autopay_pwio_roommate));

		final Window window = this.getActivity().getWindow();
		// The system-bar background flag is added so that the status bar color set on the next
		// line takes effect.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(ColorManager.getInstance().getColor(this.getActivity(), R.color.background_dark_content));
	}
}
