/*
 * Fetches a property's FAQ list and custom narrative from the web service, using this object as
 * the SAX handler for the reply. getFAQs(Activity) resets the state, posts a GetFAQs request and
 * parses the XML. During the parse, startElement opens a PropertyFAQ in mFAQ and endElement fills
 * it and appends finished entries to mFAQs. Callers read the results through getFAQs() and
 * getCustomNarrative() once the request returns.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.PropertyFAQ;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PropertyFAQGetWs extends WebServiceUtil
{
	/**
	 * Final, so the same list instance is returned across requests; it is cleared rather than
	 * replaced.
	 */
	private final ArrayList<PropertyFAQ> mFAQs;
	private PropertyFAQ mFAQ;
	private String mCustomNarrative;
	
	public PropertyFAQGetWs()
	{
		super();
		
		mFAQ = new PropertyFAQ();
		mFAQs = new ArrayList<>();
	}

	public ArrayList<PropertyFAQ> getFAQs()
	{
		return mFAQs;
	}

	public String getCustomNarrative()
	{
		return mCustomNarrative;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
		
		if( localName.equalsIgnoreCase("FAQs") )
		{
			mFAQs.clear();
		}
		else if( localName.equalsIgnoreCase("FAQ") )
		{
			mFAQ = new PropertyFAQ();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		super.endElement(uri, localName, qName);
		
		if( localName.equalsIgnoreCase("FAQ") )
		{
			// An entry is kept only when both question and answer are non-null and non-empty; any
			// other entry is dropped without notice.
			if( mFAQ != null && mFAQ.getQuestion() != null && mFAQ.getQuestion().length() > 0 &&
				mFAQ.getAnswer() != null && mFAQ.getAnswer().length() > 0 )
				mFAQs.add(mFAQ);
			
			// Nulling the entry makes Question or Answer elements outside a FAQ element do
			// nothing.
			mFAQ = null;
		}
		else if( localName.equalsIgnoreCase("Question") )
		{
			if( mFAQ != null )
				mFAQ.setQuestion(mCurrentValue);
		}
		else if( localName.equalsIgnoreCase("Answer") )
		{
			if( mFAQ != null )
			{
				// Strips every img tag from the answer, so "Hi<img src='a.png'/>there" becomes
				// "Hithere".
				mCurrentValue = mCurrentValue.replaceAll("<img[^>]*>", "");
				mFAQ.setAnswer(mCurrentValue);
			}
		}
		else if( localName.equalsIgnoreCase("CustomNarrative") )
		{
			try
			{
				// The value is URL-decoded and then passed through Common.fromHtml. Any failure,
				// such as a malformed percent escape, leaves an empty narrative instead of null.
				mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			}
			catch( Exception e )
			{
				mCustomNarrative = "";
			}
		}
	}
	
	public void getFAQs(Activity activity) throws Exception
	{
		// clear current buffer
		mFAQs.clear();
		mFAQ = new PropertyFAQ();
		
		// build request parameters
		List<NameValuePair> nameValuePairs = new ArrayList<>(1);
		nameValuePairs.add(new NameValuePair("requestType", "GetFAQs"));
		nameValuePairs = WebServiceUtil.setUsernamePassword(activity, nameValuePairs);
		
		// make web service request
		String xml = httpPost(activity, nameValuePairs);
		
		// parse XML
		if( xml.length() > 0 )
		{
			// process XML file
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which every element check in
			// the handler methods compares against.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			InputSource inSource = new InputSource(new StringReader(xml));
			sp.parse(inSource, this);	
		}
	}
}
