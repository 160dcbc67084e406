/*
 * Sends the Init3DSPayment request for a card or bank payment and fills a PaymentDetail3DS from
 * the XML reply. init3DSPayment builds the form fields from a PaymentDetail and the 3DS detail
 * passed in, posts them through the inherited httpPost with the added credentials, then parses the
 * reply with this object as the SAX handler. endElement writes each known element's text into
 * m3DSPaymentDetail, so that field must be set before parsing, which init3DSPayment does first.
 * Callers read the result with get3DSPaymentDetail, or mErrorMessage for a duplicate-payment
 * notice.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.thompson.classes.PaymentDetail3DS;
import com.evremex.systems.rentcafe.resident.thompson.classes.UnpaidCharge;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Payment3DSInitWs extends WebServiceUtil {
    /**
     * Target of the parse; when the caller passes a detail, the reply's values are written into
     * that same object.
     */
    private PaymentDetail3DS m3DSPaymentDetail;

    public PaymentDetail3DS get3DSPaymentDetail() { return m3DSPaymentDetail; }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);

        if (localName.equalsIgnoreCase("ResPayLogId")) {
            m3DSPaymentDetail.setResPayLogId(mCurrentValue);

        } else if (localName.equalsIgnoreCase("TrackingId")) {
            m3DSPaymentDetail.setTrackingId(mCurrentValue);

        } else if (localName.equalsIgnoreCase("ServiceFee")) {
            // An empty or non-numeric fee is only logged, so the detail keeps whatever fee it held
            // before.
            try {
                m3DSPaymentDetail.setServiceFee(Double.parseDouble(mCurrentValue));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (localName.equalsIgnoreCase("TotalPayAmount")) {
            // Same rule for the total: on a parse failure the earlier value stays.
            try {
                m3DSPaymentDetail.setTotalPayAmount(Double.parseDouble(mCurrentValue));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (localName.equalsIgnoreCase("CMPIResponse")) {
            // If decoding throws, sDecoded keeps the raw text and sCmpiResponse stays empty, so
            // the duplicate check fails and the raw value is stored.
            String sCmpiResponse = "";
            String sDecoded = mCurrentValue;
            try {
                sDecoded = URLDecoder.decode(mCurrentValue, "UTF-8");
                // The replaces blank out the Error tags so a notice reads as plain text; the value
                // stored as the CMPI response is the decoded text without these edits.
                sCmpiResponse = sDecoded.replace("+", " ");
                sCmpiResponse = sCmpiResponse.replace("<Error>", " ");
                sCmpiResponse = sCmpiResponse.replace("</Error>", " ");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A duplicate-payment notice goes to mErrorMessage as readable text; any other reply
            // is stored decoded, ready for the page.
            if (sCmpiResponse != null && sCmpiResponse.contains("You recently submitted a payment with similar details.")) {
                mErrorMessage = sCmpiResponse;
            } else {
                m3DSPaymentDetail.setCmpiResponse(sDecoded);
            }
        }
    }

    public void init3DSPayment(Activity activity,
                               PaymentDetail paymentDetail,
                               PaymentDetail3DS paymentDetail3DS) throws Exception {
        m3DSPaymentDetail = paymentDetail3DS;
        // With no detail passed, a fresh one is used, so the flags and method sent below take its
        // defaults.
        if (m3DSPaymentDetail == null) { m3DSPaymentDetail = new PaymentDetail3DS(); }

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        // US locale and pattern 0.00 give a dot and two decimals whatever the device locale: 12.5
        // becomes 12.50, and 3.456 rounds to 3.46.
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        df.applyPattern("0.00");

        nameValuePairs.add(new NameValuePair("requestType", "Init3DSPayment"));
        nameValuePairs.add(new NameValuePair("prePayAmount", df.format(paymentDetail.getPrepaymentAmountToPay())));

        StringBuilder payAmounts = new StringBuilder();
        StringBuilder payCharges = new StringBuilder();
        StringBuilder payChargeTypeIds = new StringBuilder();

        // The three caret-joined lists stay index-aligned, one entry per charge: charges (101, 50)
        // and (102, 25.5) give payCharges 101^102 and payAmounts 50.00^25.50. With no charges all
        // three are sent as empty strings.
        for (UnpaidCharge unpaidCharge : paymentDetail.getUnpaidCharges()) {
            if (payAmounts.length() > 0) { payAmounts.append("^"); }
            payAmounts.append(df.format(unpaidCharge.getAmountToPay()));
            if (payCharges.length() > 0) { payCharges.append("^"); }
            payCharges.append(unpaidCharge.getChargeId());
            if (payChargeTypeIds.length() > 0) { payChargeTypeIds.append("^"); }
            payChargeTypeIds.append(unpaidCharge.getTypeId());
        }
        nameValuePairs.add(new NameValuePair("payAmounts", payAmounts.toString()));
        nameValuePairs.add(new NameValuePair("payCharges", payCharges.toString()));
        nameValuePairs.add(new NameValuePair("payChargeTypeIds", payChargeTypeIds.toString()));

        // The total adds the extra fee to the payment amount, so 100 plus 2.95 sends 102.95; the
        // prepayment goes out separately above.
        double totalAmount = paymentDetail.getPaymentAmount() + paymentDetail.getExtraFeeAmount();
        nameValuePairs.add(new NameValuePair("payTotal", df.format(totalAmount)));
        nameValuePairs.add(new NameValuePair("isDebitCard", m3DSPaymentDetail.isDebitCard() ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("isOnlineBanking", m3DSPaymentDetail.isOnlineBanking() ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("paymentMethod", m3DSPaymentDetail.getPaymentMethod() != null ? m3DSPaymentDetail.getPaymentMethod() : ""));
        // The stored card id is sent only when it is positive.
        if (m3DSPaymentDetail != null && m3DSPaymentDetail.getPpCardInfoId() > 0) {
            nameValuePairs.add(new NameValuePair("ppCardInfoId", Long.toString(m3DSPaymentDetail.getPpCardInfoId())));
        }

        String response = httpPost(activity, setUsernamePassword(activity, nameValuePairs));

        // An empty reply skips parsing and leaves the detail as it was.
        if (response.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(new StringReader(response)), this);
        }
    }
}
