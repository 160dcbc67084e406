/*
 * Stand-in portal (not the real web service): the requests of the app's CheckScan part.
 *
 * State (seeded in data.txt, section "check deposit"):
 *   checkscanconfig  per property: propertyId, disallowPayment, excludeMoneyOrder, bankCode
 *   checkscan        the photos sent to DoCarLar: id, profileId, frontImage, backImage (base64),
 *                    frontPath, backPath
 *   checkdeposit     the deposits: id, profileId, checkNo, amount, micr, transit, account,
 *                    documentType, dateReceived, batchNo, ctrlNo, frontImage, backImage,
 *                    appliedTo (charge ids, ^-joined), paymentId
 * A deposit is recorded as a payment of the payments part (PortalPayments.record): it pays the
 * resident's open charges oldest first, and what is left is paid ahead.
 */
package portal;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class PortalCheckScan {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US);

    private PortalCheckScan() {
    }

    static void register(Portal p) {
        p.on("GetCheckScanConfig", PortalCheckScan::config);
        p.on("DoCarLar", PortalCheckScan::recognize);
        p.on("AddCheckData", PortalCheckScan::deposit);
        p.on("GetCheckSummary", PortalCheckScan::summary);
    }

    private static Row config(Portal p, Row profile) {
        Row c = p.find("checkscanconfig", "propertyId", profile.s("propertyId"));
        return c != null ? c : new Row();
    }

    private static String config(Req r) {
        Row c = config(r.portal, r.requireProfile());
        return Xml.root("CheckScanConfig")
                .add("DisallowPayment", c.b("disallowPayment"))
                .add("ExcludeMoneyOrder", c.b("excludeMoneyOrder"))
                .toString();
    }

    /**
     * The check recognizer can't be had here: the two photos are stored and handed back, and
     * nothing is read off them, so the resident types the check's details.
     */
    private static String recognize(Req r) {
        Row profile = r.requireProfile();
        if (!r.has("imageFront") || !r.has("imageBack"))
            throw new Portal.Fail("Please take a photo of the front and the back of the check.", 500);
        Row scan = r.portal.insert("checkscan", new Row()
                .set("profileId", profile.s("id"))
                .set("frontImage", r.get("imageFront"))
                .set("backImage", r.get("imageBack")));
        scan.set("frontPath", "checks/" + scan.s("id") + "/front.jpg");
        scan.set("backPath", "checks/" + scan.s("id") + "/back.jpg");
        return Xml.root("CheckDetails")
                .add("AMOUNT", "0")
                .add("AMOUNTPROB", "0")
                .add("MICR", "")
                .add("CHKDATE", "")
                .add("CHECKNUMBER", "")
                .add("DOCUMENTTYPE", "")
                .add("TRANSIT", "")
                .add("ACCOUNT", "")
                .add("FrontImage", URLEncoder.encode(scan.s("frontImage"), StandardCharsets.UTF_8))
                .add("BackImage", URLEncoder.encode(scan.s("backImage"), StandardCharsets.UTF_8))
                .add("CARLARSTATUS", "NotRecognized")
                .toString();
    }

    private static String deposit(Req r) {
        Portal p = r.portal;
        Row profile = r.requireProfile();
        Row c = config(p, profile);
        double amount = r.d("Amount");
        List<String> errors = new ArrayList<>();
        if (c.b("disallowPayment"))
            errors.add("Check deposits are not accepted for this account.");
        if (amount <= 0)
            errors.add("Please enter the amount of the check.");
        if (!r.has("CheckNumber"))
            errors.add("Please enter the check number.");
        if (!r.has("FrontImage") || !r.has("BackImage"))
            errors.add("Please take a photo of the front and the back of the check.");
        if (!errors.isEmpty())
            return Xml.root("CheckDetails").add("Success", false).add("Message", String.join("\n", errors)).toString();

        // The check pays the open charges oldest first; what is left is paid ahead (payments part).
        PortalPayments.Split split = new PortalPayments.Split();
        double left = amount;
        List<String> applied = new ArrayList<>();
        for (Row ch : PortalPayments.openCharges(p, profile)) {
            if (left <= 0.004)
                break;
            double pay = Math.min(left, PortalPayments.unpaid(ch));
            split.charges.add(ch);
            split.amounts.add(pay);
            split.chargesTotal += pay;
            left = Math.round((left - pay) * 100) / 100.0;
            applied.add(ch.s("id"));
        }
        split.prepay = Math.max(0, left);
        Row payment = PortalPayments.record(p, profile, split, 0, "check", "", "Check #" + r.get("CheckNumber"));

        Row d = p.insert("checkdeposit", new Row()
                .set("profileId", profile.s("id"))
                .set("checkNo", r.get("CheckNumber"))
                .set("amount", money(amount))
                .set("micr", r.get("MICR"))
                .set("transit", r.get("Transit"))
                .set("account", r.get("Account"))
                .set("documentType", r.get("DocumentType"))
                .set("dateReceived", LocalDate.now().format(DATE))
                .set("frontImage", r.get("FrontImage"))
                .set("backImage", r.get("BackImage"))
                .set("appliedTo", String.join("^", applied))
                .set("paymentId", payment.s("id")));
        d.set("batchNo", "B" + d.s("id"));
        d.set("ctrlNo", "R" + d.s("id"));
        return Xml.root("CheckDetails")
                .add("Success", true)
                .add("Message", "Your check for $" + money(amount) + " has been submitted. Receipt " + d.s("ctrlNo") + ".")
                .toString();
    }

    private static String summary(Req r) {
        Portal p = r.portal;
        Row profile = r.requireProfile();
        Row user = r.requireUser();
        Row property = p.find("property", "id", profile.s("propertyId"));
        Row c = config(p, profile);
        long checkId = r.l("CHECKID");
        Xml x = Xml.root("CheckDetails");
        List<Row> deposits = p.where("checkdeposit", "profileId", profile.s("id"));
        for (int i = deposits.size() - 1; i >= 0; i--) {
            Row d = deposits.get(i);
            if (checkId != 0 && d.l("id") != checkId)
                continue;
            x.open("CheckDetail")
                    .add("TenantHMY", profile.s("residentId"))
                    .add("TenantCode", "t" + profile.s("residentId"))
                    .add("TenantName", user.s("firstName") + " " + user.s("lastName"))
                    .add("PropertyCode", property == null ? "" : "p" + property.s("id"))
                    .add("PropertyName", property == null ? "" : property.s("name"))
                    .add("BankCode", c.s("bankCode"))
                    .add("CheckNo", d.s("checkNo"))
                    .add("BatchNo", d.s("batchNo"))
                    .add("DateReceived", d.s("dateReceived"))
                    .add("Amount", d.s("amount"))
                    .add("ReceiptBatch", d.s("batchNo"))
                    .add("CtrlNo", d.s("ctrlNo"))
                    .add("FrontImagePath", d.s("frontImage"))
                    .add("BackImagePath", d.s("backImage"))
                    .add("CheckId", d.s("id"))
                    .add("IsDeleted", false)
                    .add("DeletedReason", "")
                    .add("IsProcessed", false)
                    .close();
        }
        return x.toString();
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }
}
