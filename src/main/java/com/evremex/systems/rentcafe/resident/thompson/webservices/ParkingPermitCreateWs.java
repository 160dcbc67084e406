/*
 * Sends a parking permit to the server with a SaveParkingPermit request and keeps the Id that the
 * reply returns. savePermit copies each set field of the permit and its vehicle into request
 * parameters, adds credentials through WebServiceUtil.setUsernamePassword, and posts them. It
 * parses a non-empty reply with this object as the SAX handler. endElement stores the text of an
 * Id element, which callers read afterwards through getCode.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.ParkingPermit;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ParkingPermitCreateWs extends WebServiceUtil {

    /**
     * Stays empty until a reply containing an Id element is parsed, and is not cleared between
     * calls.
     */
    private String mCode = "";

    public String getCode() {
        return mCode;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // Matched case-insensitively on localName. If the reply holds several Id elements, each
        // one overwrites mCode, so the last one wins.
        if (localName.equalsIgnoreCase("Id")) {
            mCode = mCurrentValue;
        }
    }

    /**
     * permit must be non-null. A field is sent only when it carries a value: ids and the vehicle
     * year only when above zero, strings only when non-null and non-empty, and dates only when
     * non-null. Skipped fields are left out of the request, not sent empty.
     */
    public void savePermit(final Activity activity, ParkingPermit permit) throws Exception {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "SaveParkingPermit"));
        // A zero or negative permit id leaves the Id parameter out entirely.
        if (permit.getPermitId() > 0)
            nameValuePairs.add(new NameValuePair("Id", Long.toString(permit.getPermitId())));
        // In SimpleDateFormat terms the pattern gives a 12-hour time with an AM/PM marker.
        // Locale.US keeps the marker and digits independent of the device language.
        if (permit.getStartDate() != null)
            nameValuePairs.add(new NameValuePair("StartDate", Formatter.fromCalendarToString(permit.getStartDate(), "MM/dd/yyyy hh:mm:ss aa", Locale.US)));
        if (permit.getEndDate() != null)
            nameValuePairs.add(new NameValuePair("EndDate", Formatter.fromCalendarToString(permit.getEndDate(), "MM/dd/yyyy hh:mm:ss aa", Locale.US)));
        if (permit.getNotes() != null && permit.getNotes().length() > 0)
            nameValuePairs.add(new NameValuePair("Notes", permit.getNotes()));
        if (permit.getSpotTypeId() > 0)
            nameValuePairs.add(new NameValuePair("SpotTypeId", Long.toString(permit.getSpotTypeId())));
        if (permit.getZoneId() > 0)
            nameValuePairs.add(new NameValuePair("ZoneId", Long.toString(permit.getZoneId())));
        if (permit.getRentableItemId() > 0)
            nameValuePairs.add(new NameValuePair("RentableItemId", Long.toString(permit.getRentableItemId())));
        if (permit.getSpotName() != null && permit.getSpotName().length() > 0)
            nameValuePairs.add(new NameValuePair("SpotName", permit.getSpotName()));
        if (permit.getPermitTypeId() > 0)
            nameValuePairs.add(new NameValuePair("PermitTypeId", Long.toString(permit.getPermitTypeId())));
        // Each vehicle field first checks that the vehicle exists, so a permit with no vehicle
        // sends none of the vehicle parameters.
        if (permit.getVehicle() != null && permit.getVehicle().getMake() != null && permit.getVehicle().getMake().length() > 0)
            nameValuePairs.add(new NameValuePair("VehicleMake", permit.getVehicle().getMake()));
        if (permit.getVehicle() != null && permit.getVehicle().getModel() != null && permit.getVehicle().getModel().length() > 0)
            nameValuePairs.add(new NameValuePair("VehicleModel", permit.getVehicle().getModel()));
        if (permit.getVehicle() != null && permit.getVehicle().getColor() != null && permit.getVehicle().getColor().length() > 0)
            nameValuePairs.add(new NameValuePair("VehicleColor", permit.getVehicle().getColor()));
        if (permit.getVehicle() != null && permit.getVehicle().getYear() > 0)
            nameValuePairs.add(new NameValuePair("VehicleYear", Integer.toString(permit.getVehicle().getYear())));
        if (permit.getVehicle() != null && permit.getVehicle().getLicensePlateState() != null && permit.getVehicle().getLicensePlateState().length() > 0)
            nameValuePairs.add(new NameValuePair("VehicleLicenseState", permit.getVehicle().getLicensePlateState()));
        if (permit.getVehicle() != null && permit.getVehicle().getLicensePlateNumber() != null && permit.getVehicle().getLicensePlateNumber().length() > 0)
            nameValuePairs.add(new NameValuePair("VehicleLicenseNumber", permit.getVehicle().getLicensePlateNumber()));
        if (permit.getVehicle() != null && permit.getVehicle().getVIN() != null && permit.getVehicle().getVIN().length() > 0)
            nameValuePairs.add(new NameValuePair("VehicleVIN", permit.getVehicle().getVIN()));
        if (permit.getVehicle() != null && permit.getVehicle().getCountryId() > 0)
            nameValuePairs.add(new NameValuePair("VehicleCountryId", Long.toString(permit.getVehicle().getCountryId())));
        // Credentials are appended after the permit fields, and the returned list replaces the one
        // built above.
        nameValuePairs = WebServiceUtil.setUsernamePassword(activity, nameValuePairs);
        String response = this.httpPost(activity, nameValuePairs);
        // An empty reply skips parsing, which leaves mCode unchanged from any earlier call.
        if (response.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser xmlParser = factory.newSAXParser();
            InputSource src = new InputSource(new StringReader(response));
            xmlParser.parse(src, this);
        }
    }
}
