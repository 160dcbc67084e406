/*
 * Deletes a fixed-amount auto-payment by posting its id, with the list passed through
 * setUsernamePassword, to the web service. The reply is parsed with this object as handler, and
 * since no SAX callbacks are overridden here, only the inherited handling applies.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class AutoPayNewStyleFixedDeleteWs extends WebServiceUtil {
	/**
	 * Set through setPaymentId before the delete call; if left unset, it is sent as "0".
	 */
	private long mPaymentId;

	public void setPaymentId(long paymentId) {
		mPaymentId = paymentId;
	}

	public void deleteNewStyleAutoPayFixed(Activity activity) throws Exception {
		List<NameValuePair> nameValuePairs;

		// Add name value pairs
		nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new NameValuePair("requestType", "DeleteNewStyleAutoPayFixed"));
		nameValuePairs.add(new NameValuePair("PaymentId", Long.toString(mPaymentId)));

		String response = httpPost(activity, setUsernamePassword(activity,
				nameValuePairs));
		// An empty reply is not parsed.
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
