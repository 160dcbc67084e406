/*
 * Sends the current settings of a fixed-amount auto-payment to the web service and writes the
 * server's returned values back into that same AutoPayFixedCharge. getNewStyleAutoPayFixedInfo
 * first stores the activity and the charge, because endElement needs both while the XML reply is
 * parsed with this object as handler. Besides the charge fields, the reply fills a custom
 * narrative text and a list of localized warning messages, read afterwards through the getters.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;
import android.text.Html;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPay;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPayFixedCharge;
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

public class AutoPayNewStyleFixedInfoGetWs extends WebServiceUtil {
	/**
	 * This is the caller's own object, updated in place, so getUpdatedFixedCharge returns the same
	 * reference that was passed in.
	 */
	private AutoPayFixedCharge mFixedCharge;
	/**
	 * Ends up as plain text, or empty when the element is missing or fails to decode.
	 */
	private String mCustomNarrative = "";
	/**
	 * The list is never cleared, so calling the request twice on one instance gives warnings from
	 * both replies.
	 */
	private final ArrayList<String> mWarnings = new ArrayList<>();
	private Activity mActivity;

	public AutoPayFixedCharge getUpdatedFixedCharge() {
		return mFixedCharge;
	}

	public String getCustomNarrative() {
		return mCustomNarrative;
	}

	public ArrayList<String> getWarnings() {
		return mWarnings;
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);

		if (localName.equalsIgnoreCase("CustomNarrative")) {
			try {
				// The value is URL-decoded as UTF-8 and then its HTML is reduced to text; any
				// exception from either step leaves the narrative empty.
				mCustomNarrative = URLDecoder.decode(mCurrentValue, "UTF-8");
				mCustomNarrative = Common.fromHtml(mCustomNarrative).toString();
			} catch (Exception e) {
				mCustomNarrative = "";
			}
		} else if (localName.equalsIgnoreCase("PaymentAccount")) {
			mFixedCharge.setSelectedAccountUnmaskedForDisplay(mCurrentValue);
		} else if (localName.equalsIgnoreCase("StartDate")) {
			// Reply dates are parsed with the pattern "M/d/y", while the request sends "M/d/yyyy".
			mFixedCharge.setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
		} else if (localName.equalsIgnoreCase("EndDate")) {
			mFixedCharge.setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
		} else if (localName.equalsIgnoreCase("PayOnDay")) {
			try {
				// A value that cannot be parsed is logged and the charge keeps its earlier value
				// for this field; the same rule holds for both amount fields below.
				mFixedCharge.setPayOnDay(Integer.parseInt(mCurrentValue));
			} catch (Throwable t) {
				Common.logException(t);
			}
		} else if (localName.equalsIgnoreCase("PaymentAmount")) {
			try {
				mFixedCharge.setAmount(Double.parseDouble(mCurrentValue));
			} catch (Throwable t) {
				Common.logException(t);
			}
		} else if (localName.equalsIgnoreCase("TotalPaymentAmount")) {
			try {
				mFixedCharge.setTotalPaymentAmount(Double.parseDouble(mCurrentValue));
			} catch (Throwable t) {
				Common.logException(t);
			}
		} else if (localName.equalsIgnoreCase("ConvenienceFeeAmount")) {
			try {
				mFixedCharge.setConvenienceFeeAmount(Double.parseDouble(mCurrentValue));
			} catch (Throwable t) {
				// Unlike the other numeric fields, a bad convenience fee resets to 0.0 instead of
				// keeping the old value.
				mFixedCharge.setConvenienceFeeAmount(0.0);
			}
		} else if (localName.equalsIgnoreCase("ConvenienceFeeDescription")) {
			mFixedCharge.setConvenienceFeeDescription(mCurrentValue);
		} else if (localName.equalsIgnoreCase("ServiceFee")) {
			final String serviceFee = Html.fromHtml(mCurrentValue).toString();
			mFixedCharge.setServiceFee(serviceFee);
		} else if (localName.equalsIgnoreCase("ServiceFeeInfoText")) {
			String serviceFeeInfo = Html.fromHtml(mCurrentValue).toString();
			// Only the service fee info text is passed through the translator; the service fee and
			// the term message keep the server's wording.
			serviceFeeInfo = Translator.translateContent(mActivity, serviceFeeInfo);
			mFixedCharge.setServiceFeeInfo(serviceFeeInfo);
		} else if (localName.equalsIgnoreCase("TermMessage")) {
			final String termMessage = Html.fromHtml(mCurrentValue).toString();
			mFixedCharge.setTermMessage(termMessage);
		} else if (localName.equalsIgnoreCase("Warning")) {
			try {
				// A malformed percent escape makes URLDecoder throw IllegalArgumentException,
				// which this catch does not handle, so it ends the parse.
				String warning = URLDecoder.decode(mCurrentValue, "UTF-8");
				warning = Common.fromHtml(warning).toString();
				if (warning != null && !warning.isEmpty()) {
					warning = warning.trim();
					// The check and the removal both ignore case, so only the localized prefix
					// remains in front of the rest of the text.
					if (warning.toLowerCase().contains("your first payment will be on")) {
						// For example, "YOUR FIRST PAYMENT WILL BE ON Friday" becomes the
						// localized prefix, a space, then the remaining " Friday".
						warning = warning.replaceAll("(?i)your first payment will be on", "");
						warning = mActivity.getString(R.string.payment_autopay_first_payment) + " " + warning;
					}
					// Warnings left empty after decoding are dropped, and the others are
					// translated before being stored.
					if (!warning.isEmpty()) {
						mWarnings.add(Translator.translateContent(mActivity, warning));
					}
				}
			} catch(UnsupportedEncodingException e) {
				Common.logException(e);
			}
		}
	}

	/**
	 * Both fields must be set before parsing starts, because endElement writes into mFixedCharge
	 * and uses mActivity for strings and translation.
	 */
	public void getNewStyleAutoPayFixedInfo(Activity activity, AutoPayFixedCharge fixedCharge, AutoPay autoPay) throws Exception {
		mActivity = activity;
		mFixedCharge = fixedCharge;

		List<NameValuePair> nameValuePairs;

		// Add name value pairs
		nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new NameValuePair("requestType", "GetNewStyleAutoPayFixedInfo"));
		String value = Long.toString(fixedCharge.getId());
		nameValuePairs.add(new NameValuePair("PaymentId", value));
		value = fixedCharge.getSelectedAccountUnmasked();
		nameValuePairs.add(new NameValuePair("PaymentAccount", value));
		value = Formatter.fromCalendarToString(fixedCharge.getStartDate(), "M/d/yyyy");
		nameValuePairs.add(new NameValuePair("StartDate", value));
		value = Formatter.fromCalendarToString(fixedCharge.getEndDate(), "M/d/yyyy");
		nameValuePairs.add(new NameValuePair("EndDate", value));
		value = Integer.toString(fixedCharge.getPayOnDay());
		nameValuePairs.add(new NameValuePair("PayOnDay", value));
		// Locale.US fixes the decimal point to '.', so 1234.5 is sent as "1234.50" whatever the
		// device locale.
		value = String.format(Locale.US, "%.2f", fixedCharge.getAmount());
		nameValuePairs.add(new NameValuePair("PaymentAmount", value));
		// Boolean flags go out as the literal strings "true" or "false".
		value = fixedCharge.hasSelectedLeaseStartDate() ? "true" : "false";
		nameValuePairs.add(new NameValuePair("HasSelectedLeaseStart", value));
		value = fixedCharge.hasSelectedLeaseEndDate() ? "true" : "false";
		nameValuePairs.add(new NameValuePair("HasSelectedLeaseEnd", value));
		value = autoPay.isInternationalAddACHWorkflow() ? "true" : "false";
		nameValuePairs.add(new NameValuePair("IsInternationalAddACHWorkflow", value));

		String response = httpPost(activity, setUsernamePassword(activity,
				nameValuePairs));
		// An empty reply is not parsed, so the charge and the warnings stay unchanged.
		if (response.length() > 0) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);

			SAXParser saxParser = factory.newSAXParser();

			StringReader sr = new StringReader(response);
			InputSource input = new InputSource(sr);

			saxParser.parse(input, this); // handler
		}
	}

}
