/*
 * Fetches the work-order lookup lists from the web service and turns the XML reply into
 * priorities, categories with their subcategories, locations, user-defined fields, custom
 * narratives and a property, unit and occupant tree. getRequestLookup resets the collections,
 * posts the request and runs this object as the SAX handler over the reply, so every result lives
 * in the instance fields afterward and is read through the getters. startElement opens a fresh
 * holder when a container tag begins, and endElement fills it from each child tag's text and
 * attaches it to its list or parent when the container closes. Tags are matched by local name,
 * ignoring case.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.RequestProperty;
import com.evremex.systems.rentcafe.resident.thompson.classes.RequestUnit;
import com.evremex.systems.rentcafe.resident.thompson.classes.RequestUserDefinedField;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RequestLookupWs extends WebServiceUtil {

	// Private members.
	private final ArrayList<String> mPriorities = new ArrayList<>();
	private final ArrayList<String> mCategories = new ArrayList<>();
	/**
	 * Maps each CategoryName to its sorted subcategory list; a category name seen twice keeps only
	 * the list from its last Subcategory element.
	 */
	private final HashMap<String, ArrayList<String> > mAllSubcategories = new HashMap<>();
	private final ArrayList<String> mLocations = new ArrayList<>();

	private final ArrayList<RequestUserDefinedField> mUDFs = new ArrayList<>();
	/**
	 * The field being built between UserDefinedField start and end tags, and null otherwise, so
	 * FieldId and similar tags outside a field are ignored.
	 */
	private RequestUserDefinedField mUDF;

	private final ArrayList<RequestProperty> mProperties = new ArrayList<>();
	private final ArrayList<RequestUnit> mUnits = new ArrayList<>();
	/**
	 * Occupant id to name for the unit currently being read; cleared whenever a Property, Unit or
	 * Occupants element starts.
	 */
	private final HashMap<String, String> mOccupants = new HashMap<>();
	/**
	 * Property and unit currently being filled; each is set to null when its closing tag adds it
	 * to its list.
	 */
	private RequestProperty mProperty;
	private RequestUnit mUnit;
	private String mOccupantId;
	private String mOccupantName;

	private String mCurrentCategoryName = "";
	private String mCurrentSubcategories = "";

	private String mMaintenanceCustomNarrative = "";
	private String mLeasingOfficeCustomNarrative = "";
	private String mEmergencyCustomNarrative = "";

	// Public methods.
	public ArrayList<String> getPriorities() {
		// Sorts in place on every call and returns the field itself, so the list a caller already
		// holds becomes ordered too.
		Collections.sort(mPriorities);
		return mPriorities;
	}

	public ArrayList<String> getCategories() {
		Collections.sort(mCategories);
		return mCategories;
	}
	
	public HashMap<String, ArrayList<String>> getAllSubcategories() {
		return mAllSubcategories;
	}
	
	public ArrayList<String> getLocations() {
		Collections.sort(mLocations);
		return mLocations;
	}
	
	public ArrayList<RequestUserDefinedField> getUserDefinedFields() {
		return mUDFs;
	}

	public ArrayList<RequestProperty> getProperties() {
		return mProperties;
	}
	
	public String getMaintenanceCustomNarrative() {
		// Whitespace is trimmed on each read, and a null narrative reads as an empty string.
		return (mMaintenanceCustomNarrative != null ? mMaintenanceCustomNarrative.trim() : "");
	}
	
	public String getLeasingOfficeCustomNarrative() {
		return (mLeasingOfficeCustomNarrative != null ? mLeasingOfficeCustomNarrative.trim() : "" );
	}
	
	public String getEmergencyCustomNarrative() {
		return (mEmergencyCustomNarrative != null ? mEmergencyCustomNarrative.trim() : "");
	}

	// Overridden methods.
	@Override
	public void startElement(String namespaceURI, String localName, String rawName, Attributes atts) throws SAXException {
		// Resets the state a starting container owns: the LookUpLists root clears the lists, and
		// Property or Unit start fresh holders and empty the unit and occupant buffers so entries
		// from the previous property or unit do not carry over.
		if (localName.equalsIgnoreCase("LookUpLists")) {
			mPriorities.clear();
			mCategories.clear();
			mAllSubcategories.clear();
			mLocations.clear();
			mProperties.clear();
		}
		else if (localName.equalsIgnoreCase("Subcategory")) {
			mCurrentCategoryName = "";
			mCurrentSubcategories = "";
		}
		else if (localName.equalsIgnoreCase("UserDefinedFields")) {
			mUDFs.clear();
		}
		else if (localName.equalsIgnoreCase("UserDefinedField")) {
			mUDF = new RequestUserDefinedField();
		}
		else if (localName.equalsIgnoreCase("Properties")) {
			mProperties.clear();
		}
		else if (localName.equalsIgnoreCase("Property")) {
			mProperty = new RequestProperty();
			mUnit = new RequestUnit();
			mUnits.clear();
			mOccupants.clear();
		}
		else if (localName.equalsIgnoreCase("Units")) {
			mUnits.clear();
		}
		else if (localName.equalsIgnoreCase("Unit")) {
			mUnit = new RequestUnit();
			mOccupants.clear();
		}
		else if (localName.equalsIgnoreCase("Occupants")) {
			mOccupants.clear();
		}
		else if (localName.equalsIgnoreCase("Occupant")) {
			mOccupantId = "";
			mOccupantName = "";
		}
	}
	
	/**
	 * Calls the base handler first and then reads mCurrentValue for the element now closing; leaf
	 * tags store that text into the current holder, and container tags hand the finished holder to
	 * its list or parent.
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String rawName) throws SAXException {
		super.endElement(namespaceURI, localName, rawName);

		if (localName.equalsIgnoreCase("Priority")) {
			// Values are caret-separated; for "High^^Low" split gives High, an empty string and
			// Low, and the removeAll below drops the empty entry, leaving High and Low.
			mPriorities.addAll(Arrays.asList(mCurrentValue.split("\\^")));
			mPriorities.removeAll(Collections.singletonList(""));
		}
		else if (localName.equalsIgnoreCase("Category")) {
			mCategories.addAll(Arrays.asList(mCurrentValue.split("\\^")));
			mCategories.removeAll(Collections.singletonList(""));
		}
		else if (localName.equalsIgnoreCase("CategoryName")) {
			mCurrentCategoryName = mCurrentValue;
		}
		else if (localName.equalsIgnoreCase("Subcategories")) {
			mCurrentSubcategories = mCurrentValue;
		}
		else if (localName.equalsIgnoreCase("Subcategory")) {
			ArrayList<String> subcategories = new ArrayList<>();
			// The length guard matters because splitting an empty string yields one empty element,
			// so a Subcategory with no Subcategories text maps to an empty list rather than a list
			// holding an empty string.
			if (mCurrentSubcategories.length() > 0) subcategories.addAll(Arrays.asList(mCurrentSubcategories.split("\\^")));
			Collections.sort(subcategories);
			mAllSubcategories.put(mCurrentCategoryName, subcategories);
		}
		else if (localName.equalsIgnoreCase("Location")) {
			// Empty pieces are kept here, so an empty Location element adds one empty string to
			// the list.
			mLocations.addAll(Arrays.asList(mCurrentValue.split("\\^")));
		}
		else if (localName.equalsIgnoreCase("MaintenanceCustomNarrative")) {
			try {
				// The text is URL-decoded as UTF-8, so + becomes a space and %XX sequences become
				// characters, then converted from HTML to plain text; a failure in either step
				// leaves the narrative empty.
				mMaintenanceCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			}
			catch (Exception e) {
				mMaintenanceCustomNarrative = "";
			}
		}
		else if (localName.equalsIgnoreCase("LeasingOfficeCustomNarrative")) {
			try {
				mLeasingOfficeCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			}
			catch (Exception e) {
				mLeasingOfficeCustomNarrative = "";
			}
		}
		else if (localName.equalsIgnoreCase("EmergencyCustomNarrative")) {
			try {
				mEmergencyCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			}
			catch (Exception e) {
				mEmergencyCustomNarrative = "";
			}
		}
		else if (localName.equalsIgnoreCase("FieldId")) {
			if (mUDF != null) mUDF.setFieldId(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("FieldName")) {
			if (mUDF != null) mUDF.setFieldName(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("IsRequiredField")) {
			// parseBoolean yields true only for the text true in any letter case; 1, yes or an
			// empty value give false.
			if (mUDF != null) mUDF.setIsRequired(Boolean.parseBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("IsList")) {
			if (mUDF != null) mUDF.setIsList(Boolean.parseBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("ListOptions")) {
			// Wrapping in a new ArrayList gives a list that can grow, which the fixed-size list
			// from Arrays.asList cannot.
			if (mUDF != null) mUDF.setListValues(new ArrayList<>(Arrays.asList(mCurrentValue.split("\\^"))));
		}
		else if (localName.equalsIgnoreCase("UserDefinedField")) {
			// The field is added only if a matching start tag created it; clearing mUDF keeps
			// later stray FieldId-style tags from writing into it.
			if (mUDF != null) mUDFs.add(mUDF);
			mUDF = null;
		}
		else if (localName.equalsIgnoreCase("Property")) {
			if (mProperty != null) mProperties.add(mProperty);
			mProperty = null;
		}
		else if (localName.equalsIgnoreCase("PropertyId")) {
			if (mProperty != null) mProperty.setPropertyId(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("PropertyName")) {
			if (mProperty != null) mProperty.setPropertyName(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("Units")) {
			// Attaches the collected units to the current property before the shared buffer is
			// cleared for the next Units element.
			if (mProperty != null && mUnits != null) mProperty.setUnits(mUnits);
			mUnits.clear();
		}
		else if (localName.equalsIgnoreCase("Unit")) {
			if (mUnit != null) mUnits.add(mUnit);
			mUnit = null;
		}
		else if (localName.equalsIgnoreCase("UnitId")) {
			if (mUnit != null) mUnit.setUnitId(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("UnitName")) {
			if (mUnit != null) mUnit.setUnitName(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("Occupants")) {
			// Occupants are attached only when at least one was collected, so an empty Occupants
			// element sets nothing on the unit.
			if (mUnit != null && mOccupants != null && mOccupants.size() > 0) mUnit.setOccupants(mOccupants);
			mOccupants.clear();
		}
		else if (localName.equalsIgnoreCase("Occupant")) {
			// OccupantId and OccupantName close before their Occupant element, so both values are
			// ready here; an occupant without an id is dropped, and a repeated id overwrites the
			// earlier name.
			if (mOccupantId != null && mOccupantId.length() > 0) mOccupants.put(mOccupantId, mOccupantName);
			mOccupantId = "";
			mOccupantName = "";
		}
		else if (localName.equalsIgnoreCase("OccupantId")) {
			mOccupantId = mCurrentValue;
		}
		else if (localName.equalsIgnoreCase("OccupantName")) {
			mOccupantName = mCurrentValue;
		}
	}
	
	// Request methods.
	public void getRequestLookup(Activity activity, Common.RequestType type) throws Exception {
		// Clears earlier results and the per-item holders so a second call does not merge into the
		// first; an empty reply skips parsing and leaves these lists empty.
		mPriorities.clear();
		mCategories.clear();
		mAllSubcategories.clear();
		mLocations.clear();
		mProperties.clear();
		
		mProperty = null;
		mUnit = null;
		mOccupantId = "";
		mOccupantName = "";
		
		List<WebServiceUtil.NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new WebServiceUtil.NameValuePair("requestType", "GetWOLookUpList"));
		// Leasing-office requests add LookUpType; every other type sends only requestType.
		if (type == Common.RequestType.LeasingOffice) nameValuePairs.add(new WebServiceUtil.NameValuePair("LookUpType", "LeaseOffice"));

		String xmlResult = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
		if (xmlResult.length() > 0) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which every tag match in this
			// class relies on.
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			parser.parse(new InputSource(new StringReader(xmlResult)), this);
		}
	}
}
