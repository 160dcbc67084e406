/*
 * Stand-in portal (not the real web service): the requests of the app's PayAccounts part.
 * Tables (seeded in data.txt, payment accounts section):
 *   payAccountConfig  one row a property: IsUsingAchVerification, MaxVerifyAttempts, IsUsingFinicity,
 *                     IsUsingDualVerification, AllowAddBankAccountForRefund, IsPushToDebitEnabled,
 *                     refundFee, EnableAddBankRecurringPayment, WIPSProvider.
 *   bankAccount  id, profileId, name, routing, accountNumber, savings, isDefault, bankName, notes,
 *                institution, transit, status (0 verified, 2 waiting for the deposit amount, 11 locked,
 *                1 in progress, 10 to submit), deposit (the micro-deposit the portal chose),
 *                attempts (left), created, verified, rentCafeAccountId.
 *   card         id, profileId, number, association, paymentType (Credit|Debit), name, expMonth,
 *                expYear, zip, ppCardInfoId (a card enrolled in 3-D Secure), code3ds.
 *   refundSetting profileId, accountId (a debit card); refundBank: the refund bank account of a profile;
 *   textToPay    profileId, accountId, accountType (ACH|CC|DB), pin; wips: profileId, number.
 *   processorEntry what was typed on the processor's page, until the app posts the answer back.
 *   bankLink     a bank-link (Finicity) session and the account the resident linked on its page.
 */
package portal;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

import static portal.PortalPayments.dec;
import static portal.PortalPayments.enc;
import static portal.PortalPayments.flag;
import static portal.PortalPayments.html;
import static portal.PortalPayments.last4;
import static portal.PortalPayments.mdy;
import static portal.PortalPayments.money;
import static portal.PortalPayments.postback;
import static portal.PortalPayments.today;

/**
 * Answers the payment-account requests of an in-memory portal: register binds handlers that read
 * and change the profile's bankAccount, card, refundSetting, refundBank, textToPay, wips and
 * bankLink rows and reply with XML. A bank account's status is a small state machine: with ACH
 * verification on, adding or renumbering it sets status 2 with a random micro-deposit and the
 * attempt count from the settings. VerifyBankAccount then sets it to 0 on a match, or counts
 * attempts down and locks it at 11, and a reset request starts a new deposit. New cards and bank
 * accounts go through three steps in order. GetPaymentProcessorPage stores an open processorEntry
 * under a random token and returns a form, and the postback page checks the form (routing check
 * digit, Luhn) and marks the entry approved. PostPaymentProcessorResponse then finds the entry by
 * the token in the answer, saves the row and marks the entry saved, so a second answer for the
 * same token fails.
 */
final class PortalPayAccounts {

    private static final SecureRandom RANDOM = new SecureRandom();
    static final String PROCESSOR_POSTBACK = "/pay/processor/mobileresidentcashmanagementpostback.aspx";

    private PortalPayAccounts() {
    }

    static Row settings(Portal p, Row profile) {
        Row c = p.find("payAccountConfig", "propertyId", profile.s("propertyId"));
        return c == null ? new Row() : c;
    }

    static int maxAttempts(Row settings) {
        return settings.s("MaxVerifyAttempts").isEmpty() ? 3 : settings.i("MaxVerifyAttempts");
    }

    static Row bank(Portal p, Row profile, String id) {
        Row b = p.find("bankAccount", "id", id);
        if (b == null || !b.s("profileId").equals(profile.s("id")))
            throw new Portal.Fail("The bank account was not found.", 500);
        return b;
    }

    static Row card(Portal p, Row profile, String id) {
        Row c = p.find("card", "id", id);
        if (c == null || !c.s("profileId").equals(profile.s("id")))
            throw new Portal.Fail("The card was not found.", 500);
        return c;
    }

    static String mask(String n) {
        return n.length() > 4 ? "XXXX" + last4(n) : n;
    }

    static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    /** A micro-deposit between 0.01 and 0.99 that the portal "sends" to a new account. */
    static void startVerification(Row b, Row settings) {
        b.set("status", 2).set("deposit", money((1 + RANDOM.nextInt(99)) / 100.0))
                .set("attempts", maxAttempts(settings));
    }

