/*
 * Opts the resident in to enhanced security and keeps the confirmation page URL from the reply.
 * optInToEnhancedSecurity clears the URL, posts EnhancedSecurityOptIn with the login, and parses
 * the reply with this object as the SAX handler. endElement decodes ConfirmEmailUrl as it closes.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Opts the resident in to enhanced security; the portal answers with the URL of the confirmation
 * page (URL-encoded in ConfirmEmailUrl), which ends at the EvremexOne postback.
 */
public class ProfileEnhancedSecurityOptInWs extends WebServiceUtil
{
	private String mConfirmEmailUrl = "";

	public String getConfirmEmailUrl()
	{
		return mConfirmEmailUrl;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);

		if( localName.equalsIgnoreCase("ConfirmEmailUrl") )
		{
			try
			{
				// URL decoding runs before Common.fromHtml, so the HTML step sees the decoded
				// text; in UTF-8 decoding %2B becomes + and a bare + becomes a space.
				mConfirmEmailUrl = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			}
			catch( Exception e )
			{
				// A failure, such as a malformed % escape that URLDecoder rejects, leaves the URL
				// empty rather than stopping the parse.
				mConfirmEmailUrl = "";
			}
		}
	}

	public void optInToEnhancedSecurity(Activity activity) throws Exception
	{
		mConfirmEmailUrl = "";

		List<NameValuePair> nameValuePairs = new ArrayList<>(1);
		nameValuePairs.add(new NameValuePair("requestType", "EnhancedSecurityOptIn"));
		nameValuePairs = WebServiceUtil.setUsernamePassword(activity, nameValuePairs);

		String xml = httpPost(activity, nameValuePairs);

		if( xml.length() > 0 )
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			InputSource inSource = new InputSource(new StringReader(xml));
			sp.parse(inSource, this);
		}
	}
}
