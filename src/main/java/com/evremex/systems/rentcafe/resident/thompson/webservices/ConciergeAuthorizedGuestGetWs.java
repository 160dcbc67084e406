/*
 * Fetches one authorized guest by id from a web service and builds an AuthorizedGuest, with its
 * vehicles, from the XML reply. Callers set the id with setGuestId, call getAuthorizedGuest, then
 * read getGuest. getAuthorizedGuest posts the request and runs a SAX parse with this object as
 * handler. During that parse, startElement opens a new guest or vehicle, and endElement copies the
 * inherited mCurrentValue into whichever one the closing tag belongs to. The mGuest and mVehicle
 * fields carry that state between callbacks, and a vehicle is attached to the guest only when its
 * ResidentGuestVehicle element closes.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.AuthorizedGuest;
import com.evremex.systems.rentcafe.resident.thompson.classes.Vehicle;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergeAuthorizedGuestGetWs extends WebServiceUtil{

	private AuthorizedGuest mGuest;
	/**
	 * Non-null only between the start and end of a ResidentGuestVehicle element; endElement uses
	 * this to decide whether an Id belongs to a vehicle or to the guest.
	 */
	private Vehicle mVehicle;

	/**
	 * Sent as the GuestId parameter; it stays 0 unless setGuestId is called before
	 * getAuthorizedGuest.
	 */
	private int mGuestId = 0;

	public void setGuestId(int guestId)
	{
		mGuestId = guestId;
	}

	/**
	 * Null when the last getAuthorizedGuest call parsed no ResidentGuest element, since that call
	 * clears mGuest first.
	 */
	public AuthorizedGuest getGuest()
	{
		return mGuest;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
	{
		super.startElement(uri, localName, qName, attributes);

		if (localName.equalsIgnoreCase("ResidentGuest"))
		{
			mGuest = new AuthorizedGuest();
		} else if (localName.equalsIgnoreCase("ResidentGuestVehicle"))
		{
			mVehicle = new Vehicle();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		super.endElement(uri, localName, qName);

		if (localName.equalsIgnoreCase("Id"))
		{		
			try {
				// Id appears both in the guest and in each vehicle, so the open vehicle decides
				// the target: "12" inside a vehicle sets vehicle id 12 as a long, and outside it
				// sets guest id 12.
				if (mVehicle != null) {
					mVehicle.setVehicleId(Long.parseLong(mCurrentValue));
				} else {
					mGuest.setGuestId(Integer.parseInt(mCurrentValue));
				}
			} catch (NumberFormatException e) {
				// The fallback resets the id of whichever object the bad value belonged to.
				if (mVehicle != null) {
					mVehicle.setVehicleId(0);
				} else {
					mGuest.setGuestId(0);
				}
			}
		}
		else if (localName.equalsIgnoreCase("PropertyId"))
		{
			// This and the other guest fields below write to mGuest even while a vehicle element
			// is open.
			mGuest.setPropertyId(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("UnitId"))
		{
			mGuest.setUnitId(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("PersonId"))
		{
			mGuest.setTenantId(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("TenantName"))
		{
			mGuest.setTenantName(mCurrentValue);
		}
		//Guest Info Tab
		else if(localName.equalsIgnoreCase("Code"))
		{
			mGuest.setCode(mCurrentValue);
		}
		else if(localName.equalsIgnoreCase("FirstName"))
		{
			mGuest.setFirstName(mCurrentValue);
		}
		else if(localName.equalsIgnoreCase("LastName"))
		{
			mGuest.setLastName(mCurrentValue);
		}
		else if(localName.equalsIgnoreCase("RelationOrFunction"))
		{
			mGuest.setRelation(mCurrentValue);			
		}
		else if(localName.equalsIgnoreCase("RelationOrFunctionSource"))
		{
			// Splits on a literal caret, so "Owner^Guest^Staff" gives three entries; String.split
			// drops trailing empty entries, so "A^B^" gives two.
			mGuest.setRelationList(mCurrentValue.split("\\^"));
		}
		else if(localName.equalsIgnoreCase("AnnounceFlag"))
		{
			// The Flag elements go through Formatter.fromStringToBoolean, unlike the weekday
			// elements further down.
			mGuest.setShouldAnnounceGuest(Formatter.fromStringToBoolean(mCurrentValue));
		}
		else if(localName.equalsIgnoreCase("AuthorizedForKeyFlag"))
		{
			mGuest.setIsAuthorizedForKey(Formatter.fromStringToBoolean(mCurrentValue));
		}
		else if(localName.equalsIgnoreCase("LockoutAssistanceFlag"))
		{
			mGuest.setIsAuthorizedForLockoutAssist(Formatter.fromStringToBoolean(mCurrentValue));
		}
		else if(localName.equalsIgnoreCase("HasKeyFlag"))
		{
			mGuest.setHasKey(Formatter.fromStringToBoolean(mCurrentValue));
		}
		else if(localName.equalsIgnoreCase("InactiveFlag"))
		{
			mGuest.setIsInactive(Formatter.fromStringToBoolean(mCurrentValue));
		}
		else if(localName.equalsIgnoreCase("AccessBlockedFlag"))
		{
			mGuest.setIsBlocked(Formatter.fromStringToBoolean(mCurrentValue));
		}
		else if(localName.equalsIgnoreCase("Notes"))
		{
			mGuest.setNotes(mCurrentValue);
		}
		else if(localName.equalsIgnoreCase("Email"))
		{
			mGuest.setEmail(mCurrentValue);
		}
		else if(localName.equalsIgnoreCase("Phone"))
		{
			mGuest.setPhone(mCurrentValue);
		}
		//Schedule Tab
		else if(localName.equalsIgnoreCase("RecurSchedId"))
		{
			try {
				// This and the other integer fields fall back to 0 on non-numeric text, so an
				// empty element stores 0 rather than stopping the parse.
				mGuest.setRecurringScheduledId(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mGuest.setRecurringScheduledId(0);
			}
		}
		else if(localName.equalsIgnoreCase("DateStart"))
		{
			// The text is read with the pattern MM/dd/yyyy, that is month, day and four-digit year
			// separated by slashes.
			mGuest.setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy", null));	
		}
		else if(localName.equalsIgnoreCase("DateEnd"))
		{
			mGuest.setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy", null));	
		}
		else if(localName.equalsIgnoreCase("RecurType"))
		{
			// Daily is kept when the code is outside 0 to 3. A non-numeric value also keeps
			// Daily.
			AuthorizedGuest.RecurringType recurType = AuthorizedGuest.RecurringType.Daily;			
			int recurTypeValue;
			try {
				recurTypeValue = Integer.parseInt(mCurrentValue);
			} catch (NumberFormatException e) {
				recurTypeValue = 0;
			}

			// Codes map in order: 0 Daily, 1 Weekly, 2 Monthly, 3 Yearly; for example "2" gives
			// Monthly.
			switch(recurTypeValue)
			{
				case 0:
					recurType = AuthorizedGuest.RecurringType.Daily;
					break;
				case 1:
					recurType = AuthorizedGuest.RecurringType.Weekly;
					break;
				case 2:
					recurType = AuthorizedGuest.RecurringType.Monthly;
					break;
				case 3:
					recurType = AuthorizedGuest.RecurringType.Yearly;
					break;
			}			
			mGuest.setRecurType(recurType);
		}
		else if(localName.equalsIgnoreCase("Frequency"))
		{
			try {
				mGuest.setFrequency(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mGuest.setFrequency(0);
			}
		}
		else if(localName.equalsIgnoreCase("Occurence"))
		{
			try {
				mGuest.setOccurrence(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mGuest.setOccurrence(0);
			}
		}
		else if(localName.equalsIgnoreCase("DayOfMonth"))
		{
			try {
				mGuest.setDayOfMonth(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mGuest.setDayOfMonth(0);
			}
		}
		else if(localName.equalsIgnoreCase("WeekDayOfMonth"))
		{
			try {
				mGuest.setWeekDayOfMonth(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mGuest.setWeekDayOfMonth(0);
			}
		}
		else if(localName.equalsIgnoreCase("WeekDay"))
		{
			mGuest.setWeekDay(mCurrentValue);
		}					
		else if(localName.equalsIgnoreCase("Monday"))
		{
			// Boolean.parseBoolean gives true only for "true" in any case, so "1" or "yes" give
			// false for this day and the six below.
			mGuest.setMondaySelected(Boolean.parseBoolean(mCurrentValue));
		}
		else if(localName.equalsIgnoreCase("Tuesday"))
		{
			mGuest.setTuesdaySelected(Boolean.parseBoolean(mCurrentValue));
		}
		else if(localName.equalsIgnoreCase("Wednesday"))
		{
			mGuest.setWednesdaySelected(Boolean.parseBoolean(mCurrentValue));
		}
		else if(localName.equalsIgnoreCase("Thursday"))
		{
			mGuest.setThursdaySelected(Boolean.parseBoolean(mCurrentValue));
		}
		else if(localName.equalsIgnoreCase("Friday"))
		{
			mGuest.setFridaySelected(Boolean.parseBoolean(mCurrentValue));
		}
		else if(localName.equalsIgnoreCase("Saturday"))
		{
			mGuest.setSaturdaySelected(Boolean.parseBoolean(mCurrentValue));
		}	
		else if(localName.equalsIgnoreCase("Sunday"))
		{
			mGuest.setSundaySelected(Boolean.parseBoolean(mCurrentValue));
		}
		else if(localName.equalsIgnoreCase("YearPattern"))
		{
			try {
				mGuest.setYearPattern(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mGuest.setYearPattern(0);
			}
		}
		else if(localName.equalsIgnoreCase("YearDayOfMonth"))
		{
			try {
				mGuest.setYearDayOfMonth(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mGuest.setYearDayOfMonth(0);
			}
		}
		else if(localName.equalsIgnoreCase("YearWeekOfMonth"))
		{		
			try {
				mGuest.setYearWeekOfMonth(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mGuest.setYearWeekOfMonth(0);
			}	
		}
		else if(localName.equalsIgnoreCase("YearDayOfWeek"))
		{
			mGuest.setYearDayOfWeek(mCurrentValue);
		}
		else if(localName.equalsIgnoreCase("MonthOfYear"))
		{
			try {
				mGuest.setMonthOfYear(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mGuest.setMonthOfYear(0);
			}
		}
		//Image Tab
		else if(localName.equalsIgnoreCase("b64String"))
		{
			mGuest.setImage(mCurrentValue);
		}
		//Vehicle Tab
		//for every valid vehicle, add it to mGuest
		else if (localName.equalsIgnoreCase("Make"))
		{
			// Vehicle fields are ignored when no vehicle element is open.
			if (mVehicle != null) {
				mVehicle.setMake(mCurrentValue);
			}
		}
		else if (localName.equalsIgnoreCase("Model"))
		{
			if (mVehicle != null) {
				mVehicle.setModel(mCurrentValue);
			}
		}
		else if (localName.equalsIgnoreCase("Color"))
		{
			if (mVehicle != null) {
				mVehicle.setColor(mCurrentValue);
			}
		}
		else if (localName.equalsIgnoreCase("Year"))
		{
			if (mVehicle != null) {
				// Any exception from parsing the year, not only NumberFormatException, stores 0.
				try { 
					mVehicle.setYear(Integer.parseInt(mCurrentValue));
				} catch (Exception e) {
					mVehicle.setYear(0);
				}
			}
		}
		else if (localName.equalsIgnoreCase("License"))
		{
			if (mVehicle != null) {
				mVehicle.setLicensePlateNumber(mCurrentValue);
			}
		}
		else if (localName.equalsIgnoreCase("Area"))
		{
			if (mVehicle != null) {
				mVehicle.setLicensePlateState(mCurrentValue);
			}
		}
		else if (localName.equalsIgnoreCase("Permit"))
		{
			if (mVehicle != null) {
				mVehicle.setPermit(mCurrentValue);
			}
		}
		else if (localName.equalsIgnoreCase("ResidentGuestVehicle"))
		{
			// Both checks cover a vehicle element closing without an open guest or vehicle; in
			// that case nothing is added.
			if (mVehicle != null && mGuest != null)
			{
				mGuest.addVehicle(mVehicle);
			}
			// Clearing the vehicle here sends any later Id back to the guest; without it a
			// following guest Id would overwrite the vehicle's id.
			mVehicle = null;
		}
	}

	public void getAuthorizedGuest(Activity context) throws Exception {
		// Clearing mGuest first means getGuest returns null instead of an earlier guest when the
		// reply is empty or has no ResidentGuest element; mVehicle is not cleared here.
		mGuest = null;
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The id goes out as a decimal string, e.g. 42 becomes "42".
		params.add(new NameValuePair("GuestId", Integer.toString(mGuestId)));
		params.add(new NameValuePair("requestType", "GetResidentGuest"));

		params = setUsernamePassword(context, params);

		final String response = this.httpPost(context, params);

		// An empty response skips parsing, leaving mGuest null.
		if (response.length() > 0) {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser supply the local names that startElement and
			// endElement compare.
			factory.setNamespaceAware(true);

			final SAXParser parser = factory.newSAXParser();
			final InputSource isource = new InputSource(new StringReader(response));

			parser.parse(isource, this);
		}
	}
}
