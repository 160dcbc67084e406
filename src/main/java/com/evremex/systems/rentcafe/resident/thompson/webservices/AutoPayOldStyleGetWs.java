/*
 * Fetches the monthly charges with one POST request and builds MonthlyCharge objects from the XML
 * reply, using this object as the SAX handler. startElement opens a new charge at each Cam tag and
 * a new EPay at each ePay tag. endElement fills in whichever object is current and adds amounts to
 * running totals as they are read. At the end of a Cam the charge is added to the list, and at the
 * end of an ePay the payment is attached to the current charge. autoPayGet resets the list and
 * totals before each request. The list getters sort that shared list in place, and
 * getMonthlyChargesByDate groups charges that share a from date.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.EPay;
import com.evremex.systems.rentcafe.resident.thompson.classes.MonthlyCharge;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressWarnings("unused")
public class AutoPayOldStyleGetWs extends WebServiceUtil {

    /**
     * The charge and e-payment being filled during parsing. They are replaced at each Cam or ePay
     * start, so objects already added are not overwritten.
     */
    private MonthlyCharge mMonthlyCharge = new MonthlyCharge();
    private EPay mEPay = new EPay();
    private final ArrayList<MonthlyCharge> mMonthlyCharges = new ArrayList<>();
    /**
     * Running sums over all parsed charges of Unpaid, Paid and Amount, in that order of fields.
     */
    private double mRemainingBalance = 0, mTotalAutoPayAmount = 0, mTotalChargeAmount = 0;

    public ArrayList<MonthlyCharge> getMonthlyCharges() {

        // Sorts the field's own list by from date and returns that list, not a copy. A charge
        // whose from date is null makes the comparison throw NullPointerException.
        Collections.sort(mMonthlyCharges, (lhs, rhs) -> {
            int result = lhs.getFromDate().compareTo(rhs.getFromDate());
            return result;
        });

        return mMonthlyCharges;
    }

    /**
     * Groups the sorted charges into runs that share a from date. For example, from dates A, A, B
     * give [[A, A], [B]].
     */
    public ArrayList<ArrayList<MonthlyCharge>> getMonthlyChargesByDate() {

        Collections.sort(mMonthlyCharges, (lhs, rhs) -> lhs.getFromDate().compareTo(rhs.getFromDate()));

        ArrayList<MonthlyCharge> monthlyCharges = new ArrayList<>();
        ArrayList<ArrayList<MonthlyCharge>> monthlyChargesList = new ArrayList<>();
        Calendar cal = null;

        for (MonthlyCharge mc : mMonthlyCharges) {

            // The first charge seeds the date that the following charges are compared against.
            if (cal == null) {
                cal = mc.getFromDate();
            }

            // Calendar.compareTo compares exact instants, so two charges fall in the same group
            // only if their from dates match to the millisecond, not merely on the same day.
            if (cal.compareTo(mc.getFromDate()) == 0) {
                monthlyCharges.add(mc);
            } else {

                if (monthlyCharges.size() > 0) {
                    monthlyChargesList.add(monthlyCharges);
                }

                monthlyCharges = new ArrayList<>();
                monthlyCharges.add(mc);
                cal = mc.getFromDate();
            }
        }

        // Adds the last open group. With no charges the result is an empty list.
        if (monthlyCharges.size() > 0) {
            monthlyChargesList.add(monthlyCharges);
        }

        return monthlyChargesList;
    }

    public double getRemainingBalance() {
        return mRemainingBalance;
    }

    public double getTotalAutoPayAmount() {
        return mTotalAutoPayAmount;
    }

    public double getTotalChargeAmount() {
        return mTotalChargeAmount;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {

        if (localName.equalsIgnoreCase("Cam")) {
            mMonthlyCharge = new MonthlyCharge();
        } else if (localName.equalsIgnoreCase("ePay")) {
            mEPay = new EPay();
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {

        super.endElement(uri, localName, name);

        if (localName.equalsIgnoreCase("Id")) {
            mMonthlyCharge.setMonthlyChargeId(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ResName")) {
            mMonthlyCharge.setResidentName(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Name")) {
            mMonthlyCharge.setDescription(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ChgCode")) {
            mMonthlyCharge.setChargeCode(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsAch")) {
            // Only the exact text "1" counts as true; any other value is false.
            mMonthlyCharge.setAch(mCurrentValue.equals("1"));
        } else if (localName.equalsIgnoreCase("IsCc")) {
            mMonthlyCharge.setCreditCard(mCurrentValue.equals("1"));
        } else if (localName.equalsIgnoreCase("DtFr")) {
            mMonthlyCharge.setFromDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
        } else if (localName.equalsIgnoreCase("DtTo")) {
            mMonthlyCharge.setToDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
        } else if (localName.equalsIgnoreCase("Amount")) {
            // An unparsable amount becomes 0 and so adds nothing to the total.
            try {
                mMonthlyCharge.setTotalAmount(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException nfe) {
                mMonthlyCharge.setTotalAmount(0);
            }

            // The total grows as each Amount closes. For example, charges of 100 and 50.25 give
            // 150.25.
            mTotalChargeAmount += mMonthlyCharge.getTotalAmount();
        } else if (localName.equalsIgnoreCase("TaxRate")) {
            try {
                mMonthlyCharge.setTaxRate(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException nfe) {
                mMonthlyCharge.setTaxRate(0);
            }
        } else if (localName.equalsIgnoreCase("Paid")) {
            try {
                mMonthlyCharge.setPaidAmount(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException nfe) {
                mMonthlyCharge.setPaidAmount(0);
            }

            mTotalAutoPayAmount += mMonthlyCharge.getPaidAmount();
        } else if (localName.equalsIgnoreCase("Unpaid")) {
            try {
                mMonthlyCharge.setRemainingAmount(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException nfe) {
                mMonthlyCharge.setRemainingAmount(0);
            }

            mRemainingBalance += mMonthlyCharge.getRemainingAmount();
        } else if (localName.equalsIgnoreCase("CanPay")) {
            try {
                mMonthlyCharge.setCanPayAmount(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException nfe) {
                mMonthlyCharge.setCanPayAmount(0);
            }
        } else if (localName.equalsIgnoreCase("ePayRoom")) {
            try {
                mMonthlyCharge.setEPayByRoommate(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException nfe) {
                mMonthlyCharge.setEPayByRoommate(0);
            }
        } else if (localName.equalsIgnoreCase("ePayUser")) {
            try {
                mMonthlyCharge.setEPayByUser(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException nfe) {
                mMonthlyCharge.setEPayByUser(0);
            }
        } else if (localName.equalsIgnoreCase("Cam")) {

            // ACH takes precedence when both flags are set. The user and roommate e-pay amounts
            // are copied into the fields for the chosen method and the other method's fields are
            // zeroed. With neither flag set, all four fields are 0.
            if (mMonthlyCharge.isAch()) {
                mMonthlyCharge.setPayAmountAch(mMonthlyCharge.getEPayByUser());
                mMonthlyCharge.setPayAmountAchRoommate(mMonthlyCharge.getEPayByRoommate());
                mMonthlyCharge.setPayAmountCc(0);
                mMonthlyCharge.setPayAmountCcRoommate(0);
            } else if (mMonthlyCharge.isCreditCard()) {
                mMonthlyCharge.setPayAmountAch(0);
                mMonthlyCharge.setPayAmountAchRoommate(0);
                mMonthlyCharge.setPayAmountCc(mMonthlyCharge.getEPayByUser());
                mMonthlyCharge.setPayAmountCcRoommate(mMonthlyCharge.getEPayByRoommate());
            } else {
                mMonthlyCharge.setPayAmountAch(0);
                mMonthlyCharge.setPayAmountAchRoommate(0);
                mMonthlyCharge.setPayAmountCc(0);
                mMonthlyCharge.setPayAmountCcRoommate(0);
            }

            mMonthlyCharges.add(mMonthlyCharge);
        } else if (localName.equalsIgnoreCase("eName")) {
            mEPay.setName(mCurrentValue);
        } else if (localName.equalsIgnoreCase("eType")) {
            // The type is prefixed, so "Monthly" becomes "Auto-Pay Monthly".
            mEPay.setType("Auto-Pay " + mCurrentValue);
        } else if (localName.equalsIgnoreCase("ePaid")) {
            try {
                mEPay.setPaidAmount(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException nfe) {
                mEPay.setPaidAmount(0);
            }
        } else if (localName.equalsIgnoreCase("ePay")) {
            // Attaches the finished payment to whichever charge is current at that moment.
            mMonthlyCharge.addEPay(mEPay);
        }
    }

    public void autoPayGet(Activity activity) throws Exception {

        // Resetting first keeps repeated calls from duplicating charges or doubling the totals.
        mMonthlyCharges.clear();
        mRemainingBalance = 0;
        mTotalAutoPayAmount = 0;
        mTotalChargeAmount = 0;

        List<NameValuePair> args = new ArrayList<>();

        args.add(new WebServiceUtil.NameValuePair("requestType", "GetMonthlyCharges"));

        String result = httpPost(activity, setUsernamePassword(activity, args));

        // An empty reply leaves the list empty and all totals at zero.
        if (result.length() > 0) {

            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser sp = factory.newSAXParser();
            StringReader sr = new StringReader(result);
            InputSource is = new InputSource(sr);
            sp.parse(is, this);
        }
    }
}
