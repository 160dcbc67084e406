/*
 * Downloads the list of custom pages and turns each one into a CustomPage.
 * getCustomPages(activity) clears the list, posts a GetCustomPages request with credentials, and
 * parses any non-empty reply with this object as the SAX handler. startElement opens a page for
 * each CustomPage element. endElement fills in its caption, decoded data and URL, deep-link flag,
 * hmy and type, and adds the page to the list when its element closes if it has content.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.CustomPage;
import com.evremex.systems.rentcafe.resident.thompson.classes.CustomPage.CustomPageType;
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

public class CustomPagesWs extends WebServiceUtil {
	private CustomPage mCustomPage;
	private final ArrayList<CustomPage> mCustomPages = new ArrayList<CustomPage>();

	public ArrayList<CustomPage> getCustomPages() {
		return mCustomPages;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Opening tags are matched case-sensitively here, while closing tags below are matched
		// ignoring case.
		if(localName.equals("CustomPages")) {
			mCustomPages.clear();
		} else if(localName.equals("CustomPage")) {
			mCustomPage = new CustomPage();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		if(localName.equalsIgnoreCase("CustomPage")) {
			// A page is kept when it has both a non-empty caption and non-empty data, or when it
			// has a non-empty URL. Because && binds before ||, a page with only a URL is kept even
			// without a caption.
			if (mCustomPage != null && mCustomPage.getCaption() != null && mCustomPage.getCaption().length() > 0 && mCustomPage.getData() != null && mCustomPage.getData().length() > 0 || mCustomPage.getUrl() != null && mCustomPage.getUrl().length() > 0)
				mCustomPages.add(mCustomPage);
		} else if (localName.equalsIgnoreCase("Caption")) {
			if (mCustomPage != null)
				mCustomPage.setCaption(mCurrentValue);
		} else if (localName.equalsIgnoreCase("Data")) {
			// Data and URL arrive URL-encoded and are decoded as UTF-8, so "%20" and "+" both
			// become a space. A decoding failure is logged and leaves the field unset.
			try {
				if (mCustomPage != null)
					mCustomPage.setData(URLDecoder.decode(mCurrentValue, "UTF-8"));
			} catch (Exception ex) {
				Common.logException(ex);
			}
		} else if (localName.equalsIgnoreCase("Url")) {
			try {
				if (mCustomPage != null)
					mCustomPage.setUrl(URLDecoder.decode(mCurrentValue, "UTF-8"));
			} catch (Exception ex) {
				Common.logException(ex);
			}
		} else if (localName.equalsIgnoreCase("IsDeepLink")) {
			// Only the text "1" marks a deep link; "true" gives false.
			if (mCustomPage != null)
				mCustomPage.setIsDeepLink(mCurrentValue.equalsIgnoreCase("1"));
		} else if (localName.equalsIgnoreCase("hmy")) {
			if (mCustomPage != null)
				mCustomPage.setHmy(Long.parseLong(mCurrentValue));
		} else if (localName.equalsIgnoreCase("Type")) {
			if (mCustomPage != null) {
				// Type is matched by substring, ignoring case, in this order: "custompage", then
				// "document", then "itemofinterest". Text that matches none of them leaves the
				// type unchanged.
				if (mCurrentValue.toLowerCase().contains("custompage")) {
					mCustomPage.setType(CustomPageType.CustomPage);
				} else if (mCurrentValue.toLowerCase().contains("document")) {
					mCustomPage.setType(CustomPageType.Document);
				} else if (mCurrentValue.toLowerCase().contains("itemofinterest")) {
					mCustomPage.setType(CustomPageType.ItemOfInterest);
				}
			}
		}
	}

	public void getCustomPages(Activity activity) throws Exception {
		// Cleared up front, so a reply that is empty or has no pages leaves an empty list instead
		// of the previous results.
		mCustomPages.clear();

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		NameValuePair nameValuePair = null;
		nameValuePair = new NameValuePair("requestType", "GetCustomPages");
		nameValuePairs.add(nameValuePair);

		nameValuePairs = WebServiceUtil.setUsernamePassword(activity,
				nameValuePairs);

		String response = httpPost(activity, nameValuePairs);

		if (response.length() > 0) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();

			StringReader stringReader = new StringReader(response);
			InputSource inputSource = new InputSource(stringReader);
			saxParser.parse(inputSource, this);
		}
	}
}
