/*
 * Fetches the property's check deposit settings with a GetCheckScanConfig request and keeps two
 * flags from the reply. getCheckScanConfigs posts the request with the login and parses the reply
 * with this object as the SAX handler. endElement sets each flag when its element closes, and the
 * getters are read after the call returns.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The property's check deposit settings: whether deposits are refused outright, and whether money
 * orders are left out of the document types.
 */
public class CheckScanConfigGetWs extends WebServiceUtil {

	/**
	 * Neither flag is reset before a request, so an empty reply or a missing element leaves the
	 * previous call's value, or false on a new instance.
	 */
	private boolean mDisallowPayment = false;
	private boolean mExcludeMoneyOrder = false;

	public boolean getDisallowPaymentVal() {
		return mDisallowPayment;
	}

	public boolean getExcludeMoneyOrderVal() {
		return mExcludeMoneyOrder;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		// The comparison ignores case, so "disallowpayment" matches as well.
		if (localName.equalsIgnoreCase("DisallowPayment")) {
			mDisallowPayment = Formatter.fromStringToBoolean(mCurrentValue);
		} else if (localName.equalsIgnoreCase("ExcludeMoneyOrder")) {
			mExcludeMoneyOrder = Formatter.fromStringToBoolean(mCurrentValue);
		}
	}

	public void getCheckScanConfigs(Activity context) throws Exception {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new NameValuePair("requestType", "GetCheckScanConfig"));
		params = setUsernamePassword(context, params);
		String response = httpPost(context, params);
		if (response.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(response)), this);
		}
	}
}
