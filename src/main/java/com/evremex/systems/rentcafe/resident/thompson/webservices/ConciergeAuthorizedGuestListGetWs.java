/*
 * Fetches the resident's authorized guests with an HTTP post and parses the XML reply with SAX,
 * this object acting as its own handler. getAuthorizedGuestList resets the results, posts the
 * request and feeds the response to startElement and endElement. Those build one AuthorizedGuest
 * per AuthorisedGuest element, collect State values and decode a CustomNarrative. getStates reads
 * the activity stored by getAuthorizedGuestList, so the fetch has to run before it.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.AuthorizedGuest;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergeAuthorizedGuestListGetWs extends WebServiceUtil {
	private final ArrayList<AuthorizedGuest> mAuthorizedGuests = new ArrayList<AuthorizedGuest>();
	/**
	 * State names from the reply's State elements; emptied when a States element opens, and
	 * getStates falls back to a built-in list while it is empty.
	 */
	private final ArrayList<String> mStates = new ArrayList<String>();
	private String mCustomNarrative = "";
	/**
	 * Stored by getAuthorizedGuestList and read by getStates to look up the resident's country
	 * code.
	 */
	private Activity mActivity;

	/**
	 * Guest being filled; a fresh object is made on each AuthorisedGuest start tag and set to null
	 * once that guest is added to the list.
	 */
	private AuthorizedGuest mAuthorizedGuest = new AuthorizedGuest();

	public ArrayList<AuthorizedGuest> getAuthorizedGuests() {
		// Orders guests by the first character of the full name only, uppercased with Locale.US,
		// and sorts the stored list in place. Because Collections.sort is stable, guests sharing
		// that letter keep parse order: "bob" and "Alice" compare as "B" and "A", so Alice comes
		// first, while "Ann" and "Amy" both give "A" and stay as parsed.
		Collections.sort(mAuthorizedGuests, new Comparator<AuthorizedGuest>() {
			@Override
			public int compare(AuthorizedGuest lhs, AuthorizedGuest rhs) {

				// A null guest, null name or empty name yields "", which sorts before any letter.
				String name1 = "";
				if (lhs != null && lhs.getFullName() != null)
					name1 = lhs.getFullName().length() > 0 ? lhs.getFullName().substring(0, 1) : "";

				String name2 = "";
				if (rhs != null && rhs.getFullName() != null)
					name2 = rhs.getFullName().length() > 0 ? rhs.getFullName().substring(0, 1) : "";

				return name1.toUpperCase(Locale.US).compareTo(name2.toUpperCase(Locale.US));
			}
		});
		return mAuthorizedGuests;
	}

	public ArrayList<String> getStates() {
		String countryCode = Common.getResidentProfile(mActivity).getCountryCode();
		// Works on a copy, so the fallback list is never stored in mStates and callers cannot
		// change mStates through the result.
		ArrayList<String> states = new ArrayList<String>(mStates);
		if (states.size() == 0) {
			// With no parsed states, a country code of "uk" in any case picks the UK county list,
			// and any other or null code picks the US and Canadian abbreviations. Both strings
			// start with "^", so split yields an empty first entry ahead of the names.
			states.addAll(Arrays.asList(((countryCode != null && countryCode.equalsIgnoreCase("uk"))?
	                // UK states
	        		"^Aberconwy and Colwyn^Aberdeen City^Aberdeenshire^Anglesey^Angus^Antrim^Argyll and Bute^Armagh^Avon^Ayrshire^Bath and NE Somerset^Bedfordshire^Belfast^Berkshire^Berwickshire^BFPO^Blaenau Gwent^Buckinghamshire^Caernarfonshire^Caerphilly^Caithness^Cambridgeshire^Cardiff^Cardiganshire^Carmarthenshire^Ceredigion^Channel Islands^Cheshire^City of Bristol^Clackmannanshire^Clwyd^Conwy^Cornwall/Scilly^Cumbria^Denbighshire^Derbyshire^Derry/Londonderry^Devon^Dorset^Down^Dumfries and Galloway^Dunbartonshire^Dundee^Durham^Dyfed^East Ayrshire^East Dunbartonshire^East Lothian^East Renfrewshire^East Riding Yorkshire^East Sussex^Edinburgh^England^Essex^Falkirk^Fermanagh^Fife^Flintshire^Glasgow^Gloucestershire^Greater London^Greater Manchester^Gwent^Gwynedd^Hampshire^Hartlepool^Hereford and Worcester^Hertfordshire^Highlands^Inverclyde^Inverness-Shire^Isle of Man^Isle of Wight^Kent^Kincardinshire^Kingston Upon Hull^Kinross-Shire^Kirklees^Lanarkshire^Lancashire^Leicestershire^Lincolnshire^Londonderry^Merseyside^Merthyr Tydfil^Mid Glamorgan^Mid Lothian^Middlesex^Monmouthshire^Moray^Neath & Port Talbot^Newport^Norfolk^North Ayrshire^North East Lincolnshire^North Lanarkshire^North Lincolnshire^North Somerset^North Yorkshire^Northamptonshire^Northern Ireland^Northumberland^Nottinghamshire^Orkney and Shetland Isles^Oxfordshire^Pembrokeshire^Perth and Kinross^Powys^Redcar and Cleveland^Renfrewshire^Rhonda Cynon Taff^Rutland^Scottish Borders^Shetland^Shropshire^Somerset^South Ayrshire^South Glamorgan^South Gloucesteshire^South Lanarkshire^South Yorkshire^Staffordshire^Stirling^Stockton On Tees^Suffolk^Surrey^Swansea^Torfaen^Tyne and Wear^Tyrone^Vale Of Glamorgan^Wales^Warwickshire^West Berkshire^West Dunbartonshire^West Glamorgan^West Lothian^West Midlands^West Sussex^West Yorkshire^Western Isles^Wiltshire^Wirral^Worcestershire^Wrexham^York":
		            // US AND CANADA states
					"^AL^AK^AZ^AR^CA^CO^CT^DE^DC^FL^GA^HI^ID^IL^IN^IA^KS^KY^LA^ME^MD^MA^MI^MN^MS^MO^MT^NE^NV^NH^NJ^NM^NY^NC^ND^OH^OK^OR^PA^RI^SC^SD^TN^TX^UT^VT^VA^WA^WV^WI^WY^AB^BC^MB^NB^NL^NT^NS^ON^PE^QC^SK^YT").split("\\^")));
		}
		return states;
	}

	public String getCustomNarrative() {
		return mCustomNarrative;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		// Names are matched on localName, ignoring case. Opening an AuthorisedGuest starts a new
		// object, so values from the previous guest are not carried over.
		if (localName.equalsIgnoreCase("AuthorisedGuest")) {
			mAuthorizedGuest = new AuthorizedGuest();
		} else if (localName.equalsIgnoreCase("States")) {
			mStates.clear();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		// Each closing tag copies the inherited mCurrentValue into the matching field of the
		// current guest, and flags go through Formatter.fromStringToBoolean.
		if (localName.equalsIgnoreCase("PropertyCode")) {
			mAuthorizedGuest.setPropertyCode(mCurrentValue);

		} else if (localName.equalsIgnoreCase("PropertyId")) {
			mAuthorizedGuest.setPropertyId(mCurrentValue);

		} else if (localName.equalsIgnoreCase("UnitCode")) {
			mAuthorizedGuest.setUnitCode(mCurrentValue);

		} else if (localName.equalsIgnoreCase("UnitId")) {
			mAuthorizedGuest.setUnitId(mCurrentValue);

		} else if (localName.equalsIgnoreCase("TenantId")) {
			mAuthorizedGuest.setTenantId(mCurrentValue);

		} else if (localName.equalsIgnoreCase("TenantName")) {
			mAuthorizedGuest.setTenantName(mCurrentValue);

		} else if (localName.equalsIgnoreCase("GuestName")) {
			mAuthorizedGuest.setFullName(mCurrentValue);

		} else if (localName.equalsIgnoreCase("GuestType")) {
			mAuthorizedGuest.setRelation(mCurrentValue);

		} else if (localName.equalsIgnoreCase("GuestAnnounce")) {
			mAuthorizedGuest.setShouldAnnounceGuest(Formatter.fromStringToBoolean(mCurrentValue));

		} else if (localName.equalsIgnoreCase("GuestHasKey")) {
			mAuthorizedGuest.setHasKey(Formatter.fromStringToBoolean(mCurrentValue));

		} else if (localName.equalsIgnoreCase("GuestAuth4LockOut")) {
			mAuthorizedGuest.setIsAuthorizedForLockoutAssist(Formatter.fromStringToBoolean(mCurrentValue));

		} else if (localName.equalsIgnoreCase("GuestAuth4Key")) {
			mAuthorizedGuest.setIsAuthorizedForKey(Formatter.fromStringToBoolean(mCurrentValue));

		} else if (localName.equalsIgnoreCase("GuestId")) {
			// A missing or non-numeric id, such as "" or "abc", stores 0 instead of ending the
			// parse.
			try {
				int guestId = Integer.parseInt(mCurrentValue);
				mAuthorizedGuest.setGuestId(guestId);
			} catch (NumberFormatException nfe) {
				mAuthorizedGuest.setGuestId(0);
			}
		} else if (localName.equalsIgnoreCase("DateStart")) {
			// Dates are read with the pattern M/d/yyyy, the same pattern
			// ConciergeAuthorizedGuestSetWs uses when sending them.
			mAuthorizedGuest.setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/yyyy", null));

		} else if (localName.equalsIgnoreCase("DateEnd")) {
			mAuthorizedGuest.setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/yyyy", null));

		} else if (localName.equalsIgnoreCase("IsInactive")) {
			mAuthorizedGuest.setIsInactive(Formatter.fromStringToBoolean(mCurrentValue));

		} else if (localName.equalsIgnoreCase("IsBlocked")) {
			mAuthorizedGuest.setIsBlocked(Formatter.fromStringToBoolean(mCurrentValue));

		} else if (localName.equalsIgnoreCase("AuthorisedGuest")) {
			// A guest joins the list only when its closing tag arrives.
			mAuthorizedGuests.add(mAuthorizedGuest);
			mAuthorizedGuest = null;

		} else if (localName.equalsIgnoreCase("CustomNarrative")) {
			try {
				// The narrative is URL-decoded as UTF-8, then rendered from HTML to plain text, so
				// "Hello+there%21" becomes "Hello there!". A failure in either step leaves an
				// empty narrative.
				mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			} catch (Exception ex) {
				mCustomNarrative = "";
			}
		} else if (localName.equalsIgnoreCase("State")) {
			mStates.add(mCurrentValue);
		}
	}

	public void getAuthorizedGuestList(Activity activity) throws Exception {
		mActivity = activity;
		// Resets the guest state so a repeated call returns only guests from the new response;
		// mStates and mCustomNarrative change only when the new reply has those elements.
		mAuthorizedGuest = null;
		mAuthorizedGuests.clear();

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new NameValuePair("requestType", "GetAuthorizedGuest"));

		String response = httpPost(activity, setUsernamePassword(activity, nameValuePairs));

		// An empty response skips parsing and leaves the guest list empty.
		if (response.length() > 0) {
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser pass non-empty localName values, which the
			// handler methods match on alone.
			saxParserFactory.setNamespaceAware(true);

			SAXParser saxParser = saxParserFactory.newSAXParser();
			saxParser.parse(new InputSource(new StringReader(response)), this);
		}
	}
}
