/*
 * Asks the server to resend an SMS confirmation by posting a ResendSMSConfirmation request after
 * setUsernamePassword. Any reply is run through SAX with this object as handler, and this class
 * adds no element handling of its own.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class ProfileSMSConfirmationSendWs extends WebServiceUtil {
	/**
	 * Asks the RentCafe API to resend the SMS confirmation
	 * @throws Exception 
	 */
	public void resendSMSConfirmation(Activity activity) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair("requestType", "ResendSMSConfirmation"));
		
		String xml = httpPost(activity, setUsernamePassword(activity, params));
		// An empty reply is not parsed at all.
		if(xml.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			
			InputSource inStream = new InputSource(new StringReader(xml));
			sp.parse(inStream, this);
		}
	}	
}