    /** The card brand from the first digits of the number. */
    static String association(String number) {
        if (number.startsWith("4"))
            return "Visa";
        if (number.startsWith("34") || number.startsWith("37"))
            return "Amex";
        if (number.startsWith("5") || number.startsWith("2"))
            return "MC";
        if (number.startsWith("6"))
            return "Discover";
        return "Card";
    }

    static boolean hasAllocations(Portal p, Row profile, String accountId) {
        for (Row pay : p.where("payment", "profileId", profile.s("id")))
            if (pay.s("accountId").equals(accountId) && pay.s("status").equals("pending"))
                return true;
        return false;
    }

    static boolean hasRecurring(Portal p, Row profile, String accountId) {
        for (Row a : p.where("autopay", "profileId", profile.s("id")))
            if (a.s("accountId").equals(accountId) || a.s("account").endsWith(accountId))
                return true;
        return false;
    }

    static void register(Portal p) {
        p.on("GetPayAccount", r -> {
            Row profile = r.requireProfile();
            Row st = settings(p, profile);
            Xml x = Xml.root("PayAccount").open("BankAccounts");
            for (Row b : p.where("bankAccount", "profileId", profile.s("id"))) {
                int status = b.i("status");
                String tag = status == 0 ? "BankAccount" : status == 11 ? "LockedBankAccount"
                        : status == 12 ? "UnverifiedNotInPortalBankAccount" : "UnverifiedBankAccount";
                x.open(tag);
                if (status == 0 || status == 11)
                    x.add("Id", b.s("id"));
                else
                    x.add(status == 12 ? "UnverifiedNotInPortalId" : "UnverifiedId", b.s("id"));
                x.add("NameOnAcct", b.s("name")).add("TransitNumber", b.s("routing"))
                        .add("AccNumber", b.s("accountNumber")).add("AccountNumber", mask(b.s("accountNumber")))
                        .add("IsSavings", b.b("savings") ? "-1" : "0").add("IsDefault", b.b("isDefault"))
                        .add("BankName", b.s("bankName")).add("Notes", b.s("notes"))
                        .add("InstitutionNumber", b.s("institution")).add("VerificationStatus", status)
                        .add("CreationDate", mdy(b.s("created"))).add("VerificationDate", mdy(b.s("verified")))
                        .add("RentCafeAccountId", b.s("rentCafeAccountId"))
                        .add("HasAllocations", hasAllocations(p, profile, b.s("id")))
                        .add("HasRecurringSetup", hasRecurring(p, profile, b.s("id")))
                        .add("HasPendingPayments", hasAllocations(p, profile, b.s("id")));
                if (status == 2 || status == 11)
                    x.add("AttemptsRemaining", b.i("attempts")).add("HasRequestedReset", b.b("resetRequested"))
                            .add("CanRequestReset", status == 11 && !b.b("resetRequested"));
                x.close();
            }
            x.close().open("CreditCards");
            for (Row c : p.where("card", "profileId", profile.s("id")))
                x.open("CreditCard").add("PayerId", c.s("id")).add("Card_Num", mask(c.s("number")))
                        .add("Card_Type", c.s("association")).add("PaymentType", c.s("paymentType"))
                        .add("Payer_Name", c.s("name")).add("Exp_Month", c.s("expMonth")).add("Exp_Year", c.s("expYear"))
                        .add("Payer_Zip", c.s("zip")).add("PPCreditCardInfoId", c.s("ppCardInfoId").isEmpty() ? "0" : c.s("ppCardInfoId"))
                        .add("HasAllocations", hasAllocations(p, profile, c.s("id")))
                        .add("HasRecurringSetup", hasRecurring(p, profile, c.s("id"))).close();
            x.close();
            Row wips = p.find("wips", "profileId", profile.s("id"));
            return x.add("IsUsingAchVerification", flag(st, "IsUsingAchVerification", false))
                    .add("MaxVerifyAttempts", maxAttempts(st))
                    .add("IsUsingFinicity", flag(st, "IsUsingFinicity", false))
                    .add("IsUsingDualVerification", flag(st, "IsUsingDualVerification", false))
                    .add("AllowAddBankAccountForRefund", flag(st, "AllowAddBankAccountForRefund", false))
                    .add("EnableAddBankRecurringPayment", flag(st, "EnableAddBankRecurringPayment", false))
                    .add("IsVPUnderMaintenance", false).add("DisablePaymentForMaintenance", false)
                    .add("DisableCardPaymentForMaintenance", false)
                    .add("WIPSNumber", wips == null ? "" : wips.s("number"))
                    .add("WIPSProvider", st.s("WIPSProvider")).add("WIPSUrl", enc(wips == null ? "" : p.base() + "/pay/wips?number=" + wips.s("number")))
                    .add("CustomNarrative", "").toString();
        });

        p.on("GetPayAccountInternational", r -> {
            Row b = bank(p, r.requireProfile(), r.get("AccountId"));
            return Xml.root("PayAccount").open("BankAccount").add("hMy", b.s("id")).add("sName", b.s("name"))
                    .add("sTransit", b.s("transit").isEmpty() ? b.s("routing") : b.s("transit"))
                    .add("sAcct", b.s("accountNumber")).add("bSavings", b.b("savings") ? "-1" : "0")
                    .add("sBankName", b.s("bankName")).add("sNotes", b.s("notes")).add("sInstitution", b.s("institution"))
                    .close().toString();
        });

        p.on("AddBankAccount", r -> {
            Row profile = r.requireProfile();
            Row st = settings(p, profile);
            String name = r.get("AccountName").trim();
            String number = digits(r.get("AccountNumber"));
            boolean canadian = r.has("InstitutionNumber") || r.has("TransitNumber");
            String routing = digits(r.get("RoutingNumber"));
            if (name.isEmpty())
                throw new Portal.Fail("The name on the account is required.", 500);
            if (number.length() < 4 || number.length() > 17)
                throw new Portal.Fail("The account number is not valid.", 500);
            if (!canadian && !validRouting(routing))
                throw new Portal.Fail("The routing number is not valid.", 500);
            Row b;
            boolean isNew = !r.has("AccountId");
            if (isNew) {
                for (Row other : p.where("bankAccount", "profileId", profile.s("id")))
                    if (other.s("accountNumber").equals(number) && other.s("routing").equals(routing))
                        throw new Portal.Fail("This bank account was already added.", 500);
                b = new Row().set("profileId", profile.s("id")).set("created", today()).set("status", 0);
            } else {
                b = bank(p, profile, r.get("AccountId"));
            }
            boolean numbersChanged = isNew || !b.s("accountNumber").equals(number) || !b.s("routing").equals(routing);
            b.set("name", name).set("accountNumber", number).set("routing", routing)
                    .set("savings", r.get("AccountType").equals("1")).set("bankName", r.get("BankName"))
                    .set("notes", r.get("Notes")).set("institution", r.get("InstitutionNumber"))
                    .set("transit", r.get("TransitNumber"));
            boolean verify = flag(st, "IsUsingAchVerification", false);
            if (verify && numbersChanged)
                startVerification(b, st);
            else if (isNew)
                b.set("verified", today());
            if (isNew)
                p.insert("bankAccount", b);
            if (r.b("IsDefault") || p.where("bankAccount", "profileId", profile.s("id")).size() == 1)
                makeDefault(p, profile, b);
            return Xml.root("BankAccount").add("isBankAccountVerificationEnabled", verify)
                    .add("UserMessage", verify && numbersChanged ? "A small deposit will be made to this account. Enter its amount to verify the account." : "")
                    .toString();
        });

        p.on("VerifyBankAccount", r -> {
            Row profile = r.requireProfile();
            Row b = bank(p, profile, r.get("AccountId"));
            if (b.i("status") == 11)
                return verifyError("This account is locked. Request a reset to verify it again.", 0, !b.b("resetRequested"));
            if (b.i("status") != 2)
                throw new Portal.Fail("This bank account does not need verification.", 500);
            if (Math.abs(r.d("Amount") - b.d("deposit")) < 0.001) {
                b.set("status", 0).set("verified", today()).set("attempts", 0).remove("deposit");
                return Xml.root("Verify").add("Status", true).toString();
            }
            int left = Math.max(0, b.i("attempts") - 1);
            b.set("attempts", left);
            if (left == 0) {
                b.set("status", 11);
                return verifyError("The amount does not match, and no attempts are left. The account is locked.", 0, true);
            }
            return verifyError("The amount does not match the deposit.", left, false);
        });

        p.on("RequestBankAccountVerifyReset", r -> {
            Row profile = r.requireProfile();
            Row b = bank(p, profile, r.get("AccountId"));
            if (b.i("status") != 11)
                throw new Portal.Fail("Only a locked account can be reset.", 500);
            // The office grants the reset at once: a new deposit is made and the attempts start over.
            startVerification(b, settings(p, profile));
            return Xml.root("Reset").add("Status", true).toString();
        });

        p.on("SubmitBankAccount", r -> {
            Row profile = r.requireProfile();
            Row b = p.find("bankAccount", "rentCafeAccountId", r.get("AccountId"));
            if (b == null || !b.s("profileId").equals(profile.s("id")) || !r.has("AccountId"))
                throw new Portal.Fail("The bank account was not found.", 500);
            if (b.i("status") != 10)
                throw new Portal.Fail("This bank account was already submitted.", 500);
            b.set("status", 1);
            return Xml.root("Submit").add("Status", true).toString();
        });

        p.on("SaveDefaultBankAccount", r -> {
            Row profile = r.requireProfile();
            Row b = bank(p, profile, r.get("AccountId"));
            if (b.i("status") != 0)
                throw new Portal.Fail("Only a verified account can be the default.", 500);
            makeDefault(p, profile, b);
            return Xml.root("Default").add("Status", true).toString();
        });

        p.on("DeleteBankAccount", r -> {
            Row profile = r.requireProfile();
            Row b = bank(p, profile, r.get("AccountId"));
            if (hasAllocations(p, profile, b.s("id")))
                throw new Portal.Fail("This account has a payment in progress and cannot be deleted yet.", 500);
            p.table("bankAccount").removeIf(x -> x == b);
            for (Row t : p.where("textToPay", "profileId", profile.s("id")))
                if (t.s("accountId").equals(b.s("id")))
                    p.table("textToPay").removeIf(x -> x == t);
            return Xml.root("Delete").add("Status", true).toString();
        });

        p.on("DeleteCreditCard", r -> {
            Row profile = r.requireProfile();
            Row c = card(p, profile, r.get("CardId"));
            if (!r.get("CardType").equalsIgnoreCase(c.s("paymentType").equalsIgnoreCase("Debit") ? "db" : "cc"))
                throw new Portal.Fail("The card was not found.", 500);
            if (hasAllocations(p, profile, c.s("id")))
                throw new Portal.Fail("This card has a payment in progress and cannot be deleted yet.", 500);
            p.table("card").removeIf(x -> x == c);
            Row refund = p.find("refundSetting", "profileId", profile.s("id"));
            if (refund != null && refund.s("accountId").equals(c.s("id")))
                refund.set("accountId", 0);
            return Xml.root("Delete").add("Status", true).toString();
        });

        // ---- the processor's card / bank entry page ----
        p.on("GetPaymentProcessorPage", r -> {
            Row profile = r.requireProfile();
            boolean ach = r.b("IsForACH");
            boolean debit = r.b("IsForDebitCard");
            Row editing = r.has("CardIdToEdit") ? card(p, profile, r.get("CardIdToEdit")) : null;
            Row entry = p.insert("processorEntry", new Row().set("profileId", profile.s("id"))
                    .set("token", UUID.randomUUID().toString().replace("-", "")).set("kind", ach ? "ACH" : debit ? "Debit" : "Credit")
                    .set("cardId", editing == null ? "" : editing.s("id")).set("achDataId", r.get("AchDataId")).set("status", "open"));
            String action = p.base() + PROCESSOR_POSTBACK;
            StringBuilder page = new StringBuilder("<html><body><h1>")
                    .append(ach ? "Add a bank account" : editing != null ? "Edit your card" : debit ? "Add a debit card" : "Add a credit card")
                    .append("</h1><form id=\"processor\" method=\"post\" action=\"").append(action).append("\">")
                    .append("<input type=\"hidden\" name=\"token\" value=\"").append(entry.s("token")).append("\"/>")
                    .append("<input type=\"text\" name=\"name\" value=\"").append(editing == null ? "" : html(editing.s("name"))).append("\"/>");
            if (ach)
                page.append("<input type=\"text\" name=\"routing\"/><input type=\"text\" name=\"account\"/>")
                        .append("<select name=\"type\"><option value=\"0\">Checking</option><option value=\"1\">Savings</option></select>");
            else
                page.append("<input type=\"text\" name=\"number\"/><input type=\"text\" name=\"expMonth\"/>")
                        .append("<input type=\"text\" name=\"expYear\"/><input type=\"text\" name=\"cvv\"/><input type=\"text\" name=\"zip\"/>");
            page.append("<input type=\"submit\" value=\"Save\"/></form>")
                    .append("<a id=\"cancel\" href=\"").append(action).append("?cancel=1&amp;token=").append(entry.s("token"))
                    .append("\">Cancel</a></body></html>");
            return Xml.root("PaymentProcessor").add("Page", page.toString()).toString();
        });

        p.page(PROCESSOR_POSTBACK, r -> {
            Row entry = p.find("processorEntry", "token", r.get("token"));
            if (entry == null || !entry.s("status").equals("open"))
                return postback("<Response><Status>Error</Status><Message>The session has expired.</Message></Response>");
            if (r.has("cancel")) {
                entry.set("status", "cancelled");
                return postback("Operation cancelled by user");
            }
            String error = null;
            if (entry.s("kind").equals("ACH")) {
                if (r.get("name").trim().isEmpty() || digits(r.get("account")).length() < 4 || !validRouting(digits(r.get("routing"))))
                    error = "Check the bank account details.";
                entry.set("name", r.get("name").trim()).set("routing", digits(r.get("routing")))
                        .set("account", digits(r.get("account"))).set("savings", r.get("type").equals("1"));
            } else {
                String number = digits(r.get("number"));
                int month = r.i("expMonth"), year = r.i("expYear");
                if (r.get("name").trim().isEmpty() || !luhn(number) || month < 1 || month > 12 || year < 2000
                        || digits(r.get("cvv")).length() < 3)
                    error = "Check the card details.";
                entry.set("name", r.get("name").trim()).set("number", number).set("expMonth", month)
                        .set("expYear", year).set("zip", r.get("zip"));
            }
            if (error != null)
                return postback("<Response><Status>Declined</Status><Message>" + error + "</Message></Response>");
            entry.set("status", "approved");
            return postback("<Response><Status>Approved</Status><Token>" + entry.s("token") + "</Token></Response>");
        });

        Portal.Handler processorAnswer = r -> {
            Row profile = r.requireProfile();
            String answer = dec(r.get("responseMessage"));
            int a = answer.indexOf("<Token>"), e = answer.indexOf("</Token>");
            Row entry = a < 0 || e < a ? null : p.find("processorEntry", "token", answer.substring(a + 7, e));
            if (entry == null || !entry.s("profileId").equals(profile.s("id")) || !answer.contains("<Status>Approved</Status>")) {
                int m = answer.indexOf("<Message>"), n = answer.indexOf("</Message>");
                throw new Portal.Fail(m >= 0 && n > m ? answer.substring(m + 9, n) : "The account could not be saved.", 500);
            }
            if (!entry.s("status").equals("approved"))
                throw new Portal.Fail("This account was already saved.", 500);
            entry.set("status", "saved");
            if (entry.s("kind").equals("ACH")) {
                Row b = entry.s("achDataId").isEmpty() ? null : p.find("bankAccount", "id", entry.s("achDataId"));
                if (b == null)
                    b = p.insert("bankAccount", new Row().set("profileId", profile.s("id")).set("created", today()));
                b.set("name", entry.s("name")).set("routing", entry.s("routing")).set("accountNumber", entry.s("account"))
                        .set("savings", entry.s("savings")).set("status", 0).set("verified", today());
                if (p.where("bankAccount", "profileId", profile.s("id")).size() == 1)
                    makeDefault(p, profile, b);
                if (r.l("autopaySetupId") > 0)
                    b.set("autopaySetupId", r.get("autopaySetupId"));
            } else {
                Row c = entry.s("cardId").isEmpty() ? null : p.find("card", "id", entry.s("cardId"));
                if (c == null)
                    c = p.insert("card", new Row().set("profileId", profile.s("id")).set("paymentType", entry.s("kind")));
                c.set("number", entry.s("number")).set("association", association(entry.s("number")))
                        .set("name", entry.s("name")).set("expMonth", entry.s("expMonth")).set("expYear", entry.s("expYear"))
                        .set("zip", entry.s("zip"));
            }
            return Xml.root("Result").add("Status", true).toString();
        };
        p.on("PostPaymentProcessorResponse", processorAnswer);
        p.on("PostPaymentProcessorResponseACH", processorAnswer);

        // ---- refunds ----
        p.on("GetRefundSettings", r -> {
            Row profile = r.requireProfile();
            Row st = settings(p, profile);
            Row rs = p.find("refundSetting", "profileId", profile.s("id"));
            return Xml.root("RefundSettings").add("IsPushToDebitEnabled", flag(st, "IsPushToDebitEnabled", false))
                    .add("ServiceFeeAmt", money(st.d("refundFee")))
                    .add("SelectRefundAccountId", rs == null ? "0" : rs.s("accountId")).toString();
        });

        p.on("SaveRefundSettings", r -> {
            Row profile = r.requireProfile();
            if (!flag(settings(p, profile), "IsPushToDebitEnabled", false))
                throw new Portal.Fail("Refunds to a debit card are not available.", 500);
            String id = r.get("AccountId");
            if (r.l("AccountId") != 0) {
                Row c = card(p, profile, id);
                if (!c.s("paymentType").equalsIgnoreCase("Debit"))
                    throw new Portal.Fail("Refunds can only go to a debit card.", 500);
            }
            Row rs = p.find("refundSetting", "profileId", profile.s("id"));
            if (rs == null)
                rs = p.insert("refundSetting", new Row().set("profileId", profile.s("id")));
            rs.set("accountId", r.l("AccountId"));
            return Xml.root("RefundSettings").add("Status", true).toString();
        });

        p.on("GetBankAccountForRefund", r -> {
            Row profile = r.requireProfile();
            Row b = p.find("refundBank", "profileId", profile.s("id"));
            Xml x = Xml.root("Result");
            if (b != null)
                x.open("BankAccountForRefund").add("Id", b.s("id")).add("ResidentId", profile.s("residentId"))
                        .add("Country", b.s("country")).add("AccHolderName", b.s("name")).add("AccNumber", b.s("iban"))
                        .add("AccountNumber", b.s("accountNumber")).add("SwiftCode", b.s("swift"))
                        .add("Addr1", b.s("addr1")).add("Addr2", b.s("addr2")).add("Addr3", b.s("addr3")).add("Addr4", b.s("addr4"))
                        .add("ZipCode", b.s("zip")).add("City", b.s("city")).add("SortCode", b.s("sortCode"))
                        .add("State", b.s("state")).close();
            return x.toString();
        });

        p.on("AddBankAccountForRefund", r -> {
            Row profile = r.requireProfile();
            if (!flag(settings(p, profile), "AllowAddBankAccountForRefund", false))
                throw new Portal.Fail("A refund bank account cannot be added.", 500);
            String country = r.get("countryCode").toUpperCase(Locale.US);
            if (!"CH EU IN UK US".contains(country) || country.length() != 2)
                throw new Portal.Fail("Choose the country of the bank.", 500);
            if (r.get("AccountHolderName").trim().isEmpty())
                throw new Portal.Fail("The name on the account is required.", 500);
            // the account number comes in the IBAN field where the form has no separate one
            String number = r.has("AccountNumber") ? r.get("AccountNumber").trim() : r.get("IBAN").trim();
            if (country.equals("EU") ? r.get("IBAN").trim().length() < 15 : number.isEmpty())
                throw new Portal.Fail(country.equals("EU") ? "The IBAN is not valid." : "The account number is required.", 500);
            Row b = p.find("refundBank", "profileId", profile.s("id"));
            if (b == null)
                b = p.insert("refundBank", new Row().set("profileId", profile.s("id")));
            b.set("country", country).set("name", r.get("AccountHolderName").trim())
                    .set("accountNumber", number).set("iban", r.get("IBAN"))
                    .set("swift", r.has("SWIFTorBIC") ? r.get("SWIFTorBIC") : r.get("RoutingNo"))
                    .set("addr1", r.get("AddressLine1")).set("addr2", r.get("AddressLine2")).set("addr3", r.get("AddressLine3"))
                    .set("addr4", r.get("AddressLine4")).set("city", r.get("City")).set("state", r.get("State"))
                    .set("zip", r.has("ZipCode") ? r.get("ZipCode") : r.get("PostalCode")).set("sortCode", r.get("SortCode"));
            return Xml.root("Result").add("Status", true).toString();
        });

        p.on("DeleteBankAccountForRefund", r -> {
            Row profile = r.requireProfile();
            Row b = p.find("refundBank", "id", r.get("AccountId"));
            if (b == null || !b.s("profileId").equals(profile.s("id")))
                throw new Portal.Fail("The refund bank account was not found.", 500);
            p.table("refundBank").removeIf(x -> x == b);
            return Xml.root("Result").add("Status", true).toString();
        });

        // ---- text-to-pay and pay-by-cash ----
        p.on("GetTextToPaySettings", r -> {
            Row profile = r.requireProfile();
            Row t = p.find("textToPay", "profileId", profile.s("id"));
            return Xml.root("TextToPay").add("DefaultPaymentAccountId", t == null ? "0" : t.s("accountId"))
                    .add("DefaultPaymentAccountType", t == null ? "" : t.s("accountType"))
                    .add("PIN", t == null ? "" : t.s("pin")).toString();
        });

        p.on("SaveTextToPaySettings", r -> {
            Row profile = r.requireProfile();
            String pin = r.get("pin").trim();
            if (pin.length() < 4 || !pin.matches("[A-Za-z0-9]+"))
                throw new Portal.Fail("The PIN must have at least 4 letters or digits.", 500);
            String[] parts = r.get("AccountDesc").split("#");
            if (parts.length < 3)
                throw new Portal.Fail("Choose the account to pay from.", 500);
            String type = parts[parts.length - 1].equalsIgnoreCase("ACH") ? "ACH" : parts[2].endsWith(" DB") ? "DB" : "CC";
            if (type.equals("ACH"))
                bank(p, profile, parts[0]);
            else
                card(p, profile, parts[0]);
            Row t = p.find("textToPay", "profileId", profile.s("id"));
            boolean first = t == null;
            if (first)
                t = p.insert("textToPay", new Row().set("profileId", profile.s("id")));
            t.set("accountId", parts[0]).set("accountType", type).set("pin", pin);
            Row user = p.find("user", "id", profile.s("userId"));
            if (user != null && first)
                p.send(user.s("phone"), "Text-to-pay", "Text-to-pay is on. Reply PAY with your PIN to pay your balance.");
            return Xml.root("TextToPay").add("Status", true).toString();
        });

        p.on("GenerateWIPSAccountNumber", r -> {
            Row profile = r.requireProfile();
            Row w = p.find("wips", "profileId", profile.s("id"));
            if (w == null) {
                StringBuilder n = new StringBuilder();
                for (int i = 0; i < 16; i++)
                    n.append(RANDOM.nextInt(10));
                w = p.insert("wips", new Row().set("profileId", profile.s("id")).set("number", n.toString()));
                Row user = p.find("user", "id", profile.s("userId"));
                if (user != null)
                    p.send(user.s("username"), "Your pay-by-cash number", "Pay in cash at a store with the number " + n + ".");
            }
            return Xml.root("Result").add("Status", true).toString();
        });

        p.page("/pay/wips", r -> "<html><body><h1>Pay with cash</h1><p>Show the number " + html(r.get("number"))
                + " at the store counter.</p></body></html>");

        // ---- bank link (Finicity) ----
        p.on("GetFinicityUrl", r -> {
            Row profile = r.requireProfile();
            if (!flag(settings(p, profile), "IsUsingFinicity", false) && !flag(settings(p, profile), "IsUsingDualVerification", false))
                throw new Portal.Fail("Linking a bank is not available.", 500);
            Row link = p.insert("bankLink", new Row().set("profileId", profile.s("id"))
                    .set("token", UUID.randomUUID().toString().replace("-", "")).set("status", "open"));
            return Xml.root("Finicity").add("FinicityUrl", p.base() + "/pay/banklink?session=" + link.s("token")).toString();
        });

        // The bank-link page: the resident signs in to the bank and picks the account to link.
        p.page("/pay/banklink", r -> {
            Row link = p.find("bankLink", "token", r.get("session"));
            if (link == null || !link.s("status").equals("open"))
                return "<html><body>This link has expired.</body></html>";
            if (r.method.equals("POST")) {
                String number = digits(r.get("account"));
                if (r.get("name").trim().isEmpty() || number.length() < 4 || !validRouting(digits(r.get("routing"))))
                    return "<html><body><p id=\"error\">Check the account details.</p></body></html>";
                link.set("status", "linked");
                Row b = p.insert("bankAccount", new Row().set("profileId", link.s("profileId")).set("created", today())
                        .set("verified", today()).set("name", r.get("name").trim()).set("routing", digits(r.get("routing")))
                        .set("accountNumber", number).set("savings", r.get("type").equals("1"))
                        .set("bankName", r.get("bank")).set("status", 0));
                Row profile = p.find("profile", "id", link.s("profileId"));
                if (p.where("bankAccount", "profileId", profile.s("id")).size() == 1)
                    makeDefault(p, profile, b);
                return "<html><body><p id=\"done\">Your account ending " + last4(number)
                        + " is linked. You can return to the app.</p></body></html>";
            }
            return "<html><body><h1>Link your bank</h1><form method=\"post\" action=\"/pay/banklink?session="
                    + link.s("token") + "\"><input type=\"text\" name=\"bank\"/><input type=\"text\" name=\"name\"/>"
                    + "<input type=\"text\" name=\"routing\"/><input type=\"text\" name=\"account\"/>"
                    + "<select name=\"type\"><option value=\"0\">Checking</option><option value=\"1\">Savings</option></select>"
                    + "<input type=\"submit\" value=\"Link\"/></form></body></html>";
        });
    }

    static void makeDefault(Portal p, Row profile, Row b) {
        for (Row other : p.where("bankAccount", "profileId", profile.s("id")))
            other.set("isDefault", other == b);
    }

    static Xml verifyResult(String msg) {
        return Xml.root("Verify").add("Error", enc(msg)).add("ErrorCode", 500);
    }

    static String verifyError(String msg, int left, boolean canReset) {
        return verifyResult(msg).add("AttemptsRemaining", left).add("CanRequestReset", canReset).toString();
    }

    /** An ABA routing number: nine digits with a valid check digit. */
    static boolean validRouting(String n) {
        if (!n.matches("[0-9]{9}"))
            return false;
        int[] w = {3, 7, 1};
        int sum = 0;
        for (int i = 0; i < 9; i++)
            sum += (n.charAt(i) - '0') * w[i % 3];
        return sum % 10 == 0;
    }

    /** A card number passing the Luhn check. */
    static boolean luhn(String n) {
        if (n.length() < 13 || n.length() > 19)
            return false;
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9)
                    d -= 9;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }
}
