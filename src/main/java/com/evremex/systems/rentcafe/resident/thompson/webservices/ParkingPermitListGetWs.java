/*
 * Fetches the signed-in resident's parking permits from the web service and turns the XML reply
 * into ParkingPermit objects, each carrying a Vehicle. getParkingPermits posts a GetParkingPermits
 * request with credentials added by setUsernamePassword, then runs a SAX parse of the reply with
 * this object as the handler. startElement opens a fresh permit and vehicle for each ParkingPermit
 * element. endElement copies each child element's inherited mCurrentValue into the matching field
 * and appends the finished permit at its closing tag. Callers read the results afterwards through
 * getPermits.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.ParkingPermit;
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

public class ParkingPermitListGetWs extends WebServiceUtil {
	/**
	 * The permit being built; it is nulled after its closing tag so that field elements outside a
	 * ParkingPermit element fail the null checks in endElement and are skipped.
	 */
	private ParkingPermit mPermit = new ParkingPermit();
	/**
	 * Built alongside mPermit and attached only at the permit's closing tag, so vehicle elements
	 * may appear anywhere inside the permit.
	 */
	private Vehicle mVehicle = new Vehicle();

	/**
	 * One list lives for the object's lifetime; both getParkingPermits and a ParkingPermits start
	 * tag empty it.
	 */
	private final ArrayList<ParkingPermit> mPermits = new ArrayList<ParkingPermit>();
	
	
	/**
	 * Returns the live list rather than a copy, so a caller holding it sees it emptied and
	 * refilled by the next getParkingPermits call.
	 */
	public ArrayList<ParkingPermit> getPermits() {
		return mPermits;
	}


	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		super.startElement(namespaceURI, localName, qName, atts);
		
		// A ParkingPermits wrapper drops anything collected so far, so if a reply had two wrappers
		// only the last one's permits would remain. Matching ignores case, so "parkingpermits"
		// also matches.
		if (localName.equalsIgnoreCase("ParkingPermits")) {
			mPermits.clear();
			
		} else if (localName.equalsIgnoreCase("ParkingPermit")) {
			// Each permit starts from blank objects so values from the previous permit cannot
			// carry over into it.
			mPermit = new ParkingPermit();
			mVehicle = new Vehicle();
			
		}
			
	}


	
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);

		// Attaching the vehicle at this point, rather than as vehicle tags arrive, lets vehicle
		// fields come before or after the permit fields.
		if (localName.equalsIgnoreCase("ParkingPermit")) {
			if (mPermit != null) {
				if (mVehicle != null)
					mPermit.setVehicle(mVehicle);
				
				// Nulling both references means elements between this closing tag and the next
				// ParkingPermit start tag change nothing.
				mVehicle = null;
				
				mPermits.add(mPermit);
			}
			
			mPermit = null;
			
		} else if (localName.equalsIgnoreCase("Id")) {
			// Text that is empty or not a whole number makes Long.parseLong throw, so the id falls
			// back to 0. For example, "42" gives 42 and "12a" gives 0.
			try {
				if (mPermit != null)
					mPermit.setPermitId(Long.parseLong(mCurrentValue));
					
			} catch (Exception e) {
				mPermit.setPermitId(0);
			}
				
		} else if (localName.equalsIgnoreCase("PermitNumber")) {
			if (mPermit != null)
				mPermit.setPermitNumber(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("PermitNumberAccessible")) {
			if (mPermit != null)
				mPermit.setPermitNumberAccessible(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("PermitStatusInt")) {
			if (mPermit != null) {
				try {
					// Integer.parseInt rejects decimals, so "1.0" is stored as 0.
					mPermit.setPermitStatusInt(Integer.parseInt(mCurrentValue));
						
				} catch (Exception e) {
					mPermit.setPermitStatusInt(0);
				}
			}
			
		} else if (localName.equalsIgnoreCase("PermitStatus")) {
			if (mPermit != null)
				mPermit.setPermitStatus(mCurrentValue);
				
		} else if (localName.equalsIgnoreCase("Cost")) {
			if (mPermit != null) {
				try {
					// Decimals parse here: "25.50" gives 25.5, while "$25" throws and stores 0.0.
					mPermit.setCost(Double.parseDouble(mCurrentValue));
						
				} catch (Exception e) {
					mPermit.setCost(0D);
				}
			}
			
		} else if (localName.equalsIgnoreCase("PermitTypeId")) {
			if (mPermit != null) {
				try {
					mPermit.setPermitTypeId(Long.parseLong(mCurrentValue));
						
				} catch (Exception e) {
					mPermit.setPermitTypeId(0);
				}
			}
				
		} else if (localName.equalsIgnoreCase("PermitTypeName")) {
			if (mPermit != null)
				mPermit.setPermitTypeName(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("SpotTypeId")) {
			if (mPermit != null) {
				try {
					mPermit.setSpotTypeId(Long.parseLong(mCurrentValue));
						
				} catch (Exception e) {
					mPermit.setSpotTypeId(0);
				}
			}
				
		} else if (localName.equalsIgnoreCase("SpotTypeName")) {
			if (mPermit != null)
				mPermit.setSpotTypeName(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("ZoneId")) {
			if (mPermit != null) {
				try {
					mPermit.setZoneId(Long.parseLong(mCurrentValue));
						
				} catch (Exception e) {
					mPermit.setZoneId(0);
				}
			}
				
		} else if (localName.equalsIgnoreCase("ZoneName")) {
			if (mPermit != null)
				mPermit.setZoneName(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("SpotId")) {
			if (mPermit != null) {
				try {
					mPermit.setSpotId(Long.parseLong(mCurrentValue));
						
				} catch (Exception e) {
					mPermit.setSpotId(0);
				}
			}
				
		} else if (localName.equalsIgnoreCase("SpotName")) {
			if (mPermit != null)
				mPermit.setSpotName(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("StartDate")) {
			if (mPermit != null)
				mPermit.setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm:ss aa", null));
			
		} else if (localName.equalsIgnoreCase("EndDate")) {
			if (mPermit != null)
				mPermit.setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm:ss aa", null));
			
		} else if (localName.equalsIgnoreCase("Notes")) {
			if (mPermit != null)
				mPermit.setNotes(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("CreatedDateUTC")) {
			if (mPermit != null)
				mPermit.setCreatedDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm:ss aa", null));
			
		} else if (localName.equalsIgnoreCase("CreatedBy")) {
			if (mPermit != null)
				mPermit.setCreatedBy(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("VehicleOwnerName")) {
			if (mVehicle != null)
				mVehicle.setOwnerName(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("VehicleMake")) {
			if (mVehicle != null)
				mVehicle.setMake(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("VehicleModel")) {
			if (mVehicle != null)
				mVehicle.setModel(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("VehicleColor")) {
			if (mVehicle != null)
				mVehicle.setColor(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("VehicleType")) {
			if (mVehicle != null)
				mVehicle.setType(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("VehicleYear")) {
			if (mVehicle != null) {
				try {
					// A year that is not a whole number, including an empty element, becomes 0.
					mVehicle.setYear(Integer.parseInt(mCurrentValue));
						
				} catch (Exception e) {
					mVehicle.setYear(0);
				}
			}
				
		} else if (localName.equalsIgnoreCase("VehicleCountry")) {
			if (mVehicle != null)
				mVehicle.setCountry(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("VehicleLicenseNumber")) {
			if (mVehicle != null)
				mVehicle.setLicensePlateNumber(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("VehicleLicenseState")) {
			if (mVehicle != null)
				mVehicle.setLicensePlateState(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("VehicleVIN")) {
			if (mVehicle != null)
				mVehicle.setVIN(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("InsuranceCompany")) {
			// Insurance details are stored on the permit itself, not on mVehicle.
			if (mPermit != null)
				mPermit.setInsuranceCompany(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("InsurancePolicyNumber")) {
			if (mPermit != null)
				mPermit.setInsurancePolicyNumber(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("InsurancePhoneNumber")) {
			if (mPermit != null)
				mPermit.setInsurancePhoneNumber(mCurrentValue);
			
		}
			
	}


	
	public void getParkingPermits(Activity activity) throws Exception {
		// Reset so that stray field elements before the first ParkingPermit start tag are ignored.
		mPermit = null;

		// Cleared before the request, so if the post throws or the reply is empty, the caller sees
		// an empty list rather than the previous results.
		mPermits.clear();
		
		List<NameValuePair> nameValue = new ArrayList<NameValuePair>();
			nameValue.add(new NameValuePair("requestType", "GetParkingPermits"));
		
			// The request list is replaced by whatever setUsernamePassword returns, and that list
			// is what gets posted.
			nameValue = setUsernamePassword(activity, nameValue);
		
		// get from site
		String result = httpPost(activity, nameValue);
		
		// parse
		if (result.length() > 0) {
			// Reached only for a non-empty reply; an empty one skips parsing and leaves the list
			// empty.
			SAXParserFactory factory = SAXParserFactory.newInstance();
				// Namespace awareness makes SAX fill localName, which every comparison in the
				// handlers uses. Without it, localName can arrive empty and no tag would match.
				factory.setNamespaceAware(true);
		
			SAXParser parser = factory.newSAXParser();
				// Parse errors propagate to the caller, and permits whose closing tag was already
				// handled stay in the list.
				parser.parse(new InputSource(new StringReader(result)), this);		
		}
	}

}
