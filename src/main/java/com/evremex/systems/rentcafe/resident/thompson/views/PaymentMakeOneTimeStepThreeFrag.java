/*
 * Builds the confirmation screen of a one-time payment and hands the actual payment to the host
 * PaymentMakeOneTimeActivity, which it casts to directly throughout. onCreateView chooses a fee
 * footnote from the resident profile, the selected account and the payment detail, then prepends
 * it to the bottom bar's narrative. It also styles the selected-account card, wires the confirm,
 * info and terms controls, and fills in the amounts. initBalances runs at the end of onCreateView
 * and again on every onResume, so the amount, fee, total, button label and terms sentence are
 * recomputed from the activity's current values. Of the payment listener callbacks, only
 * OnPaymentComplete does anything: it hides the progress dialog that the confirm button may have
 * opened.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.thompson.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconTextView;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.utils.LinkMovementMethodExtension;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * The host activity's state (account proxy, payment detail, balance, service charge) is the single
 * source for every value shown here; the fragment keeps only view references.
 */
public class PaymentMakeOneTimeStepThreeFrag extends Fragment implements Common.PaymentActivityListener {

  /**
   * These views are assigned in onCreateView and read by initBalances, so initBalances must not
   * run before they are set.
   */
  private TextView mAccountBalanceLabel;
  private TextView mServiceChargeLabel;
  private TextView mTotalBalanceLabel;
  private View mServiceChargeSection;
  private Button mConfirmBtn;
  private TextView mTermsLabel;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Required for onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected to be
    // called for this fragment.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    LinearLayout view = (LinearLayout)inflater.inflate(R.layout.fragment_payment_make_one_time_step_three, container, false);
    ((TextView)view.findViewById(R.id.lbl_fragment_payment_make_one_time_step_three_header)).setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
    if (Common.IS_QA) {
      view.findViewById(R.id.lbl_fragment_payment_make_one_time_step_three_subheader)
          .setContentDescription(getString(R.string.acc_id_general_header_detail));
      view.findViewById(R.id.lbl_fragment_payment_make_one_time_step_three_header)
          .setContentDescription(getString(R.string.acc_id_general_header_title));
    }

