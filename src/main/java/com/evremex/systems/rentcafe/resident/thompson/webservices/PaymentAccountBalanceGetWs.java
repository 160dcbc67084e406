/*
 * Fetches a resident's unpaid charges with a GetUnpaidCharges request and builds a list of
 * UnpaidCharge objects and totals from the XML reply. getAccountBalance resets the results, posts
 * the request and parses the reply with this object as the SAX handler. startElement opens a new
 * UnpaidCharge for each UnpaidCharge element, endElement fills it field by field and keeps it on
 * close when something is still owed, and other elements set the prepayment amounts, receipt-order
 * flags and narrative. Callers read the list directly or grouped by date.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.UnpaidCharge;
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

public class PaymentAccountBalanceGetWs extends WebServiceUtil {
    /**
     * The charge being parsed; every charge-field branch in endElement writes to it, so those
     * elements are expected inside an UnpaidCharge.
     */
    private UnpaidCharge mUnpaidCharge;
    private final ArrayList<UnpaidCharge> mUnpaidCharges = new ArrayList<>();
    private double mUnpaidAmountTotal = 0;
    private double mPrepaymentAmount = 0;
    private double mMaxPrepaymentAmount = 0;
    private boolean mIsFIFOReceipts = false;
    private boolean mIsPayNewestCharges = false;
    private boolean mIsOregonRents = false;
    private String mCustomNarrative = "";

    public ArrayList<UnpaidCharge> getUnpaidCharges() { return mUnpaidCharges; }
    /**
     * Sorts mUnpaidCharges in place by date, which also changes the order seen through
     * getUnpaidCharges, then splits it into runs of equal dates: dates 3/1, 3/1, 4/1 give [[a, b],
     * [c]]. An empty list gives an empty result.
     */
    public ArrayList<ArrayList<UnpaidCharge>> getUnpaidChargesByDate() {
        Collections.sort(mUnpaidCharges, (o1, o2) -> (o1.getDate().compareTo(o2.getDate())));
        ArrayList<UnpaidCharge> unpaidCharges = new ArrayList<>();
        ArrayList<ArrayList<UnpaidCharge>> chargesByDate = new ArrayList<>();
        Calendar dateCurrent = null;
        for (UnpaidCharge charge : mUnpaidCharges) {
            if (dateCurrent == null) { dateCurrent = charge.getDate(); }
            // Calendar.compareTo compares exact instants, so two charges share a group only when
            // their times are identical, not merely their day.
            if (dateCurrent.compareTo(charge.getDate()) == 0) {
                unpaidCharges.add(charge);
            } else {
                if (unpaidCharges.size() > 0) { chargesByDate.add(unpaidCharges); }
                unpaidCharges = new ArrayList<>();
                unpaidCharges.add(charge);
                dateCurrent = charge.getDate();
            }
        }
        // The last run has no later date to close it, so it is added after the loop.
        if (unpaidCharges.size() > 0) { chargesByDate.add(unpaidCharges); }

        return chargesByDate;
    }
    public double getUnpaidAmountTotal() { return mUnpaidAmountTotal; }
    public double getPrepaymentAmount() { return mPrepaymentAmount; }
    public double getMaxPrepaymentAmount() { return mMaxPrepaymentAmount; }
    public boolean isFIFOReceipts() { return mIsFIFOReceipts; }
    public boolean isPayNewestCharges() { return mIsPayNewestCharges; }
    public boolean isOregonRents() { return mIsOregonRents; }
    public String getCustomNarrative() { return mCustomNarrative; }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {

        if (localName.equalsIgnoreCase("UnpaidCharge")) {
            // A new object per UnpaidCharge element keeps each charge's fields apart from the
            // previous one's.
            mUnpaidCharge = new UnpaidCharge();
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);

        // Unparseable numbers in the charge fields become 0 instead of stopping the parse.
        if (localName.equalsIgnoreCase("Id")) {
            try {
                mUnpaidCharge.setChargeId(Long.parseLong(mCurrentValue));
            } catch (NumberFormatException ex) {
                mUnpaidCharge.setChargeId(0);
            }
        } else if (localName.equalsIgnoreCase("Desc")) {
            mUnpaidCharge.setNotes(mCurrentValue);

        } else if (localName.equalsIgnoreCase("Amount")) {
            try {
                mUnpaidCharge.setTotalAmount(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException ex) {
                mUnpaidCharge.setTotalAmount(0);
            }
        } else if (localName.equalsIgnoreCase("Paid")) {
            try {
                mUnpaidCharge.setPaidAmount(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException ex) {
                mUnpaidCharge.setPaidAmount(0);
            }
        } else if (localName.equalsIgnoreCase("Unpaid")) {
            try {
                mUnpaidCharge.setUnpaidAmount(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException ex) {
                mUnpaidCharge.setUnpaidAmount(0);
            }
        } else if (localName.equalsIgnoreCase("Date")) {
            mUnpaidCharge.setDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));

        } else if (localName.equalsIgnoreCase("ChargeSequenceWeight")) {
            try {
                mUnpaidCharge.setSequence(Integer.parseInt(mCurrentValue));
            } catch (NumberFormatException ex) {
                mUnpaidCharge.setSequence(0);
            }
        } else if (localName.equalsIgnoreCase("CamChargeId")) {
            try {
                mUnpaidCharge.setCamChargeId(Long.parseLong(mCurrentValue));
            } catch (NumberFormatException ex) {
                mUnpaidCharge.setCamChargeId(0);
            }

        } else if (localName.equalsIgnoreCase("ChargeTypeId")) {
            mUnpaidCharge.setTypeId(mCurrentValue);

        } else if (localName.equalsIgnoreCase("CashAcctId")) {
            mUnpaidCharge.setCashAccountId(mCurrentValue);

        } else if (localName.equalsIgnoreCase("OregonChargeSequenceWeight")) {
            try {
                mUnpaidCharge.setOregonChargeSequenceWeight(Long.parseLong(mCurrentValue));
            } catch (NumberFormatException ex) {
                mUnpaidCharge.setOregonChargeSequenceWeight(0);
            }
        } else if (localName.equalsIgnoreCase("UnpaidCharge")) {
            // Only charges with a nonzero unpaid amount are kept, negative ones included; each is
            // marked selected and added to the total. A zero charge is dropped and its object is
            // replaced at the next UnpaidCharge.
            if (mUnpaidCharge.getUnpaidAmount() != 0) {
                mUnpaidCharge.setSelectedToPay(true);
                mUnpaidAmountTotal += mUnpaidCharge.getUnpaidAmount();
                mUnpaidCharges.add(mUnpaidCharge);
                mUnpaidCharge = null;
            }
        } else if (localName.equalsIgnoreCase("AvailablePrepay")) {
            try {
                mPrepaymentAmount = Double.parseDouble(mCurrentValue);
            } catch (NumberFormatException ex) {
                mPrepaymentAmount = 0;
            }
            // The available prepayment is added to the same total: charges of 500 and 25 with a
            // prepayment of 100 give 625.
            mUnpaidAmountTotal += mPrepaymentAmount;
        } else if (localName.equalsIgnoreCase("MaxPrepaymentAmount")) {
            try {
                mMaxPrepaymentAmount = Double.parseDouble(mCurrentValue);
            } catch (NumberFormatException ex) {
                mMaxPrepaymentAmount = 0;
            }
        } else if (localName.equalsIgnoreCase("IsPayNewestCharges")) {
            mIsPayNewestCharges = Formatter.fromStringToBoolean(mCurrentValue);

        } else if (localName.equalsIgnoreCase("IsFIFOReceipts")) {
            mIsFIFOReceipts = Formatter.fromStringToBoolean(mCurrentValue);

        } else if (localName.equalsIgnoreCase("IsOregonRents")) {
            mIsOregonRents = Formatter.fromStringToBoolean(mCurrentValue);

        } else if (localName.equalsIgnoreCase("CustomNarrative")) {
            try {
                // Decoded and stripped of HTML as in the receipt narrative; any failure leaves an
                // empty string.
                mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            } catch (Exception ex) {
                mCustomNarrative = "";
            }
        }
    }

    public void getAccountBalance(Activity activity, boolean isShowTaxCharges) throws Exception {
        // Resetting keeps a reused object from adding a new reply onto the old list and total; the
        // maximum prepayment and narrative are not reset here and keep old values unless the reply
        // carries them.
        mUnpaidCharges.clear();
        mUnpaidAmountTotal = 0;
        mPrepaymentAmount = 0;
        mIsFIFOReceipts = false;
        mIsPayNewestCharges = false;
        mIsOregonRents = false;

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        // The tax flag is sent only when requested; otherwise the field is left out.
        if (isShowTaxCharges) { nameValuePairs.add(new NameValuePair("ShowTaxCharges", "1")); }
        nameValuePairs.add(new NameValuePair("requestType", "GetUnpaidCharges"));

        String response = httpPost(activity, setUsernamePassword(activity, nameValuePairs));

        if (response.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(new StringReader(response)), this);
        }
    }
}
