/*
 * Posts a property review, made up of title, reviewer name, email, message and per-category
 * ratings, as a SavePropertyReview request. It then runs the reply through the SAX handler
 * methods, which only defer to WebServiceUtil.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PropertyReviewSaveWs extends WebServiceUtil
{
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		super.endElement(uri, localName, qName);
	}
	
	public void savePropertyReview(Activity activity, String title, String name, String email, String comment, HashMap<String, Integer> categories) throws Exception
	{
		// build request parameters
		List<NameValuePair> nameValuePairs = new ArrayList<>(1);
		
		nameValuePairs.add(new NameValuePair("requestType", "SavePropertyReview"));
		nameValuePairs.add(new NameValuePair("ReviewTitle", title));
		nameValuePairs.add(new NameValuePair("ReviewName", name));
		nameValuePairs.add(new NameValuePair("ReviewEmail", email));
		nameValuePairs.add(new NameValuePair("ReviewMessage", comment));
		
		// The count sent is the number of categories, and it matches the number of numbered name
		// and rating pairs added below.
		String temp = Integer.toString(categories.keySet().size());
		nameValuePairs.add(new NameValuePair("ReviewCategoryCount", temp));
		
		Set<String> categoriesKey = categories.keySet();
		// Keys are copied into a list so they can be read by index alongside the 1-based parameter
		// suffix. Their order is the HashMap's iteration order, which is not fixed.
		ArrayList<String> keys = new ArrayList<>(categoriesKey);
		for( int i=0; i<categories.keySet().size(); i++ )
		{
			String category = keys.get(i);
			int rating = categories.get(category);
			
			// For example, {"Staff"=5, "Noise"=3} may send ReviewCategoryName1=Staff,
			// ReviewRating1=5, ReviewCategoryName2=Noise and ReviewRating2=3. Locale.US keeps the
			// suffix digits ASCII whatever the device locale.
			temp = String.format(Locale.US, "ReviewCategoryName%d", i+1);
			nameValuePairs.add(new NameValuePair(temp, category));
			
			temp = String.format(Locale.US, "ReviewRating%d", i+1);
			nameValuePairs.add(new NameValuePair(temp, Integer.toString(rating)));
		}
		
		nameValuePairs = WebServiceUtil.setUsernamePassword(activity, nameValuePairs);
		
		// make web service request
		String xml = httpPost(activity, nameValuePairs);
		
		// parse XML
		if( xml.length() > 0 )
		{
			// process XML file
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			InputSource inSource = new InputSource(new StringReader(xml));
			// The reply is parsed but nothing is stored; a parse error still propagates to the
			// caller as an exception.
			sp.parse(inSource, this);	
		}
	}
}
