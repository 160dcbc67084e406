/*
 * Deletes one variable autopay by payment id. Call setPaymentId before
 * deleteNewStyleAutoPayVariable, which posts the id with credentials and parses any XML reply
 * through the inherited handler. Without the setter, the id sent is 0.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class AutoPayNewStyleVariableDeleteWs extends WebServiceUtil {

	// attributes
	private long mPaymentId;

	public void setPaymentId(long paymentId) {
		this.mPaymentId = paymentId;
	}
	
	public void deleteNewStyleAutoPayVariable(Activity act) throws Exception {
		
		List<NameValuePair> params = new ArrayList<>();
		params.add(new NameValuePair("requestType", "DeleteNewStyleAutoPayVariable"));
		params.add(new NameValuePair("PaymentId", Long.toString(mPaymentId)));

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
