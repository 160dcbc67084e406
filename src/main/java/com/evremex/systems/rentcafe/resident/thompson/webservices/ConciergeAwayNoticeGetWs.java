/*
 * Fetches one resident away notice by id from the web service and builds an AwayNotice from the
 * XML reply with a SAX handler. getAwayNotice(Activity) resets the parse state, posts the request
 * with the id given to setAwayNoticeId, and parses the reply into this object. startElement opens
 * a notice, service, state or country object, and endElement fills whichever one is open and
 * closes it. Services and states are gathered into lists that endDocument passes to the notice,
 * while countries are added to the notice directly. The no-argument getAwayNotice reads the parsed
 * notice, so it must be called after a parse.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.AwayNotice;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergeAwayNoticeGetWs extends WebServiceUtil {

	/**
	 * Sent as the awayNoticeId request parameter; it stays 0 unless setAwayNoticeId is called
	 * before getAwayNotice(Activity).
	 */
	private int mAwayNoticeId = 0;
	private AwayNotice mAwayNotice;
	/**
	 * Services and states collected while parsing; they are cleared at the start of each request
	 * and handed to the notice in endDocument.
	 */
	private final ArrayList<AwayNotice.AwayNoticeService> mServiceList = new ArrayList<>();
	private final ArrayList<AwayNotice.AwayNoticeState> mStateList = new ArrayList<>();
	/**
	 * Each of these is non-null only between its start and end tag, and endElement relies on that
	 * to decide which object an Id or Code value belongs to.
	 */
	private AwayNotice.AwayNoticeService mAwayNoticeService;
	private AwayNotice.AwayNoticeState mAwayNoticeState;
	private AwayNotice.AwayNoticeCountry mAwayNoticeCountry;

	public void setAwayNoticeId(int value) {
		mAwayNoticeId = value;
	}

	/**
	 * Links the notice's country and state objects using the ids parsed into it, taking the first
	 * match, and then returns the notice; when nothing matches, the links stay as they were.
	 */
	public AwayNotice getAwayNotice() {

		// Resolve the country object from the parsed country id
		if (mAwayNotice.getCountry() == null && mAwayNotice.getCountryId() > 0) {
			if (mAwayNotice.getCountries() != null && mAwayNotice.getCountries().size() > 0) {
				for (AwayNotice.AwayNoticeCountry country : mAwayNotice.getCountries()) {
					if (country.getCountryId() == mAwayNotice.getCountryId()) {
						mAwayNotice.setCountry(country);
						break;
					}
				}
			}
		}

		// Resolve the state object from the parsed state name, which holds a state id
		if (mAwayNotice.getState() == null) {
			for (AwayNotice.AwayNoticeState state : mAwayNotice.getStates()) {
				// The state id string is compared with the sState text, so sState "12" links the
				// state whose Id is "12".
				if (state.getStateId().equals(mAwayNotice.getStateName())) {
					mAwayNotice.setState(state);
					break;
				}
			}
		}

		return mAwayNotice;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		// The nested service, state and country objects are created as inner instances of this
		// notice, so NoticeDetails must open before any of them in the reply.
		if (localName.equalsIgnoreCase("NoticeDetails")) {
			mAwayNotice = new AwayNotice();
		}
		else if (localName.equalsIgnoreCase("ServiceDetails")) {
			mAwayNoticeService = mAwayNotice.new AwayNoticeService();
		}
		else if (localName.equalsIgnoreCase("States")) {
			mAwayNoticeState = mAwayNotice.new AwayNoticeState();
		}
		else if (localName.equalsIgnoreCase("Country")) {
			mAwayNoticeCountry = mAwayNotice.new AwayNoticeCountry();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		// "Id" belongs to the innermost open state, country or notice
		if (localName.equalsIgnoreCase("Id")) {
			// The state is checked first, then the country, so an Id inside States or Country
			// never overwrites the notice id; an Id with no open child goes to the notice.
			if (mAwayNoticeState != null) {
				mAwayNoticeState.setStateId(mCurrentValue);
			}
			else if(mAwayNoticeCountry != null) {
				// A non-numeric country id is stored as 0.
				try {
					mAwayNoticeCountry.setCountryId(Integer.parseInt(mCurrentValue));
				}
				catch(NumberFormatException ignored) {
					mAwayNoticeCountry.setCountryId(0);
				}
			}
			else if (mAwayNotice != null) {
				try {
					mAwayNotice.setAwayNoticeId(Integer.parseInt(mCurrentValue));
				}
				catch(NumberFormatException ignored) {
					mAwayNotice.setAwayNoticeId(0);
				}
			}
		}
		else if (localName.equalsIgnoreCase("dtStart")) {
			// If the date fails to parse, the error is printed and the start date keeps its
			// previous value.
			try {
				mAwayNotice.setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd HH:mm:ss.S", null));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (localName.equalsIgnoreCase("dtEnd")) {
			try {
				mAwayNotice.setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd HH:mm:ss.S", null));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (localName.equalsIgnoreCase("sEmail")) {
			mAwayNotice.setEmail(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("sNotes")) {
			mAwayNotice.setNotes(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("sPhone")) {
			mAwayNotice.setPhone(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("sAddress1")) {
			mAwayNotice.setAddress1(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("sAddress2")) {
			mAwayNotice.setAddress2(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("sAddress3")) {
			mAwayNotice.setAddress3(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("sCity")) {
			mAwayNotice.setCity(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("sState")) {
			// The sState text is stored as the state name, and getAwayNotice later compares it
			// with the state ids.
			mAwayNotice.setStateName(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("sZip")) {
			mAwayNotice.setZipCode(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("hCountry")) {
			try {
				// This id is matched against the countries in getAwayNotice; a parse failure
				// stores 0, and the lookup there needs an id above 0, so no country gets linked.
				mAwayNotice.setCountryId(Integer.parseInt(mCurrentValue));
			}
			catch(NumberFormatException ignored) {
				mAwayNotice.setCountryId(0);
			}
		}
		else if (localName.equalsIgnoreCase("ServiceDetails")) {
			// A service is dropped when its id is 0 or below, which includes a ServiceId that
			// could not be parsed.
			if (mAwayNoticeService.getServiceId() > 0) {
				mServiceList.add(mAwayNoticeService);
			}
			mAwayNoticeService = null;
		}
		else if (localName.equalsIgnoreCase("ServiceId")) {
			try {
				mAwayNoticeService.setServiceId(Integer.parseInt(mCurrentValue));
			}
			catch(NumberFormatException ignored) {
				mAwayNoticeService.setServiceId(0);
			}
		}
		else if (localName.equalsIgnoreCase("ServiceName")) {
			mAwayNoticeService.setServiceName(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("SelectedId")) {
			// Formatter turns the SelectedId text into the service's selected flag.
			mAwayNoticeService.setIsSelected(Formatter.fromStringToBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("Code")) {
			// Code is given to the open state, or else to the open country; if neither is open, it
			// is ignored.
			if (mAwayNoticeState != null) {
				mAwayNoticeState.setCode(mCurrentValue);
			}
			else if (mAwayNoticeCountry != null) {
				mAwayNoticeCountry.setCode(mCurrentValue);
			}
		}
		else if (localName.equalsIgnoreCase("States")) {
			// A state is kept only when both its id and its code are non-empty; nulling it
			// afterwards lets a later Id reach the country or the notice.
			if (mAwayNoticeState.getStateId().length() > 0 && mAwayNoticeState.getCode().length() > 0) {
				mStateList.add(mAwayNoticeState);
			}
			mAwayNoticeState = null;
		}
		else if (localName.equalsIgnoreCase("Country")) {
			// Unlike services and states, every country is added to the notice's list with no
			// check.
			mAwayNotice.getCountries().add(mAwayNoticeCountry);
			mAwayNoticeCountry = null;
		}
	}

	@Override
	public void endDocument() {

		try {
			// The lists are attached only if a notice element was seen; any exception here is
			// logged and is not passed to the parser.
			super.endDocument();

			if (mAwayNotice != null) {
				mAwayNotice.setStates(mStateList);
				mAwayNotice.setServices(mServiceList);
			}
		}
		catch (Exception e) {
			Common.logException(e);
		}
	}

	public void getAwayNotice(Activity context) throws Exception {

		// Nulling the open objects makes endElement's null checks route Id and Code correctly from
		// the first element.
		mAwayNotice = null;
		mAwayNoticeState = null;
		mAwayNoticeCountry = null;
		mAwayNoticeService = null;
		// The state and service lists are cleared so nothing from an earlier call on the same
		// instance carries over into the next notice.
		mStateList.clear();
		mServiceList.clear();

		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new NameValuePair("requestType", "GetResidentAwayNotice"));
		nameValuePairs.add(new NameValuePair("awayNoticeId", Integer.toString(mAwayNoticeId)));
		nameValuePairs = setUsernamePassword(context, nameValuePairs);

		String temp = httpPost(context, nameValuePairs);

		// An empty reply is not parsed, so the notice stays null.
		if (temp.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// The handler matches elements on localName, and a namespace-aware parser is what
			// fills it in.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			InputSource inputSource = new InputSource(new StringReader(temp));
			sp.parse(inputSource, this);
		}
	}
}
