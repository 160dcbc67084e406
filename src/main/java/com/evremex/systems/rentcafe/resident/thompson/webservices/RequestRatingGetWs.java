/*
 * Downloads the work orders waiting for a rating and parses the XML reply into Request objects.
 * getMaintenanceForRating empties the list, posts the query and uses this instance as the SAX
 * handler; each WO element starts a new Request, its child tags fill fields in endElement, and the
 * closing WO tag appends it to the list that getRequests returns.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.Request;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RequestRatingGetWs extends WebServiceUtil {

	// Private members.
	private Request mRequest = new Request();
	private final ArrayList<Request> mRequests = new ArrayList<>();

	// Public methods.
	public ArrayList<Request> getRequests() {
		return mRequests;
	}

	// Overridden methods.
	@Override
	public void startElement(String namespaceURI, String localName, String rawName, Attributes atts) throws SAXException {
		// WOs clears the list so only the current reply's orders remain; WO replaces the holder so
		// each order gets its own Request.
		if (localName.equalsIgnoreCase("WOs")) {
			mRequests.clear();
		}
		else if (localName.equalsIgnoreCase("WO")) {
			mRequest = new Request();
		}
	}
	
	/**
	 * Each leaf tag writes its text into the Request opened by the latest WO start tag; a tag seen
	 * before any WO writes into the instance created with the field.
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String rawName) throws SAXException {
		super.endElement(namespaceURI, localName, rawName);

		if (localName.equalsIgnoreCase("WO")) {    
			mRequests.add(mRequest);
		}
		else if (localName.equalsIgnoreCase("WOId")) {
			mRequest.setCode(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("DtReq")) {
			// Request dates are read with a numeric month/day/year pattern, while DtCompleted
			// below uses a date and time joined by a literal T.
			mRequest.setCallDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
		}
		else if (localName.equalsIgnoreCase("Status")) {
			mRequest.setStatus(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("Priority")) {
			mRequest.setPriority(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("Category")) {
			mRequest.setCategory(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("SubCat")) {
			mRequest.setSubcategory(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AccessNotes")) {
			mRequest.setAccessNotes(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("FullDesc")) {
			mRequest.setFullDescription(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("ProblemDesc")) {
			mRequest.setProblemDescription(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("TechNotes")) {
			mRequest.setTechnicianNotes(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("OkToEnter")) {
			// Any non-empty value other than 0 means true: 1 or Y give true, while 0 or an empty
			// value give false.
			mRequest.setIsOkToEnter(mCurrentValue.length() > 0 && !mCurrentValue.equals("0"));
		}
		else if (localName.equalsIgnoreCase("TenantRating")) {
			// A missing or non-numeric rating, such as an empty string or 4.5, is stored as 0.
			try { mRequest.setTenantRating(Integer.parseInt(mCurrentValue)); }
			catch (Exception e) { mRequest.setTenantRating(0); }
		}
		else if (localName.equalsIgnoreCase("VendorName")) {
			mRequest.setVendor(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("DtCompleted")) {
			mRequest.setCompletionDate(Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd'T'HH:mm:ss", null));
		}
	}

	// Request methods.
	public void getMaintenanceForRating(Activity activity) throws Exception {
		// Cleared before the post so an empty reply, which skips parsing, leaves no orders from an
		// earlier call.
		mRequests.clear();

		List<WebServiceUtil.NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new WebServiceUtil.NameValuePair("requestType", "GetWOForRating"));

		String xmlResult = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
		if (xmlResult.length() > 0) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			parser.parse(new InputSource(new StringReader(xmlResult)), this);
		}
	}
}
