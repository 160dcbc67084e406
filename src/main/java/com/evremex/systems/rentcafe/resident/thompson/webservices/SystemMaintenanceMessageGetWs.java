/*
 * Fetches the list of system maintenance messages from the web service, using this object as the
 * SAX handler that builds the list. getSystemMaintenanceMessages picks the server country and
 * posts the request. It then feeds any non-empty reply back into this object, whose startElement
 * and endElement callbacks fill mMaintenanceMessages for getMaintenanceMessages to return. The
 * message being built lives in mMessage from a MaintenanceMessage start tag to its end tag, so the
 * callbacks depend on the XML nesting order. The same callbacks also record SSO flags found
 * anywhere in the reply.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.thompson.classes.SystemMaintenanceMessage;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Extends WebServiceUtil so it can both post requests and be passed as the handler to
 * SAXParser.parse.
 */
public class SystemMaintenanceMessageGetWs extends WebServiceUtil {

    /**************************************************************************/
    //private variables
    private boolean mIsUsingGoogleSSO;
    private boolean mIsUsingMicrosoftSSO;
    private boolean mIsUsingAppleSSO;

    /**
     * The message currently being filled. It is replaced at each MaintenanceMessage start tag and
     * appended at its end tag, so every child value in between lands on the same object.
     */
    private SystemMaintenanceMessage mMessage;
    /**
     * Final and reused across calls. It is cleared before each request and at each
     * MaintenanceMessages start tag, so a second call never keeps the first call's results.
     * getMaintenanceMessages hands out this same list, so its contents change when a new request
     * runs.
     */
    private final ArrayList<SystemMaintenanceMessage> mMaintenanceMessages = new ArrayList<>();

    /**************************************************************************/
    //getters
    private boolean isUsingGoogleSSO() { return mIsUsingGoogleSSO; }

    private boolean isUsingMicrosoftSSO() { return mIsUsingMicrosoftSSO; }

    private boolean isUsingAppleSSO() { return mIsUsingAppleSSO; }

    public ArrayList<SystemMaintenanceMessage> getMaintenanceMessages() {
        return mMaintenanceMessages;
    }

    /**************************************************************************/
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // The base handler runs first. Tag names below are matched case-insensitively, so
        // maintenancemessage matches as well as MaintenanceMessage.
        super.startElement(namespaceURI, localName, qName, atts);

