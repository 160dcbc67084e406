/*
 * Sends a tenant's rating for one work order to the web service.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.thompson.classes.Request;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class RequestRatingUpdateWs extends WebServiceUtil {

	// Request methods.
	public void updateRating(Context context, Request request, int rating) throws Exception {
		// The order is named by the Request's code, the value RequestRatingGetWs fills from WOId,
		// and the rating goes as decimal text, so 4 becomes "4". The reply is parsed with this
		// instance, which adds no tag handling of its own, so nothing is kept from it.
		List<WebServiceUtil.NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new WebServiceUtil.NameValuePair("requestType", "UpdateWORating"));
		nameValuePairs.add(new WebServiceUtil.NameValuePair("WOId", request.getCode()));
		nameValuePairs.add(new WebServiceUtil.NameValuePair("WORating", Integer.toString(rating)));
		
		String xmlResult = httpPost(context, setUsernamePassword(context, nameValuePairs));
		if (xmlResult.length() > 0) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			parser.parse(new InputSource(new StringReader(xmlResult)), this);
		}
	}
}