    // Throws ClassCastException if the fragment is hosted by any other activity.
    PaymentMakeOneTimeActivity activity = (PaymentMakeOneTimeActivity)getActivity();
    // Yields "<service|convenience> <fee>" in lower case, using the service word when the profile
    // is PP2; for example, strings "Service" and "Fee" give "service fee".
    String  feeString      = getString((Common.getResidentProfile(getActivity()).isPP2() ? R.string.service : R.string.convenience)).toLowerCase(Locale.US)
                             + " " + getString(R.string.fee).toLowerCase();
    PaymentMakeOneTimeActivity.PaymentAccountProxy account = activity.getPaymentAccountProxy();
    ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
    View feeSection = view.findViewById(R.id.section_fragment_payment_make_one_time_step_three_fee);
    // Shown unconditionally here; initBalances later reuses this same view as
    // mServiceChargeSection and may hide it again.
    feeSection.setVisibility(View.VISIBLE);
    String serviceFeeString = "";
    //show ypp info instead
    PaymentDetail paymentDetail = activity.getPaymentDetail();
    // True only when all four conditions hold: 3DS is supported, the detail exists, a third-party
    // account is selected and its type is YPP_OB; initBalances repeats the same test.
    boolean isYppPayment = Common.getResidentProfile(getActivity()).is3DSPaymentSupported() && paymentDetail != null
        && paymentDetail.getSelectedThirdPartyAccount() != null && paymentDetail.getSelectedThirdPartyAccount().getAccountType() == Common.PaymentThirdPartyType.YPP_OB;
    boolean viewLegalInfo = false;
    // Footnote priority: YPP text first (which also opens the narrative dialog), then the ACH fee
    // text, then the PP2 footnote, then the generic fee footnote.
    if(isYppPayment){
      serviceFeeString = Formatter.formatCustomNarrative(getString(R.string.payment_pay_ypp));
      viewLegalInfo = true;
    } else if (account != null && account.paymentType == Common.PaymentType.ACH) {
      // Covers zero and negative extra fees: ACH with no positive extra fee gets no footnote.
      if(!(paymentDetail.getExtraFeeAmount() > 0d)){
        serviceFeeString = "";
      } else {
        // International residents see the activity's service charge formatted in their currency;
        // otherwise the profile's preformatted ACH fee, then its free-form message, are tried; if
        // both are null or empty the footnote stays "".
        if(residentProfile.isInternational()){
          NumberFormat currencyFormat = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
          serviceFeeString = Formatter.formatCustomNarrative(getString(R.string.payment_pay_ach_fee, currencyFormat.format(activity.getServiceCharge())));
        } else if(residentProfile.getAchFeeFormatted() != null && !residentProfile.getAchFeeFormatted().isEmpty()){
          serviceFeeString = Formatter.formatCustomNarrative(getString(R.string.payment_pay_ach_fee, residentProfile.getAchFeeFormatted()));
        } else if(residentProfile.getAchFeeMessage() != null && !residentProfile.getAchFeeMessage().isEmpty()){
          serviceFeeString = Formatter.formatCustomNarrative(residentProfile.getAchFeeMessage());
        }
      }
    } else if(residentProfile.isPP2()){
      serviceFeeString = Formatter.formatCustomNarrative(getString(R.string.payment_fee_footnote_pp2, feeString));
    }else {
      serviceFeeString = Formatter.formatCustomNarrative(getString(R.string.payment_fee_footnote, feeString));
    }
    // The newline is added only to a non-empty footnote, so with "" the narrative is just the
    // bottom bar text with no leading blank line.
    if(serviceFeeString != null && !serviceFeeString.isEmpty()){
        serviceFeeString = serviceFeeString + "\n";
    }
    String narrative = serviceFeeString + ((PaymentMakeOneTimeActivity)getActivity()).getBottomMenuBar().getNarrativeText();
    String accountHeader = "", accountSubText = "";
    IconTextView accountView = (IconTextView)view.findViewById(R.id.fragment_payment_step_three_account);
    if (account != null) {
      GradientDrawable gradient;
      // The cast of mSource to BankAccount is reached only for ACH because of the short-circuit
      // &&; any other type gives false.
      boolean bankAccountIsChecking = account.paymentType == Common.PaymentType.ACH && ((BankAccount)account.mSource).getAccountType() == Common.PaymentBankAccountType.Checking;
      // Each case sets the card background to a diagonal two-color gradient with a 10px corner
      // radius and picks the icon; only ACH distinguishes checking from other bank accounts.
      switch (account.paymentType) {
        case DebitCard:
        case CreditCard:
           gradient = new GradientDrawable(
              GradientDrawable.Orientation.TL_BR,
              new int[] {Color.parseColor("#1a7c59"),Color.parseColor("#0b5546")});
          gradient.setCornerRadius(10f);
          accountView.setBackground(gradient);
          accountView.setIcon(R.drawable.ic_menu_payment);
          break;
        case ACH:
           gradient = new GradientDrawable(
              GradientDrawable.Orientation.TL_BR,
              new int[] {Color.parseColor("#1b5663"),Color.parseColor("#113f58")});
          gradient.setCornerRadius(10f);
          accountView.setBackground(gradient);
          accountView.setIcon(bankAccountIsChecking ? R.drawable.ic_accounts_bank_checking : R.drawable.ic_accounts_bank);
          break;
        default:
          gradient = new GradientDrawable(
              GradientDrawable.Orientation.TL_BR,
              new int[] {Color.parseColor("#1A7C59"),Color.parseColor("#0B5546")});
          gradient.setCornerRadius(10f);
          accountView.setBackground(gradient);
          accountView.setIcon(R.drawable.ic_account_add);
          break;
      }

      // With a name, the header is the upper-cased name and the number goes below; with a null or
      // empty name, the number moves to the header and the subtext is blank. Example: "joint",
      // "1234" gives "JOINT" over "1234"; null gives "1234" over "".
      accountHeader = account.accountName != null ? account.accountName.toUpperCase() : null;
      accountSubText = account.accountNumber;
      if (accountHeader == null || accountHeader.length() == 0) {
        accountHeader = account.accountNumber;
        accountSubText = "";
      }

      accountView.setHeaderText(accountHeader);
      accountView.setSubText(accountSubText);
      accountView.setSubTextVisible(View.VISIBLE);
      // Tapping the card returns to the previous step, where the account can be changed.
      accountView.setOnClickListener(v -> {
        getActivity().onBackPressed();
      });
      if (Common.IS_QA) {
        accountView.setContentDescription(getString(R.string.acc_id_one_time_payment_confirm_account));
        accountView.getHeader().setContentDescription(String.format(getString(R.string.acc_id_payment_account_selected_name), 0));
      }
      final TextView txtLegal = (TextView)view.findViewById(R.id.lbl_fragment_payment_make_one_time_step_three_legal);
      // For ACH only, the legal label is shown and the ACH legal text is appended to the narrative
      // before it is pushed to the activity.
      txtLegal.setVisibility(account.paymentType == Common.PaymentType.ACH ? View.VISIBLE : View.GONE);
      if(account.paymentType == Common.PaymentType.ACH){
        narrative += Formatter.formatCustomNarrative(getString(R.string.payment_legal_one_time_2));
      }
    }

