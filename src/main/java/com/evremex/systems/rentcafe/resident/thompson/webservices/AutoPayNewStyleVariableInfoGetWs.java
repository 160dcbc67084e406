/*
 * Posts every variable charge as indexed form fields with request type
 * GetNewStyleAutoPayVariableInfo, then parses the XML reply with this object as the SAX handler.
 * endElement turns the narrative, service fee, fee info and term message into plain text. It
 * appends each Warning tag to a list and rebuilds an Error tag into a bulleted message in the
 * inherited mErrorMessage. The get method sets mActivity before parsing, because warnings, errors
 * and fee text use it for resources and translation. The warning list is only ever appended to, so
 * repeated calls on one instance accumulate warnings.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;
import android.text.Html;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPay;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPayVariableCharge;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.utils.Translator;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AutoPayNewStyleVariableInfoGetWs extends WebServiceUtil {

	private String mCustomNarrative = "";
	private String mServiceFee = "";
	private String mServiceFeeInfoText = "";
	private String mTermMessage = "";
	/**
	 * The list is final and only added to, so warnings from earlier calls on this instance remain.
	 */
	private final ArrayList<String> mWarnings = new ArrayList<>();
	private Activity mActivity = null;

	public String getCustomNarrative() {
		return mCustomNarrative;
	}

	public String getServiceFee() {
		return mServiceFee;
	}

	public String getServiceFeeInfoText() {
		return mServiceFeeInfoText;
	}

	public String getTermMessage() { return mTermMessage; }

	/**
	 * Returns the live list, so changes made by the caller show up here.
	 */
	public ArrayList<String> getWarnings() {
		return mWarnings;
	}

	public void endElement(String uri, String localName, String name)
			throws SAXException {

		super.endElement(uri, localName, name);

		if (localName.equalsIgnoreCase("CustomNarrative")) {
			try {
				mCustomNarrative = URLDecoder.decode(mCurrentValue, "UTF-8");
				mCustomNarrative = Common.fromHtml(mCustomNarrative).toString();

			} catch (Exception e) {
				mCustomNarrative = "";
			}

		} else if (localName.equalsIgnoreCase("ServiceFee")) {
			// ServiceFee and TermMessage only have HTML stripped and are not URL-decoded, unlike
			// the narrative and warnings.
			mServiceFee = Html.fromHtml(mCurrentValue).toString();

		} else if (localName.equalsIgnoreCase("ServiceFeeInfoText")) {
			mServiceFeeInfoText = Html.fromHtml(mCurrentValue).toString();
			mServiceFeeInfoText = Translator.translateContent(mActivity, mServiceFeeInfoText);
		} else if (localName.equalsIgnoreCase("TermMessage")) {
			mTermMessage = Html.fromHtml(mCurrentValue).toString();
		} else if (localName.equalsIgnoreCase("Warning")) {

			try {
				String warning = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();

				if (warning != null && !warning.isEmpty()) {

					warning = warning.trim();

					// The match and the removal both ignore case, so only the custom remark is kept
					// in front of the rest of the text.
					if (warning.toLowerCase().contains("your first payment will be on")) {
						String textRemark = warning.replaceAll("(?i)your first payment will be on", "");
						String customRemark = mActivity.getString(R.string.payment_autopay_first_payment);
						// For "Your first payment will be on the 5th", the phrase is removed and
						// the custom remark is placed directly before " the 5th", keeping the
						// leading space.
						warning = String.format("%s%s", customRemark, textRemark);
					}

					if (!warning.isEmpty()) {
						warning = Translator.translateContent(mActivity, warning);
						mWarnings.add(warning);
					}
				}

			} catch (UnsupportedEncodingException e) {
				Common.logException(e);
			}

		} else if (localName.equalsIgnoreCase("Error")) {

			try {
				// Both the literal "<br \>" and the two-character sequence backslash-n become real
				// newlines. Each resulting line is then rewritten as a "- " bullet ending in a
				// newline.
				mErrorMessage = URLDecoder.decode(mCurrentValue, "UTF-8");
				mErrorMessage = mErrorMessage.replace("<br \\>", "\n");
				mErrorMessage = mErrorMessage.replace("\\n", "\n");

				StringBuilder sb = new StringBuilder();
				String[] errorLines = mErrorMessage.split("\n");
				for (String m : errorLines) {

					// For "Charge A: choose a payment percent between 1 and 100 - extra", the text
					// before "-" is split on ":" and " choose a payment percent between 1 and 100
					// " is translated. It is then followed by " - " and the missing-percent
					// resource. A line with no "-" adds nothing, and a line with no ":" keeps its
					// text untranslated.
					if (m.contains("choose a payment percent between")) {

						String[] msgSplit = m.split("-");
						if (msgSplit != null && msgSplit.length > 1) {
							String msgContent = msgSplit[0];
							msgSplit = msgContent.split(":");
							if (msgSplit != null && msgSplit.length > 1) {
								msgContent = msgSplit[1];
								msgContent = Translator.translateContent(mActivity, msgContent);
							}
							sb.append("- ");
							sb.append(String.format("%s - %s", msgContent, mActivity.getString(R.string.payment_autopay_variable_percent_missing)));
							sb.append("\n");
						}
					} else if (m.contains("Please enter pay on in the range 1-31")) {
						sb.append("- ");
						sb.append(mActivity.getString(R.string.payment_autopay_variable_pay_day_invalid_1));
						sb.append("\n");
					} else if (m.contains("Pay on day must be between start date and end date")) {
						sb.append("- ");
						sb.append(mActivity.getString(R.string.payment_autopay_variable_pay_day_invalid_2));
						sb.append("\n");
					} else {
						String msg = Translator.translateErrorMessage(mActivity, m);
						msg = Translator.translateContent(mActivity, msg);
						sb.append("- ");
						sb.append(msg);
						sb.append("\n");
					}
				}

				// The finished message ends with a newline after the last bullet.
				mErrorMessage = sb.toString();

			} catch (UnsupportedEncodingException e) {
				Common.logException(e);
			}
		}
	}

	/**
	 * Sends every charge with the autopay's international-ACH flag and fills the getters and the
	 * error message from the reply; exceptions propagate to the caller.
	 */
	public void getNewStyleAutoPayVariableInfo(Activity act, ArrayList<AutoPayVariableCharge> listCharges, AutoPay autopay) throws Exception {

		// set activity
		mActivity = act;

		List<NameValuePair> params = new ArrayList<>();
		params.add(new NameValuePair("requestType", "GetNewStyleAutoPayVariableInfo"));
		String chargeCount = Integer.toString(listCharges.size());
		params.add(new NameValuePair("ChargeCount", chargeCount));
		String isInternationalAddACHWorkflow = autopay.isInternationalAddACHWorkflow() ? "true" : "false";
		params.add(new NameValuePair("IsInternationalAddACHWorkflow", isInternationalAddACHWorkflow));

		for(int i=0; i < listCharges.size(); i++) {
			AutoPayVariableCharge v = listCharges.get(i);

			// Field names here append the index with no underscore, e.g. ChargeId0 and PaymentId0
			// for the first charge.
			String chargeId_Name = "ChargeId" + i;
			String chargeId_Value = Long.toString(v.getChargeId());
			params.add(new NameValuePair(chargeId_Name, chargeId_Value));

			String paymentId_Name = "PaymentId" + i;
			String paymentId_Value = Long.toString(v.getPaymentId());
			params.add(new NameValuePair(paymentId_Name, paymentId_Value));

			String paymentAccount_Name = "PaymentAccount" + i;
			String paymentAccount_Value = v.getSelectedAccountUnmasked();
			params.add(new NameValuePair(paymentAccount_Name, paymentAccount_Value));

			String startDate_Name = "StartDate" + i;
			String startDate_String = Formatter.fromCalendarToString(v.getStartDate(), "M/d/yyyy");
			params.add(new NameValuePair(startDate_Name, startDate_String));

			String endDate_Name = "EndDate" + i;
			String endDate_String = Formatter.fromCalendarToString(v.getEndDate(), "M/d/yyyy");
			params.add(new NameValuePair(endDate_Name, endDate_String));

			String payOnDay_Name = "PayOnDay" + i;
			String payOnDay_Value = Integer.toString(v.getPayOnDay());
			params.add(new NameValuePair(payOnDay_Name, payOnDay_Value));

			String percentage_Name = "Percentage" + i;
			// The percentage is sent as a whole number, while the max amount is sent with two
			// decimals in the US format.
			String percentage_Value = Integer.toString(v.getPercentage());
			params.add(new NameValuePair(percentage_Name, percentage_Value));

			String maxAmount_Name = "MaxAmount" + i;
			String maxAmount_Value = String.format(Locale.US, "%.2f", v.getMaxAmount());
			params.add(new NameValuePair(maxAmount_Name, maxAmount_Value));

			String wasEdited_Name = "WasEdited" + i;
			// Every charge is flagged as edited, whatever its state.
			String wasEdited_Value = "true";
			params.add(new NameValuePair(wasEdited_Name, wasEdited_Value));

			String selectedLeaseStart_Name = "HasSelectedLeaseStart" + i;
			String selectedLeaseStart_Value = v.hasSelectedLeaseStartDate() ? "true" : "false";
			params.add(new NameValuePair(selectedLeaseStart_Name, selectedLeaseStart_Value));

			String selectedLeaseEnd_Name = "HasSelectedLeaseEnd" + i;
			String selectedLeaseEnd_Value = v.hasSelectedLeaseEndDate() ? "true" : "false";
			params.add(new NameValuePair(selectedLeaseEnd_Name, selectedLeaseEnd_Value));
		}

		// Credentials are added last, and the list is reassigned from the returned value.
		params = WebServiceUtil.setUsernamePassword(act, params);
		String response = httpPost(act, params);

		// process xml
		if(response.length() > 0) {

			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			StringReader srin = new StringReader(response);
			InputSource isa = new InputSource(srin);
			parser.parse(isa, this);
		}
	}
}
