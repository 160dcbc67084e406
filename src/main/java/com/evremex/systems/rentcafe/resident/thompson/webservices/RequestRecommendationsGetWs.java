/*
 * Posts a work-order description to the service and keeps the suggested priority, category and
 * solution text from the reply. getRecommendations resets the three values, posts the description
 * and parses the XML reply with this instance, after which the getters return what was found.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RequestRecommendationsGetWs extends WebServiceUtil {

	// Private members.
	private String mRecommendations = "";
	private String mSuggestedCategory = "";
	private String mSuggestedPriority = "";

	// Public methods.
	public String getRecommendations() {
		return mRecommendations;
	}
	
	public String getSuggestedCategory() {
		return mSuggestedCategory;
	}
	
	public String getSuggestedPriority() {
		return mSuggestedPriority;
	}

	// Overridden methods.
	@Override
	public void startElement(String namespaceURI, String localName, String rawName, Attributes atts) throws SAXException {
		// Only delegates to the base handler; every value is taken when its element closes.
		super.startElement(namespaceURI, localName, rawName, atts);
	}
	
	/**
	 * Each matching tag overwrites its value, so if a reply holds several Priority, Category or
	 * Solution elements the last one wins; a tag missing from the reply leaves the empty value set
	 * before the request.
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String rawName) throws SAXException {
		super.endElement(namespaceURI, localName, rawName);
		
		if (localName.equalsIgnoreCase("Priority")) {
			mSuggestedPriority = mCurrentValue;
		}
		else if (localName.equalsIgnoreCase("Category")) {
			mSuggestedCategory = mCurrentValue;
		}
		else if (localName.equalsIgnoreCase("Solution")) {
			mRecommendations = mCurrentValue;
		}
	}

	// Request methods.
	public void getRecommendations(Activity activity, String fullDescription) throws Exception {
		mRecommendations = "";
		mSuggestedCategory = "";
		mSuggestedPriority = "";
		
		List<WebServiceUtil.NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new WebServiceUtil.NameValuePair("requestType", "GetVirtuosoRecommendations"));
		nameValuePairs.add(new WebServiceUtil.NameValuePair("FullDesc", fullDescription));

		String xmlResult = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
		if (xmlResult.length() > 0) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			parser.parse(new InputSource(new StringReader(xmlResult)), this);
		}
	}
}
