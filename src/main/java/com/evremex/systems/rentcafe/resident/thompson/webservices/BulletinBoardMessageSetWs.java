/*
 * Sends a direct message as a SaveBulletinBoardMessage request and parses any reply with the SAX
 * callbacks inherited from WebServiceUtil. The subject, body and encrypted author id are each
 * added only when non-null and non-empty.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.BulletinBoardMessage;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Submits a new direct message.
 */
public class BulletinBoardMessageSetWs extends WebServiceUtil {

	public void setBulletinBoardMessage(Activity context, BulletinBoardMessage message) throws Exception {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new NameValuePair("requestType", "SaveBulletinBoardMessage"));
		// A null message is accepted; then only the request type and the credentials are sent.
		if (message != null && message.getSubject() != null && message.getSubject().length() > 0) {
			params.add(new NameValuePair("MessageSubject", message.getSubject()));
		}
		if (message != null && message.getMessage() != null && message.getMessage().length() > 0) {
			params.add(new NameValuePair("MessageContent", message.getMessage()));
		}
		if (message != null && message.getAuthorPmUserExIdEncrypted() != null && message.getAuthorPmUserExIdEncrypted().length() > 0) {
			params.add(new NameValuePair("MessageAuthorIdEncrypted", message.getAuthorPmUserExIdEncrypted()));
		}
		// Credentials are added last, after the message fields, and the returned list is the one
		// posted.
		params = setUsernamePassword(context, params);
		String response = httpPost(context, params);

		// process the response
		if (response.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(response)), this);
		}
	}

}