    ((PaymentMakeOneTimeActivity) getActivity()).setNarrativeText(narrative);
    // YPP payments open the narrative dialog at once, so the YPP text is seen before confirming.
    if(viewLegalInfo){
      ((PaymentMakeOneTimeActivity) getActivity()).getBottomMenuBar().showNarrativeDialog();

    }
    mAccountBalanceLabel = (TextView)view.findViewById(R.id.fragment_payment_make_one_time_step_three_account_balance);
    mTotalBalanceLabel = (TextView)view.findViewById(R.id.fragment_payment_make_one_time_step_three_total_balance);
    mServiceChargeLabel = (TextView)view.findViewById(R.id.fragment_payment_make_one_time_step_three_service_charge);
    // Same view id as feeSection above.
    mServiceChargeSection = view.findViewById(R.id.section_fragment_payment_make_one_time_step_three_fee);
    if (Common.IS_QA) {
      mTotalBalanceLabel.setContentDescription(getString(R.string.acc_id_one_time_payment_confirm_total));
      mAccountBalanceLabel.setContentDescription(getString(R.string.acc_id_one_time_payment_confirm_amount));
      mServiceChargeLabel.setContentDescription(getString(R.string.acc_id_one_time_payment_confirm_fee));
    }

    ((TextView)view.findViewById(R.id.lbl_fragment_payment_make_one_time_step_three_service_charge)).setText(Formatter.capitalizeFirstLetter(feeString));

    mConfirmBtn = (Button)view.findViewById(R.id.btn_fragment_payment_make_one_time_confirm_payment);
    if (Common.IS_QA) {
      mConfirmBtn.setContentDescription(getString(R.string.acc_id_submit));
    }
    // SRC_IN replaces the background's color with the secondary color while keeping its shape.
    mConfirmBtn.getBackground().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
    mConfirmBtn.setOnClickListener((v) -> {
      // The progress dialog is skipped for ThirdParty accounts and when no account is set;
      // OnPaymentComplete hides it.
      if (account != null && account.paymentType != Common.PaymentType.ThirdParty) {
        activity.showProgressDialog(false);
      }
      activity.makeOneTimePayment();
    });

    // Reopens the same narrative dialog; the instanceof check avoids a cast failure if the
    // fragment is detached or re-hosted.
    ImageView btnServiceFee = (ImageView)view.findViewById(R.id.btn_fragment_payment_make_one_time_step_three_service_info);
    btnServiceFee.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
    btnServiceFee.setOnClickListener((v) -> {
      if (getActivity() instanceof PaymentMakeOneTimeActivity) {
        ((PaymentMakeOneTimeActivity)getActivity()).getBottomMenuBar().showNarrativeDialog();
      }
    });

