package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.CreditCardAccount;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Deletes a saved card; the reply is parsed only through the base class handlers.
 */
public class PaymentCreditCardDeleteWs extends WebServiceUtil {

	public void deleteCreditCard(Activity a, CreditCardAccount ca) throws Exception {
		// Build the request parameters
		List<NameValuePair> pairs = new ArrayList<>();
		pairs.add(new NameValuePair("requestType", "DeleteCreditCard"));
		pairs.add(new NameValuePair("CardId", Long.toString(ca.getCardId())));
		// Any card type other than credit card is sent as "db".
		pairs.add(new NameValuePair("CardType", ca.getCardType() == Common.PaymentType.CreditCard ? "cc" : "db"));

		pairs = setUsernamePassword(a, pairs);

		// Perform the WebService call to get the data back
		String sRetVal = httpPost(a, pairs);	

		if (sRetVal.length() > 0) {
			// Create SAX parser and parse the XML data returned
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			
			// Specify all of the XML data to parse
			InputSource inputSource = new InputSource(new StringReader(sRetVal));
			sp.parse(inputSource, this);
		}
	}
}
