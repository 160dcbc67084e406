/*
 * Loads the resident's advocacy profile, the option lists it offers and its FAQ entries into one
 * ResidentAdvocacy. getResAdvocacyInfo(Activity) resets the FAQ state and the profile, posts a
 * GetAdvocacyInfo request and parses the XML reply with this object as SAX handler. startElement
 * opens a new profile or FAQ entry. endElement copies each child value into the current FAQ entry
 * or into the profile, and when AdvocacyFAQs closes it hands the collected FAQ list to the
 * profile. getResidentAdvocacyAdvocacy() returns the profile afterwards.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.PropertyFAQ;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentAdvocacy;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PropertyResAdvocacyGetWs extends WebServiceUtil
{
	/**
	 * Entries reuse PropertyFAQ: an AdvocacyFAQ's Title is stored as the question and its
	 * Description as the answer.
	 */
	private final ArrayList<PropertyFAQ> mFAQs;
	private PropertyFAQ mFAQ;
	private ResidentAdvocacy mResAdvocacy;

	public PropertyResAdvocacyGetWs()
	{
		super();

		mFAQ = new PropertyFAQ();
		mFAQs = new ArrayList<>();
	}

	public ResidentAdvocacy getResidentAdvocacyAdvocacy()
	{
		return mResAdvocacy;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);

		if( localName.equalsIgnoreCase("AdvocacyInfo") )
		{
			// An AdvocacyInfo element replaces the profile created in getResAdvocacyInfo, so
			// profile values read before it are discarded.
			mResAdvocacy = new ResidentAdvocacy();
		}
		else if( localName.equalsIgnoreCase("AdvocacyFAQs") )
		{
			mFAQs.clear();
		}
		else if( localName.equalsIgnoreCase("AdvocacyFAQ") )
		{
			mFAQ = new PropertyFAQ();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);

		if( localName.equalsIgnoreCase("AdvocacyFAQs") )
		{
			// mFAQs itself is passed to setFAQs, and it is the same list that the next
			// AdvocacyFAQs start or the next request clears.
			if( mFAQs != null )
				mResAdvocacy.setFAQs(mFAQs);
		}
		else if( localName.equalsIgnoreCase("AdvocacyFAQ") )
		{
			// As with the plain FAQ list, an entry is kept only when both question and answer are
			// non-null and non-empty.
			if( mFAQ != null && mFAQ.getQuestion() != null && mFAQ.getQuestion().length() > 0 &&
				mFAQ.getAnswer() != null && mFAQ.getAnswer().length() > 0 )
				mFAQs.add(mFAQ);

			mFAQ = null;
		}
		else if( localName.equalsIgnoreCase("Title") )
		{
			if( mFAQ != null )
				mFAQ.setQuestion(mCurrentValue);
		}
		else if( localName.equalsIgnoreCase("Description") )
		{
			if( mFAQ != null )
			{
				// Removes img tags and then replaces each two-character backslash-n sequence with
				// a break tag before storing the answer.
				mCurrentValue = mCurrentValue.replaceAll("<img[^>]*>", "");
				mCurrentValue = mCurrentValue.replace("\\n", "<br \\>");
				mFAQ.setAnswer(mCurrentValue);
			}
		}
		else if( localName.equalsIgnoreCase("AvailableInterests") )
		{
			// Option lists arrive caret-separated, so "Yoga^Hiking" becomes ["Yoga", "Hiking"],
			// and an empty value gives a one-element list holding an empty string. The selected
			// lists below use the same format, and PropertyResAdvocacySaveWs joins them back the
			// same way.
			mResAdvocacy.setAvailableInterests(Arrays.asList(mCurrentValue.split("\\^")));
		}
		else if( localName.equalsIgnoreCase("AvailablePetTypes") )
		{
			mResAdvocacy.setAvailablePetTypes(Arrays.asList(mCurrentValue.split("\\^")));
		}
		else if( localName.equalsIgnoreCase("AvailableCommuteTypes") )
		{
			mResAdvocacy.setAvailableCommuteTypes(Arrays.asList(mCurrentValue.split("\\^")));
		}
		else if( localName.equalsIgnoreCase("NickName") )
		{
			mResAdvocacy.setNickName(mCurrentValue);
		}
		else if( localName.equalsIgnoreCase("SMSPhoneNumber") )
		{
			mResAdvocacy.setSmsPhoneNumber(mCurrentValue);
		}
		else if( localName.equalsIgnoreCase("ProfilePhotoUrl") )
		{
			try
			{
				// Decoded and converted like the FAQ narrative; on failure the stack trace is
				// printed and the image URL is left as it was.
				mResAdvocacy.setProfileImageUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
		else if( localName.equalsIgnoreCase("HasAdvocacyProfile") )
		{
			mResAdvocacy.setHasProfile(Boolean.parseBoolean(mCurrentValue));
		}
		else if( localName.equalsIgnoreCase("BedCount") )
		{
			try
			{
				// A missing or non-numeric bed count falls back to 0.
				mResAdvocacy.setBedCount(Integer.parseInt(mCurrentValue));
			}
			catch( Exception e )
			{
				mResAdvocacy.setBedCount(0);
			}
		}
		else if( localName.equalsIgnoreCase("Interests") )
		{
			mResAdvocacy.setSelectedInterests(Arrays.asList(mCurrentValue.split("\\^")));
		}
		else if( localName.equalsIgnoreCase("Pets") )
		{
			mResAdvocacy.setSelectedPetTypes(Arrays.asList(mCurrentValue.split("\\^")));
		}
		else if( localName.equalsIgnoreCase("Commute") )
		{
			mResAdvocacy.setSelectedCommuteTypes(Arrays.asList(mCurrentValue.split("\\^")));
		}
		else if( localName.equalsIgnoreCase("IsInvited") )
		{
			// Like the other flags here, only "true" in any letter case gives true.
			mResAdvocacy.setInvited(Boolean.parseBoolean(mCurrentValue));
		}
		else if( localName.equalsIgnoreCase("IsActive") )
		{
			mResAdvocacy.setActive(Boolean.parseBoolean(mCurrentValue));
		}
		else if( localName.equalsIgnoreCase("DisableProfilePhoto") )
		{
			mResAdvocacy.setHideProfilePic(Boolean.parseBoolean(mCurrentValue));
		}
	}

	public void getResAdvocacyInfo(Activity activity) throws Exception
	{
		// clear current buffer
		mFAQs.clear();
		mFAQ = new PropertyFAQ();
		// Created up front so that profile elements arriving outside AdvocacyInfo still have an
		// object to write to, and the getter never returns a profile from an earlier request.
		mResAdvocacy = new ResidentAdvocacy();

		// build request parameters
		List<NameValuePair> nameValuePairs = new ArrayList<>(1);
		nameValuePairs.add(new NameValuePair("requestType", "GetAdvocacyInfo"));
		nameValuePairs = WebServiceUtil.setUsernamePassword(activity, nameValuePairs);

		// make web service request
		String xml = httpPost(activity, nameValuePairs);

		// parse XML
		if( xml.length() > 0 )
		{
			// process XML file
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness is needed for localName to be set, and every element check
			// compares it.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			InputSource inSource = new InputSource(new StringReader(xml));
			sp.parse(inSource, this);
		}
	}
}
