/*
 * Fetches the resident's package records from the web service and parses the XML reply with SAX
 * into a list of Package objects plus a custom narrative string. conciergePackageDeliveryGet posts
 * the request and feeds the reply to this handler. startElement opens a new list or record, and
 * endElement copies each child element's text into the current Package and appends the Package
 * when its record closes. getPackagePickUps and getPackageDropOffs then sort the shared list by
 * date and split it on the inbound flag, so they belong after the fetch returns.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.Package;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergePackageDeliveryGetWs extends WebServiceUtil {
	/**
	 * Filled by parsing and replaced by a fresh list whenever a PickUpsAndDropOffs element opens,
	 * so a reply that is empty or lacks that element leaves the earlier contents in place.
	 */
	private ArrayList<Package> mPackages = new ArrayList<Package>();
	/**
	 * Record being built: created at each PickUpsAndDropOff start tag and added to mPackages at
	 * its end tag, so field elements are expected inside a record.
	 */
	private Package mPackage;
	/**
	 * Stays empty unless the reply carries a CustomNarrative element that decodes without error.
	 */
	private String mCustomNarrative = "";

	/**
	 * Sorts mPackages in place, then returns a new list of only the inbound packages. For two
	 * dated packages A (lhs, earlier) and B (rhs, later), B.compareTo(A) is positive, so B sorts
	 * first and the newest come first.
	 */
	public ArrayList<Package> getPackagePickUps() {
		final int descendingOrder = -1;
		Collections.sort(mPackages, (Package lhs, Package rhs) -> {
            // Two missing dates tie; a missing lhs date returns -1 and a missing rhs date returns
            // 1, so undated packages always sort ahead of dated ones.
            if (lhs.getPackageDate() == null && rhs.getPackageDate() == null) {
                return 0;
            }
            if (lhs.getPackageDate() == null) {
                return descendingOrder;
            }
            if (rhs.getPackageDate() == null) {
                return 1;
            }
            return rhs.getPackageDate().compareTo(lhs.getPackageDate());
        });

		// Filtering after the sort keeps the date order in the copy; the returned list is separate
		// from mPackages but holds the same Package objects.
		ArrayList<Package> array = new ArrayList<Package>();
		for(Package p : mPackages) {
			if(p.isInbound()) {
				array.add(p);
			}
		}

		return array;
	} // end getPackagePickUps

	/**
	 * Same sort as getPackagePickUps, but keeps packages whose inbound flag is false, which
	 * includes any whose inbound text failed to parse.
	 */
	public ArrayList<Package> getPackageDropOffs() {
		final int descendingOrder = -1;
		Collections.sort(mPackages, (Package lhs, Package rhs) -> {
            if (lhs.getPackageDate() == null && rhs.getPackageDate() == null) {
                return 0;
            }
            if (lhs.getPackageDate() == null) {
                return descendingOrder;
            }
            if (rhs.getPackageDate() == null) {
                return 1;
            }
            return rhs.getPackageDate().compareTo(lhs.getPackageDate());
        });

		ArrayList<Package> array = new ArrayList<Package>();
		for(Package p : mPackages) {
			if(!p.isInbound()) {
				array.add(p);
			}
		}

		return array;
	} // end getPackageDropOffs

	public String getCustomNarrative() {
		return mCustomNarrative;
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
		// Names are compared case-insensitively; the plural tag resets the list so each parse
		// starts empty, and the singular tag starts a fresh record.
		if (localName.equalsIgnoreCase("PickUpsAndDropOffs")) {
			mPackages = new ArrayList<Package>();
		} else if (localName.equalsIgnoreCase("PickUpsAndDropOff")) {
			mPackage = new Package();
		}
	}

	@Override
	public void endElement(final String uri, final String localName, final String qName) throws SAXException {
		// super.endElement runs first; the branches below then read mCurrentValue, inherited from
		// WebServiceUtil.
		super.endElement(uri, localName, qName);

		if (localName.equalsIgnoreCase("PropertyCode")) {
			mPackage.setPropertyCode(mCurrentValue);
		} else if (localName.equalsIgnoreCase("PropertyId")) {
			// Integer fields fall back to 0 when the text is empty or not a whole number, e.g.
			// "12a" gives 0.
			try {
				mPackage.setPropertyId(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mPackage.setPropertyId(0);
			}
		} else if (localName.equalsIgnoreCase("UnitCode")) {
			mPackage.setUnitCode(mCurrentValue);
		} else if (localName.equalsIgnoreCase("UnitId")) {
			try {
				mPackage.setUnitId(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mPackage.setUnitId(0);
			}
		} else if (localName.equalsIgnoreCase("TenantId")) {
			try {
				mPackage.setTenantId(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mPackage.setTenantId(0);
			}
		} else if (localName.equalsIgnoreCase("PkgId")) {
			try {
				mPackage.setPackageId(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mPackage.setPackageId(0);
			}
		} else if (localName.equalsIgnoreCase("TenantName")) {
			mPackage.setTenantName(mCurrentValue);
		} else if (localName.equalsIgnoreCase("PkgSource")) {
			mPackage.setSource(mCurrentValue);
		} else if (localName.equalsIgnoreCase("PkgType")) {
			mPackage.setType(mCurrentValue);
		} else if (localName.equalsIgnoreCase("PkgDt")) {
			// allow for multiple date formats
			Calendar date = Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd'T'HH:mm:ssZ", null);
			// Three formats are tried in turn, each only when the one before gave null: an offset
			// form without a fraction, the same with exactly three fraction digits after
			// toMillisFraction trims longer fractions, then a space-separated form without offset;
			// if all fail the stored date is null.
			if (date == null) {
				date = Formatter.fromStringToCalendar(toMillisFraction(mCurrentValue), "yyyy-MM-dd'T'HH:mm:ss.SSSZ", null);
			}
			if (date == null) {
				date = Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd HH:mm:ss.SSS", null);
			}
			mPackage.setPackageDate(date);
		} else if (localName.equalsIgnoreCase("pkgDaysOnHand")) {
			try {
				mPackage.setDaysOnHand(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mPackage.setDaysOnHand(0);
			}
		} else if (localName.equalsIgnoreCase("pkgPriority")) {
			mPackage.setPriority(mCurrentValue);
		} else if (localName.equalsIgnoreCase("PkgLoc")) {
			mPackage.setLocation(mCurrentValue);
		} else if (localName.equalsIgnoreCase("pkgQty")) {
			try {
				mPackage.setQuantity(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mPackage.setQuantity(0);
			}
		} else if (localName.equalsIgnoreCase("inbound")) {
			// Any nonzero integer counts as inbound, e.g. "1" or "2"; "0" gives false, and text
			// that fails to parse is logged and also gives false.
			boolean inbound = false;
			try {
				inbound = (Integer.parseInt(mCurrentValue) != 0);
			} catch (Exception e) {
				Common.logException(e);
			}
			mPackage.setIsInbound(inbound);
		} else if (localName.equalsIgnoreCase("Status")) {
			mPackage.setStatus(mCurrentValue);
		} else if (localName.equalsIgnoreCase("BarcodeTrackingURL")) {
			mPackage.setBarcodeTrackingURL(mCurrentValue);
		} else if (localName.equalsIgnoreCase("Barcode")) {
			mPackage.setBarcode(mCurrentValue);
		} else if (localName.equalsIgnoreCase("PickUpsAndDropOff")) {
			// Appended only at the record's end tag, after its child elements have filled it.
			mPackages.add(mPackage);
		} else if (localName.equalsIgnoreCase("CustomNarrative")) {
			try {
				// The text is URL-decoded as UTF-8, which also turns "+" into a space, then passed
				// through Common.fromHtml; any exception, such as a malformed percent escape,
				// leaves the narrative empty.
				mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			} catch (Exception e) {
				mCustomNarrative = "";
			}
		} else if (localName.equalsIgnoreCase("IsPkgAuthForContactlessPickup")) {
			mPackage.setAuthorizedForPickup(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("ContactlessPickupAuthByName")) {
			mPackage.setAuthorizedForPickupBy(mCurrentValue);
		} else if (localName.equalsIgnoreCase("dtAuthContactlessPickup")) {
			// Tries the same first two formats as PkgDt but has no space-separated fallback, so a
			// value only in that form is stored as null.
			Calendar date = Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd'T'HH:mm:ssZ", null);
			if (date == null) {
				date = Formatter.fromStringToCalendar(toMillisFraction(mCurrentValue), "yyyy-MM-dd'T'HH:mm:ss.SSSZ", null);
			}
			mPackage.setAuthorizedForPickupDate(date);
		} else if (localName.equalsIgnoreCase("PkgPickupBy")) {
			mPackage.setPickedUpBy(mCurrentValue);
		}
	} // end endElement

	/**
	 * Trims a fraction of more than three digits to its first three so the .SSS pattern can match,
	 * e.g. ":05.1234567+0000" becomes ":05.123+0000"; a fraction of three or fewer digits, or
	 * none, is returned unchanged, and null stays null.
	 */
	private static String toMillisFraction(String value) {
		return value == null ? null : value.replaceFirst("(\\.\\d{3})\\d+", "$1");
	}

	/**
	 * Exceptions from the request or the parser propagate to the caller.
	 */
	public void conciergePackageDeliveryGet(Activity activity) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// method
		params.add(new NameValuePair("requestType", "GetPickUpsAndDropOffs"));

		// The list returned by setUsernamePassword replaces params and is what httpPost sends.
		params = setUsernamePassword(activity, params);

		String xmlResponse = httpPost(activity, params);

		// An empty reply skips parsing, leaving mPackages and mCustomNarrative as they were.
		if (xmlResponse.length() > 0) {
			// parse the response xml
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// The handlers match on localName, which SAX leaves empty when namespace processing is
			// off.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(xmlResponse)), this);
		}
	} // end conciergePackageDeliveryGet

} // end class
