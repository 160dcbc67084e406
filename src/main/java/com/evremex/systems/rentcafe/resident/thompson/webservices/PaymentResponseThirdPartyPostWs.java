/*
 * Reports a third-party payment result to the server and reads back a receipt id, a soft
 * descriptor and a custom narrative. The caller sets the response and the payment detail through
 * the setters, then calls setThirdPartyResponse. That method formats amounts with a US "#.##"
 * pattern and flattens the unpaid charges into parallel caret-joined lists. It logs to Crashlytics
 * when the charge and prepayment sum differs from the selected amount, then posts and parses the
 * reply through endElement.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evremex.systems.rentcafe.resident.thompson.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.thompson.classes.PaymentResponseThirdParty;
import com.evremex.systems.rentcafe.resident.thompson.classes.UnpaidCharge;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentResponseThirdPartyPostWs extends WebServiceUtil{
	/**
	 * Defaults, so a call made without the setters posts values taken from freshly built objects.
	 */
	private PaymentResponseThirdParty mPaymentResponse = new PaymentResponseThirdParty();
	private PaymentDetail mPaymentDetail = new PaymentDetail();
	/**
	 * These three start empty and are not reset between calls, so a reply missing an element keeps
	 * the earlier value.
	 */
	private String mReceiptId = "";
	private String mSoftDescriptor = "";
	private String mCustomNarrative = "";
	
	public void setThirdPartyPaymentResponse(PaymentResponseThirdParty paymentResponse) {
		mPaymentResponse = paymentResponse;
	}
	
	public void setPaymentDetail(PaymentDetail paymentDetail) {
		mPaymentDetail = paymentDetail;
	}
	
	public String getReceiptId() {
		return mReceiptId;
	}
	
	public String getSoftDescriptor() {
		return mSoftDescriptor;
	}

	public String getCustomNarrative() {
		return mCustomNarrative;
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		
		if (localName.equalsIgnoreCase("ReceiptId")) {
			mReceiptId = mCurrentValue;
		} else if (localName.equalsIgnoreCase("SoftDescriptor")) {
			mSoftDescriptor = mCurrentValue;
		} else if (localName.equalsIgnoreCase("CustomNarrative")) {
			try {
				mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			} catch (Exception ex) {
				mCustomNarrative = "";
			}
		}
	}
	
	public void setThirdPartyResponse(Activity activity) throws Exception{
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		
		NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
		// Pattern "#.##" gives at most two decimals, no grouping and no trailing zeros. For
		// example, 10.0 gives "10", 25.5 gives "25.5" and 3.456 gives "3.46".
		DecimalFormat formatter = (DecimalFormat)numberFormat;
		formatter.applyPattern("#.##");

    	// The saved locale is restored once the credentials are added, before the post.
    	Locale formatterDefaultLocale = Locale.getDefault();
    	// The default locale is switched to en-US while the request is built and restored once the
    	// credentials are added.
    	Locale.setDefault(new Locale("en", "US"));		
		
		postParameters.add(new NameValuePair("requestType", "PostPaymentResponse"));
		
		postParameters.add(new NameValuePair("TransId", mPaymentResponse.getTransId()));
		postParameters.add(new NameValuePair("LogId", mPaymentResponse.getLogId()));
		postParameters.add(new NameValuePair("TranStatus", mPaymentResponse.getTranStatus()));
		postParameters.add(new NameValuePair("ProviderName", mPaymentResponse.getProvider()));
		postParameters.add(new NameValuePair("CartId", mPaymentResponse.getCartId()));
		postParameters.add(new NameValuePair("payId", mPaymentDetail.getPaymentAccountId()));
		postParameters.add(new NameValuePair("TotAmt", mPaymentResponse.getTotAmt()));
		postParameters.add(new NameValuePair("FeeAmt", mPaymentResponse.getFeeAmt()));
		postParameters
            .add(new NameValuePair("prePayAmount", formatter.format(mPaymentDetail.getPrepaymentAmountToPay())));
		postParameters.add(new NameValuePair("prePayAccountId", mPaymentDetail.getPrepaymentAccountId()));
		postParameters.add(new NameValuePair("prePayChargeCodeId", mPaymentDetail.getPrepaymentChargeCodeId()));
		
		StringBuilder paidAmounts = new StringBuilder();
		StringBuilder chargeIds = new StringBuilder();
		StringBuilder paidChargeTypeIds = new StringBuilder();
		StringBuilder totalAmounts = new StringBuilder();
		StringBuilder descriptions = new StringBuilder();
		// Each charge adds one item to five builders, with a caret placed before an item only when
		// that builder already holds text. For example, amounts 50 and 25.5 with ids 7 and 9 give
		// payAmounts "50^25.5" and payCharges "7^9". No charges give empty strings.
		for (UnpaidCharge unpaidCharge : mPaymentDetail.getUnpaidCharges()) {
			if (paidAmounts.length() > 0) {
				paidAmounts.append("^");
			}
			paidAmounts.append(formatter.format(unpaidCharge.getAmountToPay()));

			if (chargeIds.length() > 0) {
				chargeIds.append("^");
			}
			chargeIds.append(Long.toString(unpaidCharge.getChargeId()));
			
			if (paidChargeTypeIds.length() > 0) {
				paidChargeTypeIds.append("^");
			}
			paidChargeTypeIds.append(unpaidCharge.getTypeId());
			
			if (totalAmounts.length() > 0) {
				totalAmounts.append("^");
			}
			totalAmounts.append(unpaidCharge.getTotalAmount());

			if (descriptions.length() > 0) {
				descriptions.append("^");
			}
			descriptions.append(unpaidCharge.getNotes());
		}

		postParameters.add(new NameValuePair("payChargeDescs", descriptions.toString()));
		postParameters.add(new NameValuePair("payChargeAmounts", totalAmounts.toString()));
		postParameters.add(new NameValuePair("payAmounts", paidAmounts.toString()));
		postParameters.add(new NameValuePair("payCharges", chargeIds.toString()));
		postParameters.add(new NameValuePair("payChargeTypeIds", paidChargeTypeIds.toString()));
		postParameters.add(new NameValuePair("convFee",
				formatter.format(mPaymentDetail.getExtraFeeAmount())));
		postParameters.add(new NameValuePair("isPP2", (mPaymentDetail.isPP2Fee()) ? "1" : "0"));
		
		// The sum of the prepayment and each charge's amount to pay. For example, a prepayment of
		// 10 with charges of 50 and 25 gives 85. If the selected payment amount is 90, a
		// difference of -5 is logged and the request still goes ahead.
		double cal = mPaymentDetail.getPrepaymentAmountToPay();
		for (UnpaidCharge unpaidCharge : mPaymentDetail.getUnpaidCharges()) {
			cal += unpaidCharge.getAmountToPay();
		}
		
		if (cal != mPaymentDetail.getPaymentAmount()) {
			// A failure while logging only prints its trace, so the payment post still happens.
			try {
				FirebaseCrashlytics.getInstance().log(String.format("PaymentMakeOneTimeWS: miss matching payment amount. Calculated: %s. Selected: %s. Difference: %s",
					cal, mPaymentDetail.getPaymentAmount(), cal - mPaymentDetail.getPaymentAmount()));
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		// The total uses the selected payment amount, not the computed sum, plus the extra fee.
		// For example, 85 + 2.5 is sent as "87.5".
		double totalAmountToPay = mPaymentDetail.getPaymentAmount() + mPaymentDetail.getExtraFeeAmount();
		
		postParameters.add(new NameValuePair("payTotal", formatter.format(totalAmountToPay)));
		
		postParameters.add(new NameValuePair("emailPayAccount", mPaymentDetail.getPaymentAccountEmail()));
		// transactionDetails is sent URL-encoded as UTF-8, and only when it is neither null nor
		// empty.
		if (mPaymentDetail.getTransactionDetails() != null && mPaymentDetail.getTransactionDetails().length() > 0) {
			postParameters.add(new NameValuePair("transactionDetails", 
					URLEncoder.encode(mPaymentDetail.getTransactionDetails(), "UTF-8")));
		}
		postParameters = setUsernamePassword(activity, postParameters);
		// The default locale is restored after every parameter, credentials included, has been
		// built.
		Locale.setDefault(formatterDefaultLocale);
		
		String responseString = httpPost(activity, postParameters);

		// An empty reply skips parsing, so the receipt fields keep their earlier values.
		if (responseString.length() > 0) {
    		SAXParserFactory spf = SAXParserFactory.newInstance();
    		spf.setNamespaceAware(true);
    		SAXParser sp = spf.newSAXParser();
    		sp.parse(new InputSource(new StringReader(responseString)), this);
    	}
	}
}
