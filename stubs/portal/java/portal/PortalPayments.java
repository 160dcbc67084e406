/*
 * Stand-in portal (not the real web service): the requests of the app's Payments part.
 * Tables (seeded in data.txt, payments section):
 *   payConfig  one row a property: payment flags, prepay account, fee settings per payment type
 *              (achFee, ccFeePercent, dbFee), supported card brands, Masterpass checkout id;
 *              OnlinePayments=false for a community not set up for online payments.
 *   charge     one row a charge of a profile: desc, amount, paid, date (yyyy-MM-dd), chargeTypeId...
 *   payment    one row a payment of a profile: amount (without fee), fee, method, accountId,
 *              status (pending|posted), prepay (the part paid in advance), notes, date.
 *   payLog     a payment started at an outside page (3-D Secure, third party, wallet) and waiting
 *              for the page's answer: the charges and amounts to record once it comes back.
 * The processors' pages (3-D Secure challenge, third-party checkout, wallet processor) are plain
 * local pages under /pay/ that end on mobileresidentcashmanagementpostback.aspx or on the status
 * URL the app intercepts.
 */
package portal;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class PortalPayments {

    static final DateTimeFormatter MDY = DateTimeFormatter.ofPattern("M/d/yyyy");
    static final String POSTBACK = "/pay/mobileresidentcashmanagementpostback.aspx";

    private PortalPayments() {
    }

    // ---- shared helpers (also used by PortalPayAccounts) -----------------------------------

    static String money(double v) {
        return String.format(Locale.US, "%.2f", Math.round(v * 100) / 100.0);
    }

    static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String mdy(String isoDate) {
        if (isoDate == null || isoDate.isEmpty())
            return "";
        return LocalDate.parse(isoDate).format(MDY);
    }

    static String today() {
        return LocalDate.now().toString();
    }

    /** The payment settings of the profile's property (an empty row when none is seeded). */
    static Row config(Portal p, Row profile) {
        Row c = p.find("payConfig", "propertyId", profile.s("propertyId"));
        return c == null ? new Row() : c;
    }

    /** A flag of the settings, with its default when the row does not name it. */
    static boolean flag(Row config, String name, boolean dflt) {
        return config.containsKey(name) ? config.b(name) : dflt;
    }

    static double unpaid(Row charge) {
        return Math.round((charge.d("amount") - charge.d("paid")) * 100) / 100.0;
    }

    /** The profile's charges with something left to pay, oldest first. */
    static List<Row> openCharges(Portal p, Row profile) {
        List<Row> out = new ArrayList<>();
        for (Row c : p.where("charge", "profileId", profile.s("id")))
            if (unpaid(c) > 0.004)
                out.add(c);
        out.sort(Comparator.comparing((Row c) -> c.s("date")).thenComparing(c -> c.i("seq")));
        return out;
    }

    /** Money paid ahead and not yet taken by a charge. */
    static double credit(Portal p, Row profile) {
        double sum = 0;
        for (Row pay : p.where("payment", "profileId", profile.s("id")))
            sum += pay.d("prepay");
        return Math.round(sum * 100) / 100.0;
    }

    static double balance(Portal p, Row profile) {
        double sum = 0;
        for (Row c : openCharges(p, profile))
            sum += unpaid(c);
        return Math.round((sum - credit(p, profile)) * 100) / 100.0;
    }

    /** The fee the property charges for a payment of that amount by that payment type. */
    static double fee(Row config, String payType, double amount) {
        switch (payType.toLowerCase(Locale.US)) {
            case "ach":
                return config.d("achFee");
            case "cc":
                return Math.round(amount * config.d("ccFeePercent")) / 100.0;
            case "db":
                return config.d("dbFee");
            default:
                return 0;
        }
    }

    /** The text the app shows for a fee of the payment type. */
    static String feeText(Row config, String payType) {
        switch (payType.toLowerCase(Locale.US)) {
            case "cc":
                return "A convenience fee of " + config.s("ccFeePercent") + "% applies to credit card payments.";
            case "db":
                return "A convenience fee of " + money(config.d("dbFee")) + " applies to debit card payments.";
            default:
                return config.d("achFee") > 0 ? "A convenience fee of " + money(config.d("achFee")) + " applies to bank payments." : "";
        }
    }

    /** The amounts of a payment as the app sends them: charges, prepay, fee, total. */
    static final class Split {
        final List<Row> charges = new ArrayList<>();
        final List<Double> amounts = new ArrayList<>();
        double prepay;
        double chargesTotal;

        double amount() {
            return Math.round((chargesTotal + prepay) * 100) / 100.0;
        }
    }

    /** Reads payCharges/payAmounts/prePayAmount and checks them against the open charges. */
    static Split split(Portal p, Row profile, Req r) {
        Split s = new Split();
        String[] ids = r.get("payCharges").isEmpty() ? new String[0] : r.get("payCharges").split("\\^");
        String[] amounts = r.get("payAmounts").isEmpty() ? new String[0] : r.get("payAmounts").split("\\^");
        if (ids.length != amounts.length)
            throw new Portal.Fail("The charges and amounts of the payment do not match.", 500);
        for (int i = 0; i < ids.length; i++) {
            double a = Double.parseDouble(amounts[i]);
            if (a == 0)
                continue;
            Row c = p.find("charge", "id", ids[i].trim());
            if (c == null || !c.s("profileId").equals(profile.s("id")))
                throw new Portal.Fail("The charge " + ids[i] + " was not found.", 500);
            if (a < 0 || a > unpaid(c) + 0.004)
                throw new Portal.Fail("The amount for " + c.s("desc") + " is more than what is owed.", 500);
            s.charges.add(c);
            s.amounts.add(a);
            s.chargesTotal += a;
        }
        s.prepay = r.d("prePayAmount");
        if (s.prepay < 0)
            throw new Portal.Fail("The prepayment amount is not valid.", 500);
        if (s.prepay > 0 && !flag(config(p, profile), "PrepayAllowed", true))
            throw new Portal.Fail("Prepayments are not allowed.", 500);
        if (s.amount() <= 0)
            throw new Portal.Fail("The payment amount must be greater than zero.", 500);
        return s;
    }

    /** Records the payment: the charges are reduced, the payment waits as pending. */
    static Row record(Portal p, Row profile, Split s, double fee, String method, String accountId, String accountDesc) {
        for (int i = 0; i < s.charges.size(); i++) {
            Row c = s.charges.get(i);
            c.set("paid", money(c.d("paid") + s.amounts.get(i)));
        }
        Row pay = new Row().set("profileId", profile.s("id")).set("date", today())
                .set("amount", money(s.amount())).set("fee", money(fee)).set("prepay", money(s.prepay))
                .set("method", method).set("accountId", accountId).set("status", "pending")
                .set("notes", "Payment - " + accountDesc).set("reference", "REF" + p.nextId());
        return p.insert("payment", pay);
    }

    /** A payment started at an outside page: the split is kept until the page answers. */
    static Row openLog(Portal p, Row profile, Req r, Split s, double fee, String method, String accountId) {
        Row log = new Row().set("profileId", profile.s("id")).set("payCharges", r.get("payCharges"))
                .set("payAmounts", r.get("payAmounts")).set("prePayAmount", money(s.prepay))
                .set("fee", money(fee)).set("method", method).set("accountId", accountId)
                .set("tracking", UUID.randomUUID().toString().replace("-", "").substring(0, 12))
                .set("status", "open");
        return p.insert("payLog", log);
    }

    /** The log named by the request, which must belong to the resident and still be open. */
    static Row log(Portal p, Row profile, String id) {
        Row log = p.find("payLog", "id", id);
        if (log == null || !log.s("profileId").equals(profile.s("id")))
            throw new Portal.Fail("The payment was not found.", 500);
        if (!log.s("status").equals("open"))
            throw new Portal.Fail("This payment was already processed.", 500);
        return log;
    }

    /** Records the payment a log holds (charges checked again: they may have been paid since). */
    static Row recordLog(Portal p, Row profile, Row log, String accountDesc) {
        List<String[]> f = new ArrayList<>();
        f.add(new String[]{"payCharges", log.s("payCharges")});
        f.add(new String[]{"payAmounts", log.s("payAmounts")});
        f.add(new String[]{"prePayAmount", log.s("prePayAmount")});
        Split s = split(p, profile, new Req(p, "POST", "", f));
        log.set("status", "done");
        Row pay = record(p, profile, s, log.d("fee"), log.s("method"), log.s("accountId"), accountDesc);
        log.set("paymentId", pay.s("id"));
        return pay;
    }

    static String accountDesc(Portal p, Row profile, String method, String accountId) {
        if (method.equals("ACH")) {
            Row b = p.find("bankAccount", "id", accountId);
            return b == null ? "Bank account" : "Bank account ending " + last4(b.s("accountNumber"));
        }
        Row c = p.find("card", "id", accountId);
        return c == null ? method : c.s("association") + " ending " + last4(c.s("number"));
    }

    static String last4(String n) {
        return n.length() > 4 ? n.substring(n.length() - 4) : n;
    }

    /** The answer of a recorded payment, as the app's receipt parsers read it. */
    static Xml receipt(Xml x, Row pay) {
        return x.open("Receipt").add("ReceiptId", pay.s("id")).add("Amount", plain(pay.d("amount")))
                .add("Payment_Reference_id", pay.s("reference")).close();
    }

    /** A number as the app formats it with "#.##" (no trailing zeros), so the receipt key matches. */
    static String plain(double v) {
        return new java.math.BigDecimal(money(v)).stripTrailingZeros().toPlainString();
    }

    static String softDescriptor(Row config) {
        return enc("The payment will show on your statement as " + (config.s("softDescriptor").isEmpty() ? "RESIDENT PORTAL" : config.s("softDescriptor")) + ".");
    }

    /** The local page that ends a processor page: the hidden field holds the URL-encoded answer. */
    static String postback(String answer) {
        return "<html><body><p>Thank you. You can close this page.</p>"
                + "<input type=\"hidden\" id=\"MobileResidentCashManagementResponseMessage\" value=\""
                + Xml.escape(enc(answer)) + "\"/></body></html>";
    }

    static String html(String s) {
        return Xml.escape(s);
    }

    // ---- requests ---------------------------------------------------------------------------

    static void register(Portal p) {
        p.on("GetAccountInfo", r -> {
            Row profile = r.requireProfile();
            Row c = config(p, profile);
            if (!flag(c, "OnlinePayments", true))
                throw new Portal.Fail("This community is not setup for Online Payments at this time.", 600);
            double bal = balance(p, profile);
            Xml x = Xml.root("AccountInfo").add("AccountBalance", money(bal)).add("MonthlyAutoPays", money(PortalAutopay.monthlyAutoPays(p, profile.s("id"))));
            String[][] flags = {
                    {"IsACHOneTimeAllowed", "true"}, {"IsACHRecurringAllowed", "true"}, {"IsCCOneTimeAllowed", "true"},
                    {"IsCCRecurringAllowed", "true"}, {"IsDBOneTimeAllowed", "true"}, {"IsDBRecurringAllowed", "true"},
                    {"IsACHPaymentAllowed", "true"}, {"IsCCPaymentAllowed", "true"}, {"IsDBPaymentAllowed", "true"},
                    {"IsResLedgerAllowed", "true"}, {"AllowThirdPartyPayment", "false"}, {"AllowWorldPayPayment", "false"},
                    {"AllowSagePayPayment", "false"}, {"AllowPayPalPayment", "false"}, {"AllowCCAvenuePayment", "false"},
                    {"AllowEMSPayment", "false"}, {"AllowUAEPGSPayment", "false"}, {"AllowMPGSPayment", "false"},
                    {"CanAddNewACHAccount", "true"}, {"CanAddNewCreditCardAccount", "true"},
                    {"CanAddNewDebitCardAccount", "true"}, {"UsePaymentManager", "true"}, {"UsePWIO", "false"},
                    {"ShowBalanceDue", "true"}};
            for (String[] f : flags)
                x.add(f[0], String.valueOf(flag(c, f[0], Boolean.parseBoolean(f[1]))));
            return x.add("BalanceDue", money(Math.max(bal, 0))).add("CustomNarrative", enc(c.s("narrative")))
                    .add("CurrencyCode", enc(c.s("currency").isEmpty() ? "USD" : c.s("currency"))).toString();
        });

        p.on("GetUnpaidCharges", r -> {
            Row profile = r.requireProfile();
            Row c = config(p, profile);
            Xml x = Xml.root("UnpaidCharges");
            for (Row ch : openCharges(p, profile)) {
                x.open("UnpaidCharge").add("Id", ch.s("id")).add("Desc", ch.s("desc"))
                        .add("Amount", money(ch.d("amount"))).add("Paid", money(ch.d("paid")))
                        .add("Unpaid", money(unpaid(ch))).add("Date", mdy(ch.s("date")))
                        .add("ChargeSequenceWeight", ch.i("seq")).add("CamChargeId", ch.s("camChargeId").isEmpty() ? "0" : ch.s("camChargeId"))
                        .add("ChargeTypeId", ch.s("chargeTypeId")).add("CashAcctId", ch.s("cashAcctId"))
                        .add("OregonChargeSequenceWeight", 0).close();
            }
            return x.add("AvailablePrepay", money(-credit(p, profile)))
                    .add("MaxPrepaymentAmount", money(c.d("MaxPrepaymentAmount")))
                    .add("IsPayNewestCharges", false).add("IsFIFOReceipts", false).add("IsOregonRents", false)
                    .add("CustomNarrative", enc(c.s("prepayNarrative"))).toString();
        });

        p.on("GetPayConfig", r -> {
            Row profile = r.requireProfile();
            Row c = config(p, profile);
            Xml x = Xml.root("PayConfig")
                    .add("PrepayAllowed", flag(c, "PrepayAllowed", true))
                    .add("PrepayAccountId", c.s("PrepayAccountId")).add("PrepayChargeCodeId", c.s("PrepayChargeCodeId"))
                    .add("PartialAllowed", flag(c, "PartialAllowed", true))
                    .add("IsMasterpassSupported", flag(c, "IsMasterpassSupported", false))
                    .add("MasterpassCheckoutIdAndroid", c.s("MasterpassCheckoutIdAndroid"))
                    .add("RoommateCount", roommates(p, profile))
                    .add("ShowPaymentChargeSelectInApp", flag(c, "ShowPaymentChargeSelectInApp", true));
            x.open("CustomNarratives");
            if (!c.s("narrative").isEmpty())
                x.add("CustomNarrative", enc(c.s("narrative")));
            return x.close().toString();
        });

        p.on("GetSupportedCardTypes", r -> {
            Row c = config(p, r.requireProfile());
            String cards = "," + c.s("cards").toLowerCase(Locale.US) + ",";
            Xml x = Xml.root("SupportedCardTypes");
            String[][] brands = {{"Visa", "Visa"}, {"Mc", "Mc"}, {"Amex", "Amex"}, {"Disocver", "Discover"},
                    {"Diners", "Diners"}, {"Jcb", "Jcb"}, {"UnionPay", "UnionPay"}};
            for (String[] b : brands) {
                boolean on = cards.contains("," + b[1].toLowerCase(Locale.US) + ",");
                x.add("Is" + b[0] + "CCSupported", on);
                x.add("Is" + b[1] + "DBSupported", on);
            }
            return x.toString();
        });

        p.on("GetFeeByChargeId", r -> {
            Row profile = r.requireProfile();
            Row c = config(p, profile);
            String payType = r.get("payType");
            double amount = r.d("Amount");
            double fee = fee(c, payType, amount);
            return Xml.root("Fee").add("FeeDesc", fee > 0 ? "Convenience fee" : "")
                    .add("FeeAmnt", money(fee)).add("FeeText", feeText(c, payType)).add("PPBasedFee", 0)
                    .add("CustomNarrative", "").toString();
        });

        Portal.Handler oneTime = r -> {
            Row profile = r.requireProfile();
            Row c = config(p, profile);
            String type = r.type.substring("MakeOneTime".length()).toUpperCase(Locale.US);
            String payId = r.get("payId");
            String payType = type.equals("CC") ? "cc" : type.equals("DB") ? "db" : "ach";
            Split s = split(p, profile, r);
            if (type.equals("ACH")) {
                Row b = p.find("bankAccount", "id", payId);
                if (b == null || !b.s("profileId").equals(profile.s("id")))
                    throw new Portal.Fail("The bank account was not found.", 500);
                if (b.i("status") != 0)
                    throw new Portal.Fail("This bank account must be verified before it can be used.", 500);
                if (!flag(c, "IsACHOneTimeAllowed", true))
                    throw new Portal.Fail("Bank payments are not accepted.", 500);
            } else if (type.equals("CC") || type.equals("DB")) {
                Row card = p.find("card", "id", payId);
                if (card == null || !card.s("profileId").equals(profile.s("id")))
                    throw new Portal.Fail("The card was not found.", 500);
                if (type.equals("DB") != card.s("paymentType").equalsIgnoreCase("Debit"))
                    throw new Portal.Fail("The card is not a " + (type.equals("DB") ? "debit" : "credit") + " card.", 500);
                if (!flag(c, type.equals("DB") ? "IsDBOneTimeAllowed" : "IsCCOneTimeAllowed", true))
                    throw new Portal.Fail("Card payments are not accepted.", 500);
            }
            double fee = type.equals("THIRDPARTY") ? 0 : fee(c, payType, s.amount());
            double convFee = r.d("convFee");
            if (Math.abs(convFee - fee) > 0.005)
                throw new Portal.Fail("The convenience fee of this payment is " + money(fee) + ".", 500);
            if (Math.abs(r.d("payTotal") - (s.amount() + fee)) > 0.005)
                throw new Portal.Fail("The payment total does not add up.", 500);
            if (c.d("MaxPaymentAmount") > 0 && s.amount() > c.d("MaxPaymentAmount"))
                throw new Portal.Fail("The payment is more than the largest amount accepted.", 500);
            Xml x = Xml.root("Payment");
            if (type.equals("THIRDPARTY")) {
                Row log = openLog(p, profile, r, s, 0, "ThirdParty", payId);
                String page = "<html><body><form method=\"get\" action=\"" + p.base() + "/pay/thirdparty\">"
                        + "<input type=\"hidden\" name=\"log\" value=\"" + log.s("id") + "\"/>"
                        + "<p>Pay " + money(s.amount()) + " with your online wallet.</p>"
                        + "<input type=\"submit\" value=\"Continue\"/></form></body></html>";
                return x.add("ReceiptId", "").add("ThirdPartyResponse", enc(page)).add("IsInProgress", true).toString();
            }
            Row pay = record(p, profile, s, fee, type, payId, accountDesc(p, profile, type.equals("ACH") ? "ACH" : type, payId));
            return x.add("ReceiptId", pay.s("id")).add("Amount", plain(s.amount()))
                    .add("SoftDescriptor", softDescriptor(c)).add("IsInProgress", false)
                    .add("HasAutopaySetup", !p.where("autopay", "profileId", profile.s("id")).isEmpty())
                    .add("DueDay", c.s("dueDay").isEmpty() ? "1" : c.s("dueDay")).add("UsePaymentAgent", false)
                    .add("ReferenceNumber", pay.s("reference")).add("CustomNarrative", "")
                    .add("TotalPaymentAmount", money(s.amount() + fee)).toString();
        };
        p.on("MakeOneTimeACH", oneTime);
        p.on("MakeOneTimeCC", oneTime);
        p.on("MakeOneTimeDB", oneTime);
        p.on("MakeOneTimeThirdParty", oneTime);

        // The third-party checkout page: "Pay" ends on the status URL the app intercepts.
        p.page("/pay/thirdparty", r -> {
            Row log = p.find("payLog", "id", r.get("log"));
            if (log == null)
                return "<html><body>Unknown payment.</body></html>";
            double amount = Math.round((sum(log.s("payAmounts")) + log.d("prePayAmount")) * 100) / 100.0;
            String base = p.base() + "/pay/paypalstatus?cm=" + log.s("id") + "&tx=" + log.s("tracking");
            return "<html><body><h1>Online wallet</h1><p>Amount: " + money(amount) + "</p>"
                    + "<a id=\"pay\" href=\"" + html(base + "&st=Completed") + "\">Pay</a> "
                    + "<a id=\"cancel\" href=\"" + html(base + "&st=Cancelled") + "\">Cancel</a></body></html>";
        });
        p.page("/pay/paypalstatus", r -> "<html><body>Returning to the app.</body></html>");

        p.on("PostPaymentResponse", r -> {
            Row profile = r.requireProfile();
            Row log = log(p, profile, r.get("LogId"));
            if (!log.s("tracking").equals(r.get("TransId")))
                throw new Portal.Fail("The payment could not be matched.", 500);
            if (!r.get("TranStatus").equalsIgnoreCase("Completed")) {
                log.set("status", "cancelled");
                throw new Portal.Fail("The payment was not completed.", 500);
            }
            Row pay = recordLog(p, profile, log, r.get("ProviderName") + " payment");
            return Xml.root("Payment").add("ReceiptId", pay.s("id")).add("SoftDescriptor", softDescriptor(config(p, profile)))
                    .add("CustomNarrative", "").toString();
        });

        // ---- 3-D Secure ----
        p.on("Init3DSPayment", r -> {
            Row profile = r.requireProfile();
            Row c = config(p, profile);
            Row card = p.find("card", "ppCardInfoId", r.get("ppCardInfoId"));
            if (!r.has("ppCardInfoId") || card == null || !card.s("profileId").equals(profile.s("id")))
                throw new Portal.Fail("The card was not found.", 500);
            Split s = split(p, profile, r);
            String payType = card.s("paymentType").equalsIgnoreCase("Debit") ? "db" : "cc";
            double fee = fee(c, payType, s.amount());
            Row log = openLog(p, profile, r, s, fee, payType.toUpperCase(Locale.US), card.s("id"));
            // The challenge page of the card's bank; the app loads this markup and follows it.
            String page = "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\""
                    + p.base() + "/pay/3ds\"><input type=\"hidden\" name=\"log\" value=\"" + log.s("id") + "\"/>"
                    + "<noscript><input type=\"submit\" value=\"Continue\"/></noscript></form></body></html>";
            return Xml.root("Init3DS").add("ResPayLogId", log.s("id")).add("TrackingId", log.s("tracking"))
                    .add("ServiceFee", money(fee)).add("TotalPayAmount", money(s.amount() + fee))
                    .add("CMPIResponse", enc(page)).toString();
        });

        // The bank's challenge: the resident types the code the bank sent (the card's 3dsCode).
        p.page("/pay/3ds", r -> {
            Row log = p.find("payLog", "id", r.get("log"));
            if (log == null)
                return "<html><body>Unknown payment.</body></html>";
            // The card's bank texts its code to the resident's phone.
            Row card = p.find("card", "id", log.s("accountId"));
            Row profile = p.find("profile", "id", log.s("profileId"));
            Row user = profile == null ? null : p.find("user", "id", profile.s("userId"));
            p.send(user == null ? "" : user.s("phone"), "Card verification code",
                    "Your card verification code is " + (card == null ? "" : card.s("code3ds")));
            return "<html><body><h1>Verify your card</h1><form method=\"post\" action=\"" + p.base() + POSTBACK + "\">"
                    + "<input type=\"hidden\" name=\"log\" value=\"" + log.s("id") + "\"/>"
                    + "<input type=\"text\" name=\"code\"/><input type=\"submit\" value=\"Verify\"/></form></body></html>";
        });

        p.page(POSTBACK, r -> {
            Row log = p.find("payLog", "id", r.get("log"));
            if (log == null)
                return postback("<Response><Status>Error</Status></Response>");
            if (r.has("cancel"))
                return postback("Operation cancelled by user");
            Row card = p.find("card", "id", log.s("accountId"));
            boolean ok = card != null && !r.get("code").isEmpty() && r.get("code").equals(card.s("code3ds"));
            log.set("authenticated", ok);
            return postback("<Response><TrackingId>" + log.s("tracking") + "</TrackingId><Status>"
                    + (ok ? "Authenticated" : "Failed") + "</Status></Response>");
        });

        p.on("Process3DSPaymentResponse", r -> {
            Row profile = r.requireProfile();
            Row c = config(p, profile);
            Row log = log(p, profile, r.get("resPayLogId"));
            String answer = dec(r.get("ppResponse"));
            Xml x = Xml.root("Process3DS");
            if (!answer.contains("<TrackingId>" + log.s("tracking") + "</TrackingId>") || !log.b("authenticated")
                    || !answer.contains("<Status>Authenticated</Status>")) {
                log.set("status", "declined");
                return x.add("WasDeclined", true).add("IsInProgress", false).add("ServiceFee", money(log.d("fee")))
                        .add("CustomNarrative", enc("The card could not be verified, so the payment was declined.")).toString();
            }
            Row card = p.find("card", "id", log.s("accountId"));
            Row pay = recordLog(p, profile, log, card == null ? "Card" : card.s("association") + " ending " + last4(card.s("number")));
            return receipt(x, pay).add("SoftDescriptor", softDescriptor(c)).add("CustomNarrative", "")
                    .add("IsInProgress", false).add("WasDeclined", false).add("HasAutopaySetup", false)
                    .add("DueDay", c.s("dueDay").isEmpty() ? "1" : c.s("dueDay")).add("ServiceFee", money(log.d("fee"))).toString();
        });

        // ---- card wallet (Masterpass) ----
        p.on("GetApplePayAuthenticationToken", r -> {
            Row profile = r.requireProfile();
            if (!flag(config(p, profile), "IsMasterpassSupported", false))
                throw new Portal.Fail("The card wallet is not available.", 500);
            Split s = split(p, profile, r);
            Row log = openLog(p, profile, r, s, 0, "Masterpass", "");
            log.set("requestToken", UUID.randomUUID().toString());
            return Xml.root("WalletPay").add("ResPayLogId", log.s("id")).add("TrackingId", log.s("tracking"))
                    .add("AuthenticationToken", log.s("requestToken"))
                    .open("Token").add("Key", "RequestToken").add("Value", log.s("requestToken")).close()
                    .open("Token").add("Key", "PPURL").add("Value", p.base() + "/pay/wallet/mobileresidentcashmanagementpostback.aspx").close()
                    .open("Token").add("Key", "CompanyCode").add("Value", "C" + profile.s("propertyId")).close()
                    .open("Token").add("Key", "KeyVersion").add("Value", "1").close()
                    .toString();
        });

        // The wallet processor: fees per card brand, then the payment itself.
        p.page("/pay/wallet/HttpPostApplePay", r -> {
            Row log = p.find("payLog", "requestToken", r.get("RequestToken"));
            if (log == null)
                return "<Response><Error>Unknown request</Error></Response>";
            Row profile = p.find("profile", "id", log.s("profileId"));
            Row c = config(p, profile);
            double amount = Math.round((sum(log.s("payAmounts")) + log.d("prePayAmount")) * 100) / 100.0;
            double fee = fee(c, "cc", amount);
            StringBuilder x = new StringBuilder("<Response><RequestId>" + log.s("id") + "</RequestId><CompanyCode>C"
                    + profile.s("propertyId") + "</CompanyCode><KeyVersion>1</KeyVersion><RequestToken>"
                    + log.s("requestToken") + "</RequestToken><ServiceFee><Applicable>" + (fee > 0)
                    + "</Applicable><Description>Convenience fee</Description></ServiceFee>");
            for (String brand : new String[]{"Visa", "MC"})
                x.append("<CardType><Code>").append(brand).append("</Code><Fee>").append(money(fee))
                        .append("</Fee><PaymentAmount>").append(money(amount)).append("</PaymentAmount><TotalPayAmount>")
                        .append(money(amount + fee)).append("</TotalPayAmount></CardType>");
            return x.append("<CheckoutId>").append(c.s("MasterpassCheckoutIdAndroid")).append("</CheckoutId><Currency>USD</Currency><CartId>")
                    .append(log.s("tracking")).append("</CartId><Suppress3Ds>true</Suppress3Ds><AllowedCardTypes>visa,master</AllowedCardTypes></Response>")
                    .toString();
        });

        p.page("/pay/wallet/mobileresidentcashmanagementpostback.aspx", r -> {
            Row log = p.find("payLog", "requestToken", r.get("RequestToken"));
            if (log == null || r.get("TransactionID").isEmpty())
                return postback("<Response><Status>cancelled</Status></Response>");
            log.set("walletTransaction", r.get("TransactionID"));
            Row profile = p.find("profile", "id", log.s("profileId"));
            double amount = Math.round((sum(log.s("payAmounts")) + log.d("prePayAmount")) * 100) / 100.0;
            double fee = fee(config(p, profile), "cc", amount);
            log.set("fee", money(fee));
            return postback("<Response><Status>success</Status><TrackingId>" + log.s("tracking") + "</TrackingId><ServiceFee>"
                    + money(fee) + "</ServiceFee></Response>");
        });

        p.on("ProcessApplePayResponse", r -> {
            Row profile = r.requireProfile();
            Row c = config(p, profile);
            Row log = log(p, profile, r.get("resPayLogId"));
            String answer = dec(r.get("ppResponse"));
            if (log.s("walletTransaction").isEmpty() || !answer.contains("<TrackingId>" + log.s("tracking") + "</TrackingId>"))
                throw new Portal.Fail("The wallet payment could not be matched.", 500);
            Row pay = recordLog(p, profile, log, "Masterpass wallet");
            return receipt(Xml.root("ProcessWalletPay"), pay).add("SoftDescriptor", softDescriptor(c))
                    .add("CustomNarrative", "").add("IsInProgress", false).add("WasDeclined", false)
                    .add("HasAutopaySetup", false).add("DueDay", c.s("dueDay").isEmpty() ? "1" : c.s("dueDay")).toString();
        });

        p.on("CancelApplePay", r -> {
            Row profile = r.requireProfile();
            Row log = p.find("payLog", "id", r.get("resPayLogId"));
            if (log != null && log.s("profileId").equals(profile.s("id")) && log.s("status").equals("open"))
                log.set("status", "cancelled");
            return Xml.root("CancelWalletPay").add("CompanyCode", "C" + profile.s("propertyId")).add("KeyVersion", "1")
                    .add("RequestToken", log == null ? "" : log.s("requestToken")).toString();
        });

        // ---- activity ----
        p.on("GetLedger", r -> {
            Row profile = r.requireProfile();
            Xml x = Xml.root("Ledger").open("Trans");
            for (Row ch : sorted(p.where("charge", "profileId", profile.s("id"))))
                x.open("Tran").add("Type", "CHG").add("Date", mdy(ch.s("date"))).add("Amt", money(ch.d("amount")))
                        .add("Desc", ch.s("desc")).close();
            for (Row pay : sorted(p.where("payment", "profileId", profile.s("id"))))
                if (pay.s("status").equals("posted"))
                    x.open("Tran").add("Type", "PAY").add("Date", mdy(pay.s("date"))).add("Amt", money(pay.d("amount")))
                            .add("Desc", pay.s("notes")).close();
            return x.close().add("CustomNarrative", "").toString();
        });

        p.on("GetPendingPayments", r -> {
            Row profile = r.requireProfile();
            Xml x = Xml.root("PendingPayments").open("PendingTrans");
            for (Row pay : sorted(p.where("payment", "profileId", profile.s("id"))))
                if (pay.s("status").equals("pending"))
                    x.open("PendingTran").add("Id", pay.s("id")).add("RecId", pay.s("id"))
                            .add("ResId", profile.s("residentId")).add("Date", mdy(pay.s("date")))
                            .add("Amount", money(pay.d("amount"))).add("Notes", pay.s("notes")).close();
            return x.close().add("CustomNarrative", "").toString();
        });

        p.on("GetRecentAndPendingActivity", r -> {
            Row profile = r.requireProfile();
            List<Row> all = new ArrayList<>();
            for (Row ch : p.where("charge", "profileId", profile.s("id")))
                all.add(new Row(ch).set("kind", "CHG"));
            for (Row pay : p.where("payment", "profileId", profile.s("id")))
                all.add(new Row(pay).set("kind", "PAY"));
            all = sorted(all);
            Xml x = Xml.root("Activity").open("Trans");
            double bal = 0;
            int row = 0;
            for (Row t : all) {
                boolean pay = t.s("kind").equals("PAY");
                bal += pay ? -t.d("amount") : t.d("amount");
                x.open("Tran").add("Id", t.s("id")).add("Type", pay ? "Pay" : "Chg").add("Date", mdy(t.s("date")))
                        .add("Chg", pay ? "0.00" : money(t.d("amount"))).add("Pay", pay ? money(t.d("amount")) : "0.00")
                        .add("Bal", money(bal)).add("Notes", pay ? t.s("notes") : t.s("desc")).add("Row", ++row)
                        .add("IsPendingActivity", pay && t.s("status").equals("pending") ? 1 : 0)
                        .add("UserDefined2", "").close();
            }
            return x.close().add("CustomNarrative", "").toString();
        });
    }

    static List<Row> sorted(List<Row> rows) {
        List<Row> out = new ArrayList<>(rows);
        out.sort(Comparator.comparing((Row t) -> t.s("date")).thenComparing(t -> t.l("id")));
        return out;
    }

    /** The other residents of the same unit. */
    static int roommates(Portal p, Row profile) {
        int n = 0;
        for (Row o : p.where("profile", "propertyId", profile.s("propertyId")))
            if (o.s("unit").equals(profile.s("unit")) && o != profile)
                n++;
        return n;
    }

    static double sum(String amounts) {
        double s = 0;
        if (!amounts.isEmpty())
            for (String a : amounts.split("\\^"))
                s += Double.parseDouble(a);
        return s;
    }
}
