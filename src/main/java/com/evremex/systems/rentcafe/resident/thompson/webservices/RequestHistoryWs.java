/*
 * Loads a resident's list of work orders or leasing office requests, together with display and
 * permission settings, from one XML reply. Each fetch method clears mRequests, posts a request
 * type with the login pairs, and passes this object to SAX as the handler. startElement opens a
 * new Request at each WO element, and endElement copies each field's text into the current Request
 * or into a settings field, then adds the Request to the list at its close. Settings fields are
 * not reset between calls, so a value missing from a reply keeps its earlier or default value.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.Request;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RequestHistoryWs extends WebServiceUtil {
    private final ArrayList<Request> mRequests = new ArrayList<>();
    public ArrayList<Request> getRequests() {
        return mRequests;
    }

    /**
     * Starts as a blank Request so field elements that come before any WO element have an object
     * to write to; such values are never added to the list.
     */
    private Request mRequest = new Request();

    /**
     * The settings fields below describe the whole reply, not one Request, and keep their last
     * parsed value across fetches.
     */
    private boolean mIsWorkOrderHistoryDisabled = false;
    public boolean isWorkOrderHistoryDisabled() {
        return mIsWorkOrderHistoryDisabled;
    }
    private boolean mCanAddWorkOrder = false;
    public boolean canAddWorkOrder() {
        return mCanAddWorkOrder;
    }
    private boolean mCanAddWorkOrderAttachment = false;
    public boolean canAddWorkOrderAttachment() {
        return mCanAddWorkOrderAttachment;
    }

    private boolean mShouldShowFullDescription = false;
    public boolean shouldShowFullDescription() {
        return mShouldShowFullDescription;
    }
    private boolean mShouldShowPriority = false;
    public boolean shouldShowPriority() {
        return mShouldShowPriority;
    }
    /**
     * Defaults to true because the reply only carries an inverted HideAccessInstruction flag.
     */
    private boolean mShouldShowAccessInstruction = true;
    public boolean shouldShowAccessInstruction() {
        return mShouldShowAccessInstruction;
    }
    private boolean mShouldShowFollowUp = false;
    public boolean shouldShowFollowUp() { return mShouldShowFollowUp; }

    /**
     * Default used until a PermissionToEnter element holds a recognised code.
     */
    private Common.WorkOrderPermissionToEnter mWorkOrderPermissionToEnterDefault = Common.WorkOrderPermissionToEnter.No;
    public Common.WorkOrderPermissionToEnter getWorkOrderPermissionToEnterDefault() { return mWorkOrderPermissionToEnterDefault; }

    private String mCustomNarrative = "";
    public String getCustomNarrative() { return mCustomNarrative; }

    /**
     * Does not call super.startElement; it only clears the list on a WOs wrapper and starts a
     * fresh Request on each WO element.
     */
    @Override
    public void startElement(String namespaceURI, String name, String qName, Attributes attributes)
        throws SAXException {
        if (name.equalsIgnoreCase("WOs")) {
            mRequests.clear();
        }
        else if (name.equalsIgnoreCase("WO")) {
            mRequest = new Request();
        }
    }

    @Override
    public void endElement(String namespaceURI, String name, String qName)
        throws SAXException {
        super.endElement(namespaceURI, name, qName);

        if (name.equalsIgnoreCase("WO")) {
            // Adds the current Request when its WO element closes; the same object stays in
            // mRequest until the next WO start.
            mRequests.add(mRequest);
        }
        else if (name.equalsIgnoreCase("WOId")) {
            mRequest.setCode(mCurrentValue);
        }
        else if (name.equalsIgnoreCase("DtReq")) {
            // Single-letter pattern, so "3/7/2024" and "03/07/2024" both fit.
            mRequest.setCallDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
        }
        else if (name.equalsIgnoreCase("Status")) {
            mRequest.setStatus(mCurrentValue);
        }
        else if (name.equalsIgnoreCase("VoyagerStatus")) {
            mRequest.setVoyagerStatus(mCurrentValue);
        }
        else if (name.equalsIgnoreCase("Priority")) {
            mRequest.setPriority(mCurrentValue);
        }
        else if (name.equalsIgnoreCase("Category")) {
            mRequest.setCategory(mCurrentValue);
        }
        else if (name.equalsIgnoreCase("SubCat")) {
            mRequest.setSubcategory(mCurrentValue);
        }
        else if (name.equalsIgnoreCase("AccessNotes")) {
            mRequest.setAccessNotes(mCurrentValue);
        }
        else if (name.equalsIgnoreCase("FullDesc")) {
            mRequest.setFullDescription(mCurrentValue);
        }
        else if (name.equalsIgnoreCase("ProblemDesc")) {
            mRequest.setProblemDescription(mCurrentValue);
        }
        else if (name.equalsIgnoreCase("TechNotes")) {
            mRequest.setTechnicianNotes(mCurrentValue);
        }
        else if (name.equalsIgnoreCase("OkToEnter")) {
            // Any non-empty value other than "0" means true: "1" or "Y" give true, "0" or "" give
            // false; IsWOAllowed below uses the same rule.
            mRequest.setIsOkToEnter((!mCurrentValue.isEmpty()) && (!mCurrentValue.equals("0")));
        }
        else if (name.equalsIgnoreCase("TenantRating")) {
            // A missing or non-numeric rating becomes 0, e.g. "4" gives 4 and "" gives 0.
            try {
                int tenantRating = Integer.parseInt(mCurrentValue);
                mRequest.setTenantRating(tenantRating);
            }
            catch (Exception ignored) {
                mRequest.setTenantRating(0);
            }
        }
        else if (name.equalsIgnoreCase("VendorName")) {
           mRequest.setVendor(mCurrentValue);
        }
        else if (name.equalsIgnoreCase("IsWOAllowed")) {
            mCanAddWorkOrder = (!mCurrentValue.isEmpty()) && (!mCurrentValue.equals("0"));
        }
        else if (name.equalsIgnoreCase("IsWOAttachmentAllowed")) {
            // Boolean.parseBoolean returns true only for "true" in any letter case, so "1" reads
            // as false here and in the flags below.
            mCanAddWorkOrderAttachment = Boolean.parseBoolean(mCurrentValue);
        }
        else if (name.equalsIgnoreCase("IsWOHistoryDisabled")) {
            mIsWorkOrderHistoryDisabled = Boolean.parseBoolean(mCurrentValue);
        }
        else if (name.equalsIgnoreCase("ShowFullDescription")) {
            mShouldShowFullDescription = Boolean.parseBoolean(mCurrentValue);
        }
        else if (name.equalsIgnoreCase("ShowPriority")) {
            mShouldShowPriority = Boolean.parseBoolean(mCurrentValue);
        }
        else if (name.equalsIgnoreCase("ShowFollowUp")) {
            mShouldShowFollowUp = Boolean.parseBoolean(mCurrentValue);
        }
        else if (name.equalsIgnoreCase("HideAccessInstruction")) {
            // Inverted: "true" hides the access instructions, and any other text, including "",
            // shows them.
            mShouldShowAccessInstruction = !Boolean.parseBoolean(mCurrentValue);
        }
        else if (name.equalsIgnoreCase("PermissionToEnter")) {
            try {
                int valueInt = Integer.parseInt(mCurrentValue);
                // Codes 0 to 3 map to No, Yes, Hide and UserSelect; any other number leaves the
                // earlier value, and non-numeric text is logged and also leaves it.
                switch (valueInt) {
                    case 0:
                        mWorkOrderPermissionToEnterDefault = Common.WorkOrderPermissionToEnter.No;
                        break;
                    case 1:
                        mWorkOrderPermissionToEnterDefault = Common.WorkOrderPermissionToEnter.Yes;
                        break;
                    case 2:
                        mWorkOrderPermissionToEnterDefault = Common.WorkOrderPermissionToEnter.Hide;
                        break;
                    case 3:
                        mWorkOrderPermissionToEnterDefault = Common.WorkOrderPermissionToEnter.UserSelect;
                        break;
                }
            }
            catch (Exception e) {
                Common.logException(e);
            }
        }
        else if (name.equalsIgnoreCase("CustomNarrative")) {
            try {
                // The text is URL-decoded as UTF-8 and then passed through Common.fromHtml to get
                // plain text; any failure leaves the narrative empty.
                mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            }
            catch (Exception e) {
                mCustomNarrative = "";
            }
        }
        else if (name.equalsIgnoreCase("DtCompleted")) {
            // Completion and sign dates use a date-time form, e.g. "2024-03-07T14:05:00", unlike
            // the call date above.
            mRequest.setCompletionDate(Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd'T'HH:mm:ss", null));
        }
        else if (name.equalsIgnoreCase("TenantName")) {
            mRequest.setOccupantName(mCurrentValue);
        }
        else if (name.equalsIgnoreCase("PropertyName")) {
            mRequest.setPropertyName(mCurrentValue);
        }
        else if (name.equalsIgnoreCase("UnitCode")) {
            mRequest.setUnitName(mCurrentValue);
        }
        else if (name.equalsIgnoreCase("SignerName")) {
            mRequest.setSignerName(mCurrentValue);
        }
        else if (name.equalsIgnoreCase("SignDate")) {
            mRequest.setSignDate(Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd'T'HH:mm:ss", null));
        }
        else if (name.equalsIgnoreCase("CallerName")) {
            mRequest.setCallerName(mCurrentValue);
        }
    }

    /**
     * allRequests chooses GetWorkOrders (every work order) or GetWorkOrdersOpen; the list is
     * cleared first, so an empty reply or an exception leaves it empty.
     */
    public void getMaintenanceRequests(Activity activity, boolean allRequests) throws Exception {
        mRequests.clear();
        
        List<NameValuePair> parameters = new ArrayList<>();

        String requestTypeString = allRequests ? "GetWorkOrders" : "GetWorkOrdersOpen";
        
        parameters.add(new NameValuePair("requestType", requestTypeString));

        List<NameValuePair> queryString = setUsernamePassword(activity, parameters);
        String result = httpPost(activity, queryString);
        // An empty reply skips parsing, so the settings fields keep their previous values.
        if (!result.isEmpty()) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser xmlParser = factory.newSAXParser();
            StringReader reader = new StringReader(result);
            xmlParser.parse(new InputSource(reader), this);
        }
    }

    /**
     * Same flow as getMaintenanceRequests, with a fixed request type and the same handler, so
     * leasing office replies fill the same list and settings fields.
     */
    public void getLeasingOfficeRequests(Activity activity) throws Exception {
        mRequests.clear();

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        String requestTypeString = "GetLeasingOfficeRequests";

        parameters.add(new NameValuePair("requestType", requestTypeString));

        List<NameValuePair> queryString = setUsernamePassword(activity, parameters);
        String result = httpPost(activity, queryString);
        if (!result.isEmpty()) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser xmlParser = factory.newSAXParser();
            StringReader reader = new StringReader(result);
            xmlParser.parse(new InputSource(reader), this);
        }
    }
}