        if (localName.equalsIgnoreCase("MaintenanceMessages")) {
            mMaintenanceMessages.clear();
        } else if (localName.equalsIgnoreCase("MaintenanceMessage")) {
            // A fresh object per entry means entries never share fields. A message whose tags
            // omit, for example, EndDate keeps whatever default SystemMaintenanceMessage gives it.
            mMessage = new SystemMaintenanceMessage();
        }
    }

    /**************************************************************************/
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // Child end tags close before their parent. So when MaintenanceMessage ends, every
        // Message, StartDate, EndDate and IsForPaymentProcessor value inside it has already been
        // applied. Repeated entries are each appended, with no duplicate check.
        if (localName.equalsIgnoreCase("MaintenanceMessage")) {
            mMaintenanceMessages.add(mMessage);
        }
        ////////////////////////////////////////////////////////////////////////
        else if (localName.equalsIgnoreCase("Message")) {
            mMessage.setMessage(mCurrentValue);
        } else if (localName.equalsIgnoreCase("StartDate")) {
            // Dates are read with the pattern M/d/y h:m:s aa (month, day, year, 12-hour time and
            // an AM/PM marker) and interpreted in the EST zone.
            mMessage.setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y h:m:s aa", TimeZone.getTimeZone("EST")));
        } else if (localName.equalsIgnoreCase("EndDate")) {
            mMessage.setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y h:m:s aa", TimeZone.getTimeZone("EST")));
        } else if (localName.equalsIgnoreCase("IsForPaymentProcessor")) {
            // Boolean.parseBoolean gives true only for "true" in any letter case. Anything else,
            // including an empty value, gives false.
            mMessage.setIsForPaymentProcessor(Boolean.parseBoolean(mCurrentValue));
        }
        ////////////////////////////////////////////////////////////////////////
        else if (localName.equalsIgnoreCase("isUsingGoogleSSO")) {
            // These flags sit outside any message, so they go into fields of this object rather
            // than onto mMessage.
            mIsUsingGoogleSSO = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("isUsingMicrosoftSSO")) {
            mIsUsingMicrosoftSSO = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("isUsingAppleSSO")) {
            //value is not stored
        }
    }

    /**************************************************************************/
    //Get System Maintenance Messages
    public void getSystemMaintenanceMessages(Context context) throws Exception {
        // Clearing before the request means an empty reply, or one without a MaintenanceMessages
        // element, leaves the list empty instead of holding earlier results.
        mMaintenanceMessages.clear();

        //Setting up web service request parameters
        List<NameValuePair> getRequest = new ArrayList<>();

        // This is the only parameter sent. Unlike TranslationsWs and WidgetInfoGetWs, this request
        // does not call setUsernamePassword.
        getRequest.add(new NameValuePair("requestType", "GetSystemMaintenanceMessages"));

        //Checking country to host so that the correct web service can be called
        Common.WebServiceServerCountry msc = Common.WebServiceServerCountry.US;
        // The checks run in this fixed order and the first match wins. If isLocatedInCountry were
        // true for both CANADA and UK, the request would go to CANADA. When none match, msc stays
        // US.
        if (Common.isLocatedInCountry(Common.WebServiceServerCountry.AUSTRALIA)) {
            msc = Common.WebServiceServerCountry.AUSTRALIA;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.AUSTRIA)) {
            msc = Common.WebServiceServerCountry.AUSTRIA;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.BELGIUM)) {
            msc = Common.WebServiceServerCountry.BELGIUM;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.CANADA)) {
            msc = Common.WebServiceServerCountry.CANADA;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.CHILE)) {
            msc = Common.WebServiceServerCountry.CHILE;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.COLOMBIA)) {
            msc = Common.WebServiceServerCountry.COLOMBIA;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.DENMARK)) {
            msc = Common.WebServiceServerCountry.DENMARK;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.FRANCE)) {
            msc = Common.WebServiceServerCountry.FRANCE;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.GERMANY)) {
            msc = Common.WebServiceServerCountry.GERMANY;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.INDIA)) {
            msc = Common.WebServiceServerCountry.INDIA;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.IRELAND)) {
            msc = Common.WebServiceServerCountry.IRELAND;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.ITALY)) {
            msc = Common.WebServiceServerCountry.ITALY;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.MEXICO)) {
            msc = Common.WebServiceServerCountry.MEXICO;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.NETHERLANDS)) {
            msc = Common.WebServiceServerCountry.NETHERLANDS;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.POLAND)) {
            msc = Common.WebServiceServerCountry.POLAND;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.PORTUGAL)) {
            msc = Common.WebServiceServerCountry.PORTUGAL;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.QATAR)) {
            msc = Common.WebServiceServerCountry.QATAR;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.SPAIN)) {
            msc = Common.WebServiceServerCountry.SPAIN;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.SWEDEN)) {
            msc = Common.WebServiceServerCountry.SWEDEN;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.TRINIDAD_TOBAGO)) {
            msc = Common.WebServiceServerCountry.TRINIDAD_TOBAGO;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.UAE)) {
            msc = Common.WebServiceServerCountry.UAE;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.UK)) {
            msc = Common.WebServiceServerCountry.UK;
        }

        // This httpPost overload also takes the server country chosen above.
        String response = httpPost(context, msc, getRequest);

        // An empty reply skips parsing entirely, so the list stays as cleared above.
        if (!response.isEmpty()) {
            //We process the response
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill the localName argument that startElement
            // and endElement compare against. Without it, localName may be empty and no tag would
            // match.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            InputSource source = new InputSource(new StringReader(response));

            // Passing this as the handler routes every element callback into the overrides above.
            // Parsing is synchronous, so mMaintenanceMessages is filled before the method returns.
            sp.parse(source, this);	//this=this class of DefaultHandler
        }
    }
}
