/*
 * Fetches the guarantor-resident records for the signed-in web user and turns the XML reply into a
 * list of GuarantorResident objects. getGuarantorResidents clears the list and posts a
 * GetGuarantorResidents request through the inherited httpPost, with credentials added by
 * setUsernamePassword. It then feeds any non-empty reply to a SAX parser, with this object as the
 * handler. startElement opens a fresh record for each GuarantorResident element, and endElement
 * copies each child's text from the inherited mCurrentValue into that record, appending it when
 * the element closes. Callers read the result through getResidents after the request returns.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GuarantorResidentGetWs extends WebServiceUtil {
	
	/**
	 * Record being filled. It is null between GuarantorResident elements, so the null checks in
	 * endElement skip field elements that fall outside a record.
	 */
	private GuarantorResident mResident;
	/**
	 * Parsed records in reply order. The field is final, so getResidents always hands out this
	 * same list instance, which the next request clears and refills.
	 */
	private final ArrayList<GuarantorResident> mResidents;
	
	public GuarantorResidentGetWs() {
		// Starts non-null, so field elements that appear before the first GuarantorResident start
		// tag land on this throwaway record, which is never added to the list.
		mResident = new GuarantorResident();
		mResidents = new ArrayList<GuarantorResident>();
	}
	
	/**
	 * @return The array of residents.
	 */
	public ArrayList<GuarantorResident> getResidents() {
		// Returns the live list, not a copy, so its contents change when getGuarantorResidents
		// runs again.
		return mResidents;
	}
	/*
	 * (non-Javadoc)
	 * @see com.evremex.systems.rentcafe.resident.thompson.webservices.WebServiceUtil#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes attrs) throws SAXException {
		// Element names are compared case-insensitively, so "guarantorresident" and
		// "GuarantorResident" both open a record.
		if (localName.equalsIgnoreCase("GuarantorResidents")) {
			// Clearing at the root element keeps the list limited to the reply being parsed.
			mResidents.clear();
		} else if (localName.equalsIgnoreCase("GuarantorResident")) {
			mResident = new GuarantorResident();
		}
		return;
	}
	/*
	 * (non-Javadoc)
	 * @see com.evremex.systems.rentcafe.resident.thompson.webservices.WebServiceUtil#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
		// The base handler runs first, and the branches below read mCurrentValue only after it
		// returns.
		super.endElement(namespaceURI, localName, qName);
		
		// Closing a record appends it and clears mResident, so the next record starts only at its
		// own start tag.
		if (localName.equalsIgnoreCase("GuarantorResident")) {
			if (mResident != null) {
				mResidents.add(mResident);
			}
			mResident = null;
		} else if (localName.equalsIgnoreCase("FirstName")) {
			if (mResident != null) {
				mResident.setFirstName(mCurrentValue);
			}
		} else if (localName.equalsIgnoreCase("LastName")) {
			if (mResident != null) {
				mResident.setLastName(mCurrentValue);
			}
		} else if (localName.equalsIgnoreCase("Email")) {
			if (mResident != null) {
				mResident.setEmail(mCurrentValue);
			}
		} else if (localName.equalsIgnoreCase("Phone")) {
			if (mResident != null) {
				mResident.setPhone(mCurrentValue);
			}
		} else if (localName.equalsIgnoreCase("Address")) {
			if (mResident != null) {
				mResident.setAddress(mCurrentValue);
			}
		} else if (localName.equalsIgnoreCase("City")) {
			if (mResident != null) {
				mResident.setCity(mCurrentValue);
			}
		} else if (localName.equalsIgnoreCase("State")) {
			if (mResident != null) {
				mResident.setState(mCurrentValue);
			}
		} else if (localName.equalsIgnoreCase("hExtHmyPerson")) {
			if (mResident != null) {
				// Each numeric ID falls back to 0 on any parse failure, so an empty or "N/A" value
				// gives 0 instead of aborting the parse. The same pattern repeats for every Long
				// field below.
				try {
					mResident.setExtHmyPerson(Long.parseLong(mCurrentValue));
				} catch (Exception e) {
					mResident.setExtHmyPerson(0);
				}
			}
		} else if (localName.equalsIgnoreCase("TenantId")) {
			if (mResident != null) {
				try {
					mResident.setTenantId(Long.parseLong(mCurrentValue));
				} catch (Exception e) {
					mResident.setTenantId(0);
				}
			}
		} else if (localName.equalsIgnoreCase("PropertyId")) {
			if (mResident != null) {
				try {
					mResident.setPropertyId(Long.parseLong(mCurrentValue));
				} catch (Exception e) {
					mResident.setPropertyId(0);
				}
			}
		} else if (localName.equalsIgnoreCase("UnitId")) {
			if (mResident != null) {
				try {
					mResident.setUnitId(Long.parseLong(mCurrentValue));
				} catch (Exception e) {
					mResident.setUnitId(0);
				}
			}
		} else if (localName.equalsIgnoreCase("UnitCode")) {
			if (mResident != null) {
				mResident.setUnitCode(mCurrentValue);
			}
		} else if (localName.equalsIgnoreCase("RoomId")) {
			if (mResident != null) {
				try {
					mResident.setRoomId(Long.parseLong(mCurrentValue));
				} catch (Exception e) {
					mResident.setRoomId(0);
				}
			}
		} else if (localName.equalsIgnoreCase("RoomCode")) {
			if (mResident != null) {
				mResident.setRoomCode(mCurrentValue);
			}
		} else if (localName.equalsIgnoreCase("BedId")) {
			if (mResident != null) {
				try {
					mResident.setBedId(Long.parseLong(mCurrentValue));
				} catch (Exception e) {
					mResident.setBedId(0);
				}
			}
		} else if (localName.equalsIgnoreCase("BedCode")) {
			if (mResident != null) {
				mResident.setBedCode(mCurrentValue);
			}
		} else if (localName.equalsIgnoreCase("ResId")) {
			if (mResident != null) {
				try {
					mResident.setResId(Long.parseLong(mCurrentValue));
				} catch (Exception e) {
					mResident.setResId(0);
				}
			}
		} else if (localName.equalsIgnoreCase("ResCode")) {
			if (mResident != null) {
				mResident.setResCode(mCurrentValue);
			}
		} else if (localName.equalsIgnoreCase("PrimaryResId")) {
			if (mResident != null) {
				try {
					mResident.setPrimaryResId(Long.parseLong(mCurrentValue));
				} catch (Exception e) {
					mResident.setPrimaryResId(0);
				}
			}
		} else if (localName.equalsIgnoreCase("PrimaryResCode")) {
			if (mResident != null) {
				mResident.setPrimaryResCode(mCurrentValue);
			}
		} else if (localName.equalsIgnoreCase("IsPrimaryRes")) {
			if (mResident != null) {
				mResident.setPrimaryResident(Formatter.fromStringToBoolean(mCurrentValue));
			}
		} else if (localName.equalsIgnoreCase("IsLessee")) {
			if (mResident != null) {
				mResident.setLessee(Formatter.fromStringToBoolean(mCurrentValue));
			}
		} else if (localName.equalsIgnoreCase("LeaseFr")) {
			if (mResident != null) {
				mResident.setLeaseFromDate(mCurrentValue);
			}
		} else if (localName.equalsIgnoreCase("LeaseTo")) {
			if (mResident != null) {
				mResident.setLeaseToDate(mCurrentValue);
			}
		} else if (localName.equalsIgnoreCase("DueDay")) {
			if (mResident != null) {
				try {
					// Non-digits are stripped first, so "15th" becomes "15" and sets due day 15.
					// This also overwrites the shared mCurrentValue.
					mCurrentValue = mCurrentValue.replaceAll("[^0-9]", "");
					mResident.setDueDay(Integer.parseInt(mCurrentValue));
				} catch (Exception e) {
					// If nothing numeric is left, as with "" or "last", parseInt throws and the
					// due day keeps whatever value the record already had.
					e.printStackTrace();
				}
			}
		} else if (localName.equalsIgnoreCase("MoveInDate")) {
			if (mResident != null) {
				// The date is parsed with the month/day/year pattern "M/d/y", which also accepts
				// values without leading zeros.
				mResident.setMoveInDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
			}
		} else if (localName.equalsIgnoreCase("MoveOutDate")) {
			if (mResident != null) {
				mResident.setMoveOutDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
			}
		} else if (localName.equalsIgnoreCase("PMUserExId")) {
			if (mResident != null) {
				try {
					mResident.setPmUserExId(Long.parseLong(mCurrentValue));
				} catch (Exception e) {
					mResident.setPmUserExId(0);
				}
			}
		} else if (localName.equalsIgnoreCase("PMUserExResXRefID")) {
			if (mResident != null) {
				try {
					mResident.setPmUserExResXRefId(Long.parseLong(mCurrentValue));
				} catch (Exception e) {
					mResident.setPmUserExResXRefId(0);
				}
			}
		} else if (localName.equalsIgnoreCase("sTenantStatus")) {
			if (mResident != null) {
				mResident.setTenantStatus(mCurrentValue);
			}
		} else if (localName.equalsIgnoreCase("Status")) {
			if (mResident != null) {
				mResident.setStatus(mCurrentValue);
			}
		} else if (localName.equalsIgnoreCase("CurrencyCode")) {
			if (mResident != null) {
				try {
					if (mCurrentValue != null && mCurrentValue.length() > 0) {
						// A bare pound sign is mapped to the code "GBP" before decoding; any other
						// value passes through unchanged.
						if (mCurrentValue.equalsIgnoreCase("£")) {
							mCurrentValue = "GBP";
						}
					}
					// The value is URL-decoded as UTF-8 and then passed through Common.fromHtml.
					// URL-decoding turns "%24" into "$" and "+" into a space.
					mResident.setCurrencyCode(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
				} catch (Exception e) {
					// A malformed percent sequence or a null value is only logged, leaving the
					// currency code unset for this record.
					e.printStackTrace();
				}
			}
		} else if (localName.equalsIgnoreCase("AutopayLabel")) {
			if (mResident != null) {
				mResident.setAutopayLabel(mCurrentValue);
			}
		}
	}
	
	/**
	 * Request guarantor residents of the current web user.
	 * 
	 * @throws Exception
	 */
	public void getGuarantorResidents(final Activity act) throws Exception {
		// Cleared before the request, so an empty reply or a thrown exception leaves no residents
		// from a previous call.
		mResidents.clear();
		
		// Post the data
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// requestType selects the server operation; setUsernamePassword appends the credentials
		// before the post.
		nameValuePairs.add(new NameValuePair("requestType", "GetGuarantorResidents"));
		// Send the HTTP POST request with the user's credentials and get the result.
		final String result = httpPost(act, setUsernamePassword(act, nameValuePairs));
		// The string data of XML.
		if (result.length() > 0) {
			// An XML Parser factory.
			SAXParserFactory factory;
			// Create the XMLParser factory.
			factory = SAXParserFactory.newInstance();
			// Namespace awareness makes SAX fill localName, which every comparison in startElement
			// and endElement uses; without it localName can arrive empty.
			factory.setNamespaceAware(true);
			// Read, parse, and send the XML data to the startElement()
			// and endElement() methods.
			factory.newSAXParser().parse(new InputSource(new StringReader(result)), this);
			// At this point we have all of the Guarantor Residents.
		} // End of if (result.length() > 0) {
	}
}
