/*
 * Downloads the user's past move-in or move-out inspection and rebuilds it as one InspectionForm
 * holding headers, each with its detail rows. The SAX callbacks collect flat DetailInfo entries
 * into mInspectionObjects. Form-level values (form id, title, submit date, object type and
 * pointer, signature) are held in fields and copied onto a form in mInspectionForms each time a
 * DetailInfo closes. When InspectionInfo closes, objects with parent 0 become headers and the rest
 * become details, and both are attached by id. getSubmittedInspection resets state, posts the
 * request and parses the reply, after which getInspectionForm returns the first form or null.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.InspectionDetail;
import com.evremex.systems.rentcafe.resident.thompson.classes.InspectionForm;
import com.evremex.systems.rentcafe.resident.thompson.classes.InspectionHeader;
import com.evremex.systems.rentcafe.resident.thompson.classes.InspectionObject;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class InspectionGetWs extends WebServiceUtil {
	// Forms.
	private final ArrayList<InspectionForm> mInspectionForms;
	// Details.
	private final ArrayList<InspectionObject> mInspectionObjects;
	/**
	 * Result exposed by getInspectionForm. It stays null until an InspectionInfo element closes
	 * with at least one form collected.
	 */
	private InspectionForm mForm;
	/**
	 * Detail entry being filled between the DetailInfo start and end tags. It is null outside
	 * them, so detail fields found elsewhere are ignored.
	 */
	private InspectionObject mObject;
	/**
	 * These form-level values carry over from one DetailInfo to the next, so each detail is tied
	 * to the last HeaderHmy read before it closed.
	 */
	private long mFormId;
	private String mFormTitle;
	private Calendar mDateSubmitted;
	private long mObjectType;
	private long mObjectPointer;
	/**
	 * Null after construction and set to "" by getSubmittedInspection. It is copied onto the
	 * chosen form when InspectionInfo closes.
	 */
	private String mSignatureImage;

	public InspectionGetWs() {
		mInspectionForms = new ArrayList<InspectionForm>();
		mInspectionObjects = new ArrayList<InspectionObject>();
		
		mForm = null;
		mObject = null;
		mFormId = 0;
		mFormTitle = "";
		mDateSubmitted = null;
		mObjectType = 0;
		mObjectPointer = 0;
	}
	
	/**
	 * @return The submitted inspection form.
	 */
	public InspectionForm getInspectionForm() {
		return mForm;
	}

	/*
	 * (non-Javadoc)
	 * @see com.evremex.systems.rentcafe.resident.thompson.webservices.WebServiceUtil#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes attrs) throws SAXException {
		super.startElement(namespaceURI, localName, qName, attrs);

		// Only the forms list is cleared here; mInspectionObjects keeps whatever is already
		// collected in this call.
		if (localName.equalsIgnoreCase("InspectionInfo")) {
			mInspectionForms.clear();
		} else if (localName.equalsIgnoreCase("DetailInfo")) {
			mObject = new InspectionObject();
		}
		return;
	}

	/*
	 * (non-Javadoc)
	 * @see com.evremex.systems.rentcafe.resident.thompson.webservices.WebServiceUtil#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);

		// The grouping below runs at each InspectionInfo end, after every DetailInfo inside it has
		// been collected.
		if (localName.equalsIgnoreCase("InspectionInfo")) {
			// Process all the inspection objects and create the organized structure.
			final ArrayList<InspectionHeader> objHeaders = new ArrayList<InspectionHeader>();
			final ArrayList<InspectionDetail> objDetails = new ArrayList<InspectionDetail>();

			// Separate the details and the headers into separate lists.
			for (InspectionObject o : mInspectionObjects) {
				// A parent id of 0 marks a header row; any other value names the header the detail
				// belongs to.
				if (o.getParentId() == 0) {
					// Header
					final InspectionHeader h = new InspectionHeader();
					h.setHeaderId(o.getHmy());
					h.setHeaderTitle(o.getTitle());
					h.setHeaderDescription(o.getDescription());
					h.setFormId(o.getFormId());
					h.setOrder(o.getOrder());
					h.getDetails().clear();
					objHeaders.add(h);
				} else {
					// Detail
					final InspectionDetail d = new InspectionDetail();
					d.setDetailId(o.getHmy());
					d.setDetailTitle(o.getTitle());
					d.setDetailDescription(o.getDescription());
					d.setParentId(o.getParentId());
					d.setOrder(o.getOrder());
					d.setValue(o.getValue());
					d.setNote(o.getNote());
					d.setType(o.getType());
					d.getPhotoIds().clear();
					d.getPhotoIds().addAll(o.getPhotoIds());
					objDetails.add(d);
				}
			}
			
			// Assign the details to the header objects.
			for (InspectionDetail d : objDetails) {
				// A detail goes to the first header whose id equals its parent id. A detail with
				// no matching header is dropped.
				for (InspectionHeader h : objHeaders) {
					if (d.getParentId() == h.getHeaderId()) {
						h.getDetails().add(d);
						break;
					}
				}
			}
			
			// Assign the headers to the inspection forms.
			for (InspectionHeader h : objHeaders) {
				// Headers are matched to forms by the form id stamped on each object when its
				// DetailInfo closed. Headers with no matching form are dropped.
				for (InspectionForm f : mInspectionForms) {
					if (h.getFormId() == f.getFormId()) {
						f.getHeaders().add(h);
						break;
					}
				}
			}
			
			// Use the first inspection form.
			mForm = ((mInspectionForms != null && mInspectionForms.size() > 0) ? mInspectionForms.get(0) : null);
			
			// The signature is set on the chosen form only; other forms in the list don't get it.
			if (mForm != null) {
				mForm.setSignatureImage(mSignatureImage);
			}
		} else {
			if (localName.equalsIgnoreCase("DetailInfo")) {
				// Update the inspection form, creating it if it is not in the list yet.
				InspectionForm f = null;
				// -1 means no form with this id exists yet, in which case a new form is created
				// below.
				int formIndex = -1;
				for (int i = 0; i < mInspectionForms.size(); ++i) {
					if (mInspectionForms.get(i).getFormId() == mFormId) {
						f = mInspectionForms.get(i);
						formIndex = i;
						break;
					}
				}
				if (f == null) {
					f = new InspectionForm();
				}
				f.setFormId(mFormId);
				f.setFormTitle(mFormTitle);
				f.setDateSubmitted(mDateSubmitted);
				f.setObjectType(mObjectType);
				f.setObjectPointer(mObjectPointer);
				
				// An existing form is removed and re-added, which moves it to the end of the list.
				// For example, details for forms A, B, A leave the order [B, A], so the first form
				// used later is B.
				if (formIndex >= 0 && formIndex < mInspectionForms.size()) {
					mInspectionForms.remove(formIndex);
				}
				mInspectionForms.add(f);
				
				// Add the object.
				mObject.setFormId(mFormId);
				// The object is stored as it is; grouping into headers and details happens only
				// when InspectionInfo closes.
				mInspectionObjects.add(mObject);
				mObject = null;
			} else if (localName.equalsIgnoreCase("ImageList")) {
				try {
					if (mObject != null && mCurrentValue.length() > 0) {
						// Photo ids are separated by "^", so "12^34" adds "12" and "34". A null
						// value throws and is only logged.
						mObject.getPhotoIds().addAll(Arrays.asList(mCurrentValue.split("\\^")));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (localName.equalsIgnoreCase("HeaderTitle")) {
				mFormTitle = mCurrentValue;
			} else if (localName.equalsIgnoreCase("HeaderHmy")) {
				// A non-numeric value throws NumberFormatException, which is not caught here and
				// ends the parse. The same holds for the other unguarded Long and int parses in
				// this method.
				mFormId = Long.parseLong(mCurrentValue);
				if (mObject != null) {
					mObject.setFormId(mFormId);
				}
			} else if (localName.equalsIgnoreCase("ParentId")) {
				if (mObject != null) {
					mObject.setParentId(Long.parseLong(mCurrentValue));
				}
			} else if (localName.equalsIgnoreCase("DetailTitle")) {
				if (mObject != null) {
					mObject.setTitle(mCurrentValue);
				}
			} else if (localName.equalsIgnoreCase("DetailDesc")) {
				if (mObject != null) {
					mObject.setDescription(mCurrentValue);
				}
			} else if (localName.equalsIgnoreCase("DetailType")) {
				if (mObject != null) {
					final int type = Integer.parseInt(mCurrentValue);
					// Only codes 1, 2 and 3 are mapped; any other number leaves the object's type
					// as it was.
					if (type == 1) {
						mObject.setType(Common.InspectionInputType.YesNo);
					} else if (type == 2) {
						mObject.setType(Common.InspectionInputType.PassFail);
					} else if (type == 3) {
						mObject.setType(Common.InspectionInputType.Header);
					}
				}
			} else if (localName.equalsIgnoreCase("DateSubmitted")) {
				// Expects a month/day/year time on a 12-hour clock followed by an AM/PM marker.
				mDateSubmitted = Formatter.fromStringToCalendar(   mCurrentValue, "M/d/yyyy h:m:s a", null   );
			} else if (localName.equalsIgnoreCase("Value")) {
				if (mObject != null) {
					mObject.setValue(mCurrentValue);
				}
			} else if (localName.equalsIgnoreCase("sNotes")) {
				if (mObject != null) {
					mObject.setNote(mCurrentValue);
				}
			} else if (localName.equalsIgnoreCase("iOrder")) {
				if (mObject != null) {
					mObject.setOrder(Integer.parseInt(mCurrentValue));
				}
			} else if (localName.equalsIgnoreCase("DetailTemplate")) {
				if (mObject != null) {
					mObject.setHmy(Long.parseLong(mCurrentValue));
				}
			} else if (localName.equalsIgnoreCase("iObjectType")) {
				mObjectType = Long.parseLong(mCurrentValue);
			} else if (localName.equalsIgnoreCase("hObjectPointer")) {
				mObjectPointer = Long.parseLong(mCurrentValue);
			} else if (localName.equalsIgnoreCase("SignatureImage")) {
				mSignatureImage = mCurrentValue;
			}
		}
		
		return;
	}
	
	public void getSubmittedInspection(final Activity act, final Common.InspectionType type) throws Exception {
		// The lists and the result are reset so that a reply without InspectionInfo leaves
		// getInspectionForm returning null. Fields such as mFormId and mFormTitle are not reset
		// and keep values from an earlier call until new elements overwrite them.
		mInspectionForms.clear();
		mInspectionObjects.clear();
		
		mSignatureImage = "";
		mForm = null;
		
		// Post the data
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new NameValuePair("requestType", "GetPastInspections"));
		// MoveIn sends "0"; any other type, including null, sends "1".
		nameValuePairs.add(new NameValuePair("inspectionType", (type == Common.InspectionType.MoveIn ? "0" : "1")));
		// Send the HTTP POST request with the user's credentials and get the result.
		final String result = httpPost(act, setUsernamePassword(act, nameValuePairs));
		// The string data of XML.
		if (result.length() > 0) {
			// An XML Parser factory.
			SAXParserFactory factory;
			// Create the XMLParser factory.
			factory = SAXParserFactory.newInstance();
			// Namespace awareness makes SAX fill localName, which every branch in the handlers
			// compares.
			factory.setNamespaceAware(true);
			// Read, parse, and send the XML data to the startElement()
			// and endElement() methods.
			factory.newSAXParser().parse(new InputSource(new StringReader(result)), this);
			// At this point we have the submitted inspection form.
		}
	}
}
