/*
 * Fetches the deposited check records for one check id with a GetCheckSummary request and parses
 * the XML reply into CheckDetail objects. getCheckDepositsWs resets state and starts a
 * namespace-aware SAX parse with this object as the handler. startElement opens a new record or a
 * new list. endElement copies each closed field's text from mCurrentValue into the open record,
 * then appends the record to the list when its CheckDetail element closes. Callers read the result
 * afterwards through getCheckDetails.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.CheckDetail;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Web service to retrieve deposited check data.
 */
public class CheckScanDepositSummaryGetWs extends WebServiceUtil {

	// member variables	
	private CheckDetail mCheckDetail;
	/**
	 * This list is replaced with a new one when a CheckDetails element opens. Callers should
	 * therefore call getCheckDetails after parsing rather than keep a reference obtained earlier.
	 */
	private ArrayList<CheckDetail> mCheckDetails = new ArrayList<>();

	public ArrayList<CheckDetail> getCheckDetails() {
		return mCheckDetails;
	}

	@Override
	public void startElement(final String namespaceURI, final String localName,
			final String qName, final Attributes atts) throws SAXException {
		// The superclass callback runs before the element name is matched.
		super.startElement(namespaceURI, localName, qName, atts);
		if (localName.equalsIgnoreCase("CheckDetails")) {
			mCheckDetails = new ArrayList<>();
		} else if (localName.equalsIgnoreCase("CheckDetail")) {
	    	mCheckDetail = new CheckDetail();
	    }
	}

	@Override
	public void endElement(final String namespaceURI, final String localName,
			final String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);

		// Each field tag writes into mCheckDetail, so field tags must appear inside a CheckDetail
		// element.
		if (localName.equalsIgnoreCase("TenantHMY")) {
			mCheckDetail.setTenantHmy(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("TenantCode")) {
			mCheckDetail.setTenantCode(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("TenantName")) {
			mCheckDetail.setTenantName(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("PropertyCode")) {
			mCheckDetail.setPropertyCode(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("PropertyName")) {
			mCheckDetail.setPropertyName(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("BankCode")) {
			mCheckDetail.setBankCode(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("CheckNo")) {
			mCheckDetail.setCheckNo(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("BatchNo")) {
			mCheckDetail.setBatchNo(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("DateReceived")) {
			mCheckDetail.setDateReceived(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("Amount")) {
			// Amount, IsDeleted and IsProcessed are converted through Formatter; every other field
			// keeps its raw text.
			mCheckDetail.setDepositAmount(Formatter.fromStringToDouble(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("ReceiptBatch")) {
			mCheckDetail.setReceiptBatch(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("CtrlNo")) {
			mCheckDetail.setCtrlNo(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("FrontImagePath")) {
			mCheckDetail.setFrontImagePath(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("BackImagePath")) {
			mCheckDetail.setBackImagePath(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("CheckId")) {
			mCheckDetail.setCheckId(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("IsDeleted")) {
			mCheckDetail.setIsDeleted(Formatter.fromStringToBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("DeletedReason")) {
			mCheckDetail.setDeletedReason(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("IsProcessed")) {
			mCheckDetail.setIsProcessed(Formatter.fromStringToBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("CheckDetail")) {
			// The finished record is appended and the slot cleared, so each closed CheckDetail
			// adds exactly one list entry.
			mCheckDetails.add(mCheckDetail);
			mCheckDetail = null;
		}
		
	}

	/**
	 * Gets check data from RENTCafe.
	 */
	public void getCheckDepositsWs(Activity context, Integer CheckId) throws Exception {
		// Creating a record up front gives field tags that arrive before the first CheckDetail
		// element somewhere to land. The list is cleared so repeated calls do not pile up results.
		mCheckDetail = new CheckDetail();
		mCheckDetails.clear();
		List<NameValuePair> params = new ArrayList<>();
		params.add(new NameValuePair("requestType", "GetCheckSummary"));
		// CheckId must be non-null, since toString is called on it.
		params.add(new NameValuePair("CHECKID", CheckId.toString()));
		params = setUsernamePassword(context, params);
		String response = httpPost(context, params);

		// process the response
		if (response.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(response)), this);
		}
	}

}
