/*
 * Posts an AuthorizeContactlessPickup request for one package id, with the login, and parses any
 * reply with this object as the SAX handler. The class keeps no result of its own, so whatever the
 * reply reports is left to WebServiceUtil's handler methods.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Authorizes the contactless pick-up of one package; the reply carries only an Error on failure,
 * which the base handler reads.
 */
public class ConciergePackageAuthorizePickupWs extends WebServiceUtil {

	public void authorizeContactlessPickup(Activity context, int packageId) throws Exception {

		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new NameValuePair("requestType", "AuthorizeContactlessPickup"));
		nameValuePairs.add(new NameValuePair("PackageId", Integer.toString(packageId)));
		nameValuePairs = setUsernamePassword(context, nameValuePairs);

		String temp = httpPost(context, nameValuePairs);

		// An empty reply skips parsing entirely.
		if (temp.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(temp)), this);
		}
	}
}