    // This first version uses the plain "pay" word; initBalances replaces the text with one that
    // quotes the button label including the total.
    String myString = getString(R.string.by_clicking_i_agree_to, getString(R.string.pay), getString(R.string.terms_and_conditions));
    SpannableStringBuilder ssb = new SpannableStringBuilder(myString);
    ClickableSpan myClickableSpan = new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        Intent intent = new Intent(getActivity(), InformationActivity.class);
        Bundle  mBundle  = new Bundle();
        mBundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
        intent.putExtras(mBundle);
        startActivity(intent);
      }

    };
      // The span runs from the first occurrence of the terms phrase to the end of the sentence, so
      // everything after that point opens the information screen.
      if (ssb.length() > 0) {
          ssb.setSpan(myClickableSpan, myString.indexOf(getString(R.string.terms_and_conditions)), myString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    mTermsLabel = (TextView) view.findViewById(R.id.lbl_fragment_payment_make_one_time_step_three_terms);
    mTermsLabel.setText(ssb);
    // Without a movement method, the TextView would not deliver taps to the ClickableSpan.
    mTermsLabel.setMovementMethod(LinkMovementMethodExtension.getInstance());
    // Must come after mConfirmBtn and mTermsLabel are assigned, because initBalances writes to
    // both.
    initBalances();
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Logs a payment content view named after this class and marks step 2 in the host's step
    // tracking.
    Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());
    ((PaymentMakeOneTimeActivity)getActivity()).setPaymentStep(2);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Recomputes the amounts so values changed while the fragment was paused are shown.
    initBalances();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.fragment_payment_one_time_step, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    int id = item.getItemId();
    // Home steps back one screen; close asks for confirmation first and then finishes the whole
    // activity.
    if (id == android.R.id.home) {
      getActivity().onBackPressed();
      return true;
    }

    if (id == R.id.action_close) {
      Common.showConfirmCancelDialog(getContext(), (v) -> getActivity().finish());

      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    MenuItem close = menu.findItem(R.id.action_close);
    if (close != null) {
      // QA builds get the test id as the content description; others get the readable close label.
      MenuItemCompat.setContentDescription(close, getString(Common.IS_QA ? R.string.acc_id_close : R.string.action_close));

      // Wrapping lets DrawableCompat tint the icon on all API levels; the tinted wrapper must be
      // set back on the item.
      Drawable drawable = DrawableCompat.wrap(close.getIcon());
      DrawableCompat.setTint(drawable, ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base));
      close.setIcon(drawable);
    }

    super.onPrepareOptionsMenu(menu);
  }

  /**
   * Recomputes all amount-dependent text from the activity's selected balance and service charge.
   */
  private void initBalances () {
    NumberFormat currencyFormat = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));

    PaymentMakeOneTimeActivity activity = (PaymentMakeOneTimeActivity)getActivity();
    //is ypp payment
    PaymentDetail paymentDetail = activity.getPaymentDetail();
    boolean isYppPayment = Common.getResidentProfile(getActivity()).is3DSPaymentSupported() && paymentDetail != null
        && paymentDetail.getSelectedThirdPartyAccount() != null && paymentDetail.getSelectedThirdPartyAccount().getAccountType() == Common.PaymentThirdPartyType.YPP_OB;

    mAccountBalanceLabel.setText(currencyFormat.format(activity.getSelectedAccountBalance()));
    // The total is the balance plus the service charge as doubles; for example, 100.00 plus 2.95
    // is formatted as 102.95 in the resident's currency.
    mTotalBalanceLabel.setText(currencyFormat.format(activity.getSelectedAccountBalance().doubleValue() + activity.getServiceCharge().doubleValue()));
    // YPP shows its text in small type instead of an amount and always keeps the section visible;
    // otherwise the section is hidden whenever the charge is zero or negative.
    if(isYppPayment){
      mServiceChargeLabel.setText(getString(R.string.payment_pay_ypp));
      mServiceChargeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txt_size_small));
      mServiceChargeSection.setVisibility(View.VISIBLE);
    } else {
      mServiceChargeLabel.setText(currencyFormat.format(activity.getServiceCharge()));
      mServiceChargeSection.setVisibility(activity.getServiceCharge().doubleValue() > 0 ? View.VISIBLE : View.GONE);
    }

    // Upper-cased once and reused in the terms sentence, so the button and the sentence always
    // quote the same total.
    String text = getString(R.string.pay_amount, currencyFormat.format(activity.getSelectedAccountBalance().doubleValue() + activity.getServiceCharge().doubleValue())).toUpperCase();
    mConfirmBtn.setText(text);

    String myString = getString(R.string.by_clicking_i_agree_to, text, getString(R.string.terms_and_conditions));
    SpannableStringBuilder ssb = new SpannableStringBuilder(myString);
    ClickableSpan myClickableSpan = new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        Intent intent = new Intent(getActivity(), InformationActivity.class);
        Bundle  mBundle  = new Bundle();
        mBundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
        intent.putExtras(mBundle);
        startActivity(intent);
      }
    };
    // Rebuilt from scratch because the sentence text changed; the span again covers from the terms
    // phrase to the end.
    if (ssb.length() > 0) {
        ssb.setSpan(myClickableSpan, myString.indexOf(getString(R.string.terms_and_conditions)), myString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    mTermsLabel.setText(ssb);
  }

  @Override
  public void OnPaymentConfigComplete(boolean result) {

  }

  @Override
  public void OnPaymentDetailUpdate() {

  }

  @Override
  public void OnGetAccountBalanceComplete(boolean result) {

  }

  @Override
  public void OnPaymentComplete(boolean result) {
    // Runs whatever the result; the remaining callbacks are deliberately left empty.
    Common.hideProgressDialog(getActivity());
  }

  @Override
  public void OnGetPaymentAccountComplete(boolean result) {

  }

  @Override
  public void OnGetPaymentFeeComplete(boolean result) {

  }

  @Override
  public void OnErrorMessage(String error) {

  }

  @Override
  public void OnCancelWebservice() {

  }

}
