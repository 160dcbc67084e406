/*
 * Downloads the property's team list and turns each Member element of the XML reply into a
 * TeamMember. getTeamMembers(Activity) clears the list, posts a GetMeetTheTeam request and parses
 * the reply with this object as the SAX handler. startElement opens a new member, and endElement
 * copies each child value into it and appends it when Member closes. The no-argument
 * getTeamMembers() then returns the filled list.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.TeamMember;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PropertyMeetTheTeamGetWs extends WebServiceUtil
{
	private final ArrayList<TeamMember> mTeamMembers;
	private TeamMember mTeamMember;

	public PropertyMeetTheTeamGetWs()
	{
		super();

		mTeamMember = new TeamMember();
		mTeamMembers = new ArrayList<>();
	}

	public ArrayList<TeamMember> getTeamMembers()
	{
		return mTeamMembers;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);

		// Element names are matched case-insensitively, so "members" and "Members" both reset the
		// list.
		if( localName.equalsIgnoreCase("Members") )
		{
			mTeamMembers.clear();
		}
		else if( localName.equalsIgnoreCase("Member") )
		{
			mTeamMember = new TeamMember();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);

		if( localName.equalsIgnoreCase("Member") )
		{
			// Unlike FAQ entries, every member is kept, whichever of its fields arrived.
			if( mTeamMember != null )
				mTeamMembers.add(mTeamMember);

			// With the member set to null, child elements outside a Member element are ignored.
			mTeamMember = null;
		}
		else if( localName.equalsIgnoreCase("Id") )
		{
			if( mTeamMember != null )
			{
				try
				{
					// A missing or non-numeric Id, for example "abc", falls back to 0 instead of
					// aborting the whole parse.
					mTeamMember.setMemberId(Long.parseLong(mCurrentValue));
				}
				catch( Exception e )
				{
					mTeamMember.setMemberId(0L);
				}
			}
		}
		else if( localName.equalsIgnoreCase("Name") )
		{
			if( mTeamMember != null )
				mTeamMember.setName(mCurrentValue);
		}
		else if( localName.equalsIgnoreCase("Title") )
		{
			if( mTeamMember != null )
				mTeamMember.setTitle(mCurrentValue);
		}
		else if( localName.equalsIgnoreCase("Biography") )
		{
			if( mTeamMember != null )
				mTeamMember.setBiography(mCurrentValue);
		}
		else if( localName.equalsIgnoreCase("Thumbnail") )
		{
			if( mTeamMember != null )
				mTeamMember.setThumbnailUrl(mCurrentValue);
		}
		else if( localName.equalsIgnoreCase("Order") )
		{
			if( mTeamMember != null )
			{
				try
				{
					// Order falls back to 0 in the same way when it is absent or not an integer.
					mTeamMember.setOrder(Integer.parseInt(mCurrentValue));
				}
				catch( Exception e )
				{
					mTeamMember.setOrder(0);
				}
			}
		}
	}

	public void getTeamMembers(Activity activity) throws Exception
	{
		// clear current buffer
		mTeamMembers.clear();
		// A fresh placeholder means child elements read before the first Member have somewhere to
		// go without being added to the list.
		mTeamMember = new TeamMember();

		// build request parameters
		List<NameValuePair> nameValuePairs = new ArrayList<>(1);
		nameValuePairs.add(new NameValuePair("requestType", "GetMeetTheTeam"));
		nameValuePairs = WebServiceUtil.setUsernamePassword(activity, nameValuePairs);

		// make web service request
		String xml = httpPost(activity, nameValuePairs);

		// parse XML
		if( xml.length() > 0 )
		{
			// process XML file
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Without namespace awareness localName may be left empty, and no element check would
			// match.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			InputSource inSource = new InputSource(new StringReader(xml));
			sp.parse(inSource, this);
		}
	}
}
