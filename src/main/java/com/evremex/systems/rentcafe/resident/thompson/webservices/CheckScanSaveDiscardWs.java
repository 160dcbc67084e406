/*
 * Submits scanned check data with an AddCheckData request and collects the Success and Message
 * values of the XML reply as strings. submitCheck clears the previous result, posts the check
 * fields with the credentials, and runs a namespace-aware SAX parse with this object as the
 * handler. endElement appends each value in the order it appears in the reply.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.CheckDetail;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Web service to save or discard check data.
 */
public class CheckScanSaveDiscardWs extends WebServiceUtil {

	// member variables	
	private ArrayList<String> mResponseMessage = new ArrayList<>();

	/**
	 * Read this after submitCheck. A CheckDetails element in the reply replaces the list, so a
	 * reference taken earlier may no longer be the one filled.
	 */
	public ArrayList<String> getResponseMessage() {
		return mResponseMessage;
	}

	@Override
	public void startElement(final String namespaceURI, final String localName,
			final String qName, final Attributes atts) throws SAXException {
		super.startElement(namespaceURI, localName, qName, atts);
		if (localName.equalsIgnoreCase("CheckDetails")) {
			mResponseMessage = new ArrayList<>();
		}
	}

	@Override
	public void endElement(final String namespaceURI, final String localName,
			final String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);

		// Values are appended in reply order, so a Success element followed by a Message element
		// gives a two-item list: the Success text, then the Message text.
		if (localName.equalsIgnoreCase("Success")) {

			mResponseMessage.add(mCurrentValue);
            
		}

		else if (localName.equalsIgnoreCase("Message")) {
			mResponseMessage.add(mCurrentValue);
		}										

	}

	/**
	 * Submits check data to RENTCafe.
	 */
	public void submitCheck(Activity context, CheckDetail checkDetail) throws Exception {
		// Cleared first so results from an earlier submission on the same instance are not mixed
		// in.
		mResponseMessage.clear();
		List<NameValuePair> params = new ArrayList<>();
		params.add(new NameValuePair("requestType", "AddCheckData"));
		// Threshold, No1BPP and Source are fixed values. The remaining fields come from
		// checkDetail, which must be non-null.
		params.add(new NameValuePair("Threshold", "0"));
		params.add(new NameValuePair("No1BPP", "false"));
		params.add(new NameValuePair("MICR", checkDetail.getMICR()));
		params.add(new NameValuePair("Amount", String.valueOf(checkDetail.getDepositAmount())));
		params.add(new NameValuePair("CheckNumber", checkDetail.getCheckNo()));
		params.add(new NameValuePair("Transit", checkDetail.getTransitNo()));
		params.add(new NameValuePair("Account", checkDetail.getAccountNo()));
		params.add(new NameValuePair("TenantId", checkDetail.getTenantHmy()));
		params.add(new NameValuePair("Source", "CHECKscanAndroid"));
		params.add(new NameValuePair("FrontImage", checkDetail.getFrontImagePath()));
		params.add(new NameValuePair("BackImage", checkDetail.getBackImagePath()));
		params.add(new NameValuePair("DocumentType", checkDetail.getDocumentType()));
		// The list returned by setUsernamePassword is the one posted.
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
