/*
 * Loads five lookup lists from a single web service reply: parking zones, spot types, spots,
 * permit types and countries. getLookUpLists resets every list and in-progress item, posts a
 * GetParkingPermitLookUpList request with credentials from setUsernamePassword, and runs a SAX
 * parse with this object as the handler. Each plural wrapper tag clears its list and each singular
 * tag opens a new item. Child elements fill that item from the inherited mCurrentValue, and the
 * singular closing tag appends it. The getters expose the lists afterwards.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.Country;
import com.evremex.systems.rentcafe.resident.thompson.classes.ParkingPermitType;
import com.evremex.systems.rentcafe.resident.thompson.classes.ParkingSpot;
import com.evremex.systems.rentcafe.resident.thompson.classes.ParkingSpotType;
import com.evremex.systems.rentcafe.resident.thompson.classes.ParkingZone;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ParkingPermitLookUpListGetWs extends WebServiceUtil {
	/**
	 * Each of these holds the item currently being parsed and is null between items, so child
	 * elements outside their parent item are ignored.
	 */
	private ParkingZone mZone;
	private ParkingSpotType mSpotType;
	private ParkingSpot mSpot;
	private ParkingPermitType mPermitType;
	private Country mCountry;

	/**
	 * The five lists fill independently, each with its own wrapper and item tags, so the reply's
	 * sections may come in any order.
	 */
	private final ArrayList<ParkingZone> mZones = new ArrayList<ParkingZone>();
	private final ArrayList<ParkingSpotType> mSpotTypes = new ArrayList<ParkingSpotType>();
	private final ArrayList<ParkingSpot> mSpots = new ArrayList<ParkingSpot>();
	private final ArrayList<ParkingPermitType> mPermitTypes = new ArrayList<ParkingPermitType>();
	private final ArrayList<Country> mCountries = new ArrayList<Country>();
	
	
	/**
	 * Like the other getters, this returns the live list, which the next getLookUpLists call
	 * clears.
	 */
	public ArrayList<ParkingZone> getZones() {
		return mZones;
	}
	
	
	public ArrayList<ParkingSpotType> getSpotTypes() {
		return mSpotTypes;
	}
	
	
	public ArrayList<ParkingSpot> getSpots() {
		return mSpots;
	}
	
	
	public ArrayList<ParkingPermitType> getPermitTypes() {
		return mPermitTypes;
	}
	
	
	public ArrayList<Country> getCountries() {
		return mCountries;
	}

	
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		super.startElement(namespaceURI, localName, qName, atts);

		// equalsIgnoreCase compares whole names, so "Zones" clears the list, "Zone" opens an item,
		// and "ZoneId" does nothing in this method.
		if (localName.equalsIgnoreCase("Zones")) {
			mZones.clear();
			
		} else if (localName.equalsIgnoreCase("Zone")) {
			mZone = new ParkingZone();
			
		} else if (localName.equalsIgnoreCase("SpotTypes")) {
			mSpotTypes.clear();
			
		} else if (localName.equalsIgnoreCase("SpotType")) {
			mSpotType = new ParkingSpotType();
			
		} else if (localName.equalsIgnoreCase("SpotNumbers")) {
			mSpots.clear();
			
		} else if (localName.equalsIgnoreCase("SpotNumber")) {
			// Spot items use the tag SpotNumber, not Spot, and their child fields carry the
			// SpotNumber prefix.
			mSpot = new ParkingSpot();
			
		} else if (localName.equalsIgnoreCase("PermitTypes")) {
			mPermitTypes.clear();
			
		} else if (localName.equalsIgnoreCase("PermitType")) {
			mPermitType = new ParkingPermitType();
			
		} else if (localName.equalsIgnoreCase("Countries")) {
			mCountries.clear();
			
		} else if (localName.equalsIgnoreCase("Country")) {
			mCountry = new Country();
			
		}
		
	}

	
	
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);

		// Each closing item tag appends the open item, then drops the reference so later fields
		// cannot alter an item already in a list.
		if (localName.equalsIgnoreCase("Zone")) {
			if (mZone != null)
				mZones.add(mZone);
			
			mZone = null;

		} else if (localName.equalsIgnoreCase("SpotType")) {
			if (mSpotType != null)
				mSpotTypes.add(mSpotType);
			
			mSpotType = null;

		} else if (localName.equalsIgnoreCase("SpotNumber")) {
			if (mSpot != null)
				mSpots.add(mSpot);
			
			mSpot = null;

		} else if (localName.equalsIgnoreCase("PermitType")) {
			if (mPermitType != null)
				mPermitTypes.add(mPermitType);
			
			mPermitType = null;

		} else if (localName.equalsIgnoreCase("Country")) {
			if (mCountry != null)
				mCountries.add(mCountry);
			
			mCountry = null;

		} else if (localName.equalsIgnoreCase("ZoneId")) {
			// ZoneId applies only while a Zone is open; the same tag elsewhere is ignored because
			// mZone is null outside Zone elements.
			if (mZone != null) {
				try {
					// Text that is not a whole number, such as "" or "N/A", falls back to 0.
					mZone.setParkingZoneId(Long.parseLong(mCurrentValue));
						
				} catch (Exception e) {
					mZone.setParkingZoneId(0);
				}
			}
				
		} else if (localName.equalsIgnoreCase("ZoneName")) {
			if (mZone != null)
				mZone.setParkingZoneName(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("SpotTypeId")) {
			if (mSpotType != null) {
				try {
					mSpotType.setParkingSpotTypeId(Long.parseLong(mCurrentValue));
						
				} catch (Exception e) {
					mSpotType.setParkingSpotTypeId(0);
				}
			}
				
		} else if (localName.equalsIgnoreCase("SpotTypeName")) {
			if (mSpotType != null)
				mSpotType.setParkingSpotTypeName(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("SpotNumberId")) {
			if (mSpot != null) {
				try {
					mSpot.setParkingSpotId(Long.parseLong(mCurrentValue));
						
				} catch (Exception e) {
					mSpot.setParkingSpotId(0);
				}
			}
				
		} else if (localName.equalsIgnoreCase("SpotNumberName")) {
			if (mSpot != null)
				mSpot.setParkingSpotName(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("SpotNumberCost")) {
			if (mSpot != null) {
				try {
					// Costs are decimal: "15.75" is kept as 15.75, while "15,75" throws and
					// becomes 0.0.
					mSpot.setCost(Double.parseDouble(mCurrentValue));
						
				} catch (Exception e) {
					mSpot.setCost(0D);
				}
			}
				
		} else if (localName.equalsIgnoreCase("RentableItemId")) {
			// RentableItemId is recorded only inside a SpotNumber element, because it belongs to
			// the spot item.
			if (mSpot != null) {
				try {
					mSpot.setRentableItemId(Long.parseLong(mCurrentValue));
						
				} catch (Exception e) {
					mSpot.setRentableItemId(0);
				}
			}
				
		} else if (localName.equalsIgnoreCase("PermitTypeId")) {
			if (mPermitType != null) {
				try {
					mPermitType.setPermitTypeId(Long.parseLong(mCurrentValue));
						
				} catch (Exception e) {
					mPermitType.setPermitTypeId(0);
				}
			}
				
		} else if (localName.equalsIgnoreCase("PermitTypeName")) {
			if (mPermitType != null)
				mPermitType.setPermitTypeName(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("CountryId")) {
			if (mCountry != null) {
				try {
					mCountry.setCountryId(Long.parseLong(mCurrentValue));
						
				} catch (Exception e) {
					mCountry.setCountryId(0);
				}
			}
				
		} else if (localName.equalsIgnoreCase("CountryName")) {
			if (mCountry != null)
				mCountry.setCountryName(mCurrentValue);
			
		}
			
	}


	
	/**
	 * Clearing every list and nulling every item first lets a reused instance start clean. It also
	 * leaves all five lists empty if the reply is empty or the post throws.
	 */
	public void getLookUpLists(Activity activity) throws Exception {
		mZones.clear();
		mSpotTypes.clear();
		mSpots.clear();
		
		mPermitTypes.clear();
		mCountries.clear();

		mZone = null;
		mSpotType = null;
		mSpot = null;
		mPermitType = null;
		mCountry = null;
		
		List<NameValuePair> nameValue = new ArrayList<NameValuePair>();
			nameValue.add(new NameValuePair("requestType", "GetParkingPermitLookUpList"));
		
			// The list returned by setUsernamePassword replaces the request list and is what gets
			// posted.
			nameValue = setUsernamePassword(activity, nameValue);
		
		// get from site
		String result = httpPost(activity, nameValue);
		
		// parse
		if (result.length() > 0) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
				// Needed so that localName is filled in; every tag comparison in the handlers
				// reads localName.
				factory.setNamespaceAware(true);
		
			SAXParser parser = factory.newSAXParser();
				// Parse errors propagate to the caller, and items whose closing tag was already
				// handled remain in their lists.
				parser.parse(new InputSource(new StringReader(result)), this);		
		}
	}

}
