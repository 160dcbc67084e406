/*
 * Uploads a signature for a work order to the web service.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class RequestSignatureSaveWs extends WebServiceUtil {

	// Public methods.
	public void saveSignature(Activity activity, String workOrderId, String signature) throws Exception {
		// The work order is named by WOId and the signature travels as a string parameter; an
		// empty reply skips parsing, and any other reply is read only by the inherited handler,
		// since this class keeps no result.
		List<WebServiceUtil.NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new WebServiceUtil.NameValuePair("requestType", "UploadWOSignature"));
		nameValuePairs.add(new WebServiceUtil.NameValuePair("WOId", workOrderId));
		nameValuePairs.add(new WebServiceUtil.NameValuePair("WOSignature", signature));
		
		String xmlResult = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
		if (xmlResult.length() > 0) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			parser.parse(new InputSource(new StringReader(xmlResult)), this);
		}
	}
}
