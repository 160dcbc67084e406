/*
 * Stand-in portal (not the real web service): the requests of the app's Autopay part.
 *
 * The old or new autopay screens follow the profile's sign-in flags UsePaymentManager / UsePWIO
 * (account part). State (seeded in data.txt, section "autopay"):
 *   autopaysetting  one row a profile: allowedDays (1^5^15), lateFeeDay, showPWIO, pwioByPercentage,
 *                   pwioAllowPrimarySetup, pwioMaxAmountEnabled, showFixedAndVariable,
 *                   partialPaymentEnabled, maxAmountEnabled, showLeaseDates, cardFee
 *   leasecharge     recurring lease charges: profileId, description, chargeCode, amount,
 *                   fromDate, toDate (M/d/yyyy, toDate empty = open)
 *   variablecharge  charges whose amount varies (utilities): id (= ChargeId), profileId, description
 *   roommate        other residents on the lease: profileId, roommateId, name, email
 *   epay            old-style autopays on a lease charge: chargeId, name, type, paid, byRoommate
 * Setups made through the app:
 *   autopay         id, profileId, kind (PWIO|FIXED|VARIABLE), chargeId (variable), account
 *                   (unmasked, as the app sends it), accountDisplay, accountMasked, startDate,
 *                   endDate, payOnDay, amount, percentage, maxAmount
 *   autopayshare    a roommate's share of a PWIO setup: autopayId, roommateId, percentage
 */
package portal;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class PortalAutopay {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US);

    private PortalAutopay() {
    }

    static void register(Portal p) {
        p.on("GetNewStyleAutoPayInfo", PortalAutopay::info);
        p.on("GetNewStyleAutoPayFixedLeaseCharges", PortalAutopay::fixedLeaseCharges);
        p.on("GetNewStyleAutoPayFixedInfo", r -> fixed(r, false));
        p.on("SaveNewStyleAutoPayFixed", r -> fixed(r, true));
        p.on("DeleteNewStyleAutoPayFixed", r -> delete(r, "FIXED"));
        p.on("GetNewStyleAutoPayFixedMonthlyCharges", PortalAutopay::fixedMonthlyCharges);
        p.on("GetNewStyleAutoPayVariableInfo", r -> variable(r, false));
        p.on("SaveNewStyleAutoPayVariable", r -> variable(r, true));
        p.on("DeleteNewStyleAutoPayVariable", r -> delete(r, "VARIABLE"));
        p.on("GetNewStyleAutoPayPWIOInfo", r -> pwio(r, false));
        p.on("SaveNewStyleAutoPayPWIO", r -> pwio(r, true));
        p.on("DeleteNewStyleAutoPayPWIO", r -> delete(r, "PWIO"));
        p.on("GetNewStyleAutoPayPWIOMonthlyCharges", PortalAutopay::pwioMonthlyCharges);
        p.on("GetMonthlyCharges", PortalAutopay::monthlyCharges);
    }

    // ---- for other parts ------------------------------------------------------------------------

    /** What the profile's autopays pay in a month: for the MonthlyAutoPays of GetAccountInfo. */
    static double monthlyAutoPays(Portal p, String profileId) {
        double total = 0;
        LocalDate today = LocalDate.now();
        double lease = leaseTotal(p, profileId, today);
        for (Row a : p.where("autopay", "profileId", profileId)) {
            switch (a.s("kind")) {
                case "FIXED":
                    total += a.d("amount");
                    break;
                case "PWIO":
                    double share = a.d("percentage") > 0 ? lease * a.d("percentage") / 100 : lease;
                    total += a.d("maxAmount") > 0 ? Math.min(share, a.d("maxAmount")) : share;
                    break;
                default:
                    break;
            }
        }
        for (Row c : p.where("leasecharge", "profileId", profileId))
            for (Row e : p.where("epay", "chargeId", c.s("id")))
                if (!e.b("byRoommate"))
                    total += e.d("paid");
        return round(total);
    }

    // ---- GetNewStyleAutoPayInfo -----------------------------------------------------------------

    private static String info(Req r) {
        Portal p = r.portal;
        Row profile = r.requireProfile();
        String pid = profile.s("id");
        Row s = setting(p, pid);
        LocalDate today = LocalDate.now();

        Row pwio = first(p, pid, "PWIO");
        List<Row> fixed = kind(p, pid, "FIXED");
        List<Row> leaseCharges = p.where("leasecharge", "profileId", pid);
        List<Row> variableCharges = p.where("variablecharge", "profileId", pid);
        boolean fixedAndVariable = s.b("showFixedAndVariable");
        boolean showPwio = s.b("showPWIO");
        boolean roommateHasPwio = false;
        for (Row rm : p.where("roommate", "profileId", pid))
            if (first(p, rm.s("roommateProfileId"), "PWIO") != null)
                roommateHasPwio = true;

        Xml x = Xml.root("AutoPayInfo");
        x.add("AllowedPaymentDays", s.s("allowedDays").isEmpty() ? "1" : s.s("allowedDays"));
        x.add("LateFeeDay", s.s("lateFeeDay"));
        x.add("isPartialPaymentEnabled", s.b("partialPaymentEnabled"));
        x.add("isMaxAmountEnabled", s.b("maxAmountEnabled"));
        x.add("ShowLeaseDates", s.b("showLeaseDates"));
        x.add("IsFortNighlyPaymentEnabled", false);
        x.add("disableEditAutopayEndDate", false);
        x.add("disableEditAutopayPayOnDay", false);
        x.add("MoveInDayOfMonth", dayOf(profile.s("leaseFrom")));
        x.add("leaseToDate", isoToApp(profile.s("leaseTo")));

        // pay what I owe
        x.add("isPWIOMaxAmountEnabled", s.b("pwioMaxAmountEnabled"));
        x.add("ShowPWIOPayment", showPwio);
        x.add("ShowPWIOAdd", showPwio && pwio == null && !roommateHasPwio);
        x.add("ShowPWIODelete", pwio != null);
        x.add("HasPWIOPayment", pwio != null);
        x.add("RoommateHasPWIOPayment", roommateHasPwio);
        x.add("PWIOAverageMonthlyCharge", money(leaseTotal(p, pid, today)));
        x.add("PWIOByPercentageEnabled", s.b("pwioByPercentage"));
        x.add("PWIOAllowPrimaryResSetup", s.b("pwioAllowPrimarySetup"));
        if (pwio != null) {
            x.add("PWIOSelectedAccountMasked", pwio.s("accountMasked"));
            x.add("PWIOSelectedAccountUnmasked", pwio.s("account"));
            x.add("PWIOSelectedAccountUnmaskedForDisplay", pwio.s("accountDisplay"));
            x.add("PWIOStartDate", pwio.s("startDate"));
            x.add("PWIOEndDate", pwio.s("endDate"));
            x.add("PWIOPayOnDay", pwio.s("payOnDay"));
            x.add("PWIOPercentage", pwio.s("percentage"));
            x.add("PWIOMaxAmount", pwio.s("maxAmount"));
        }
        x.open("Roommates");
        for (Row rm : p.where("roommate", "profileId", pid)) {
            Row share = pwio == null ? null : shareOf(p, pwio.s("id"), rm.s("roommateId"));
            x.open("Roommate")
                    .add("RoommateName", enc(rm.s("name")))
                    .add("RoommateEmail", rm.s("email"))
                    .add("RoommateId", rm.s("roommateId"))
                    .add("RoommatePercentage", share == null ? "0" : share.s("percentage"))
                    .close();
        }
        x.close();

        // fixed and variable charges
        x.add("ShowFixedAndVariableCharges", fixedAndVariable);
        x.add("ShowFixedAndVariableAdd", fixedAndVariable);
        x.add("HasLeaseChargesForFixedPayment", !leaseCharges.isEmpty());
        x.add("HasExistingFixedPayments", !fixed.isEmpty());
        x.add("ShowFixedAdd", fixedAndVariable && !leaseCharges.isEmpty());
        x.add("FixedChargesAmount", money(leaseTotal(p, pid, today)));
        x.add("FixedChargesAmountFuture", money(leaseTotal(p, pid, today.plusMonths(1).withDayOfMonth(1))));
        x.open("FixedCharges");
        for (Row a : fixed) {
            x.open("FixedCharge")
                    .add("FixedChargeId", a.s("id"))
                    .add("FixedChargeSelectedAccountMasked", a.s("accountMasked"))
                    .add("FixedChargeSelectedAccountUnmasked", a.s("account"))
                    .add("FixedChargeSelectedAccountUnmaskedForDisplay", a.s("accountDisplay"))
                    .add("FixedChargeStartDate", a.s("startDate"))
                    .add("FixedChargeEndDate", a.s("endDate"))
                    .add("FixedChargePayOnDay", a.s("payOnDay"))
                    .add("FixedChargeAmount", a.s("amount"))
                    .add("FixedChargeCanBeEdited", true)
                    .close();
        }
        x.close();
        x.add("HasVariableCharges", !variableCharges.isEmpty());
        x.add("CanEditVariableCharges", true);
        x.add("ShowVariableAdd", fixedAndVariable && !variableCharges.isEmpty());
        x.open("VariableCharges");
        for (Row c : variableCharges) {
            Row a = variableSetup(p, pid, c.s("id"));
            x.open("VariableCharge")
                    .add("VariableChargeChargeId", c.s("id"))
                    .add("VariableChargePaymentId", a == null ? "0" : a.s("id"))
                    .add("VariableChargeDescription", c.s("description"))
                    .add("VariableChargeCanBeEdited", true);
            if (a != null) {
                x.add("VariableChargeSelectedAccountMasked", a.s("accountMasked"))
                        .add("VariableChargeSelectedAccountUnmasked", a.s("account"))
                        .add("VariableChargeSelectedAccountUnmaskedForDisplay", a.s("accountDisplay"))
                        .add("VariableChargeStartDate", a.s("startDate"))
                        .add("VariableChargeEndDate", a.s("endDate"))
                        .add("VariableChargePayOnDay", a.s("payOnDay"))
                        .add("VariableChargePercent", a.s("percentage"))
                        .add("VariableChargeMaxAmount", a.s("maxAmount"));
            }
            x.close();
        }
        x.close();
        return x.toString();
    }

    // ---- fixed --------------------------------------------------------------------------------

    private static String fixedLeaseCharges(Req r) {
        Row profile = r.requireProfile();
        LocalDate start = parse(r.get("StartDate"));
        if (start == null)
            throw new Portal.Fail("Please choose a start date.", 500);
        return Xml.root("LeaseChargesInfo")
                .add("LeaseCharges", money(leaseTotal(r.portal, profile.s("id"), start)))
                .toString();
    }

    private static String fixed(Req r, boolean save) {
        Portal p = r.portal;
        Row profile = r.requireProfile();
        String pid = profile.s("id");
        Row s = setting(p, pid);
        long paymentId = r.l("PaymentId");
        Row existing = paymentId > 0 ? owned(p, pid, paymentId, "FIXED") : null;
        if (paymentId > 0 && existing == null)
            throw new Portal.Fail("The autopay could not be found.", 500);

        List<String> errors = new ArrayList<>();
        LocalDate start = checkDates(r, "StartDate", "EndDate", errors);
        checkAccount(r, "PaymentAccount", errors);
        checkPayOnDay(s, r.i("PayOnDay"), errors);
        double amount = r.d("PaymentAmount");
        if (amount <= 0)
            errors.add("Please enter a payment amount greater than zero.");
        else if (!s.b("partialPaymentEnabled") && start != null
                && Math.abs(amount - leaseTotal(p, pid, start)) > 0.005)
            errors.add("The payment amount must be the total of the lease charges.");
        fail(errors);

        LocalDate first = firstPayment(start, r.i("PayOnDay"));
        double fee = fee(s, r.get("PaymentAccount"));
        if (!save) {
            Xml x = Xml.root("FixedAutoPayInfo");
            x.add("CustomNarrative", "");
            x.add("PaymentAccount", display(r.get("PaymentAccount")));
            x.add("StartDate", r.get("StartDate"));
            x.add("EndDate", r.get("EndDate"));
            x.add("PayOnDay", r.i("PayOnDay"));
            x.add("PaymentAmount", money(amount));
            x.add("TotalPaymentAmount", money(amount + fee));
            x.add("ConvenienceFeeAmount", money(fee));
            x.add("ConvenienceFeeDescription", fee > 0 ? "Convenience fee" : "");
            x.add("Warning", enc("Your First Payment will be on " + first.format(DATE)));
            return x.toString();
        }
        Row a = existing != null ? existing : new Row().set("profileId", pid).set("kind", "FIXED");
        store(a, r, "PaymentAccount", "StartDate", "EndDate", "PayOnDay");
        a.set("amount", money(amount));
        if (existing == null)
            p.insert("autopay", a);
        return saved(r, a, first, "SaveNewStyleAutoPayFixedResult");
    }

    private static String fixedMonthlyCharges(Req r) {
        Row profile = r.requireProfile();
        LocalDate month = LocalDate.now().plusMonths(1).withDayOfMonth(1);
        Xml x = Xml.root("NewStyleAutoPayFixedMonthlyCharges");
        x.add("Title", "Charges of " + month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)));
        for (Row c : r.portal.where("leasecharge", "profileId", profile.s("id")))
            if (inForce(c, month))
                x.open("NewStyleAutoPayFixedMonthlyCharge")
                        .add("Notes", c.s("description"))
                        .add("Amount", money(c.d("amount")))
                        .close();
        return x.toString();
    }

    // ---- variable -----------------------------------------------------------------------------

    private static String variable(Req r, boolean save) {
        Portal p = r.portal;
        Row profile = r.requireProfile();
        String pid = profile.s("id");
        Row s = setting(p, pid);
        int count = r.i("ChargeCount");
        if (count <= 0)
            throw new Portal.Fail("Please choose a charge.", 500);

        List<String> errors = new ArrayList<>();
        List<Row> charges = new ArrayList<>();
        LocalDate firstPayment = null;
        for (int i = 0; i < count; i++) {
            Row charge = p.find("variablecharge", "id", r.get("ChargeId" + i));
            if (charge == null || !charge.s("profileId").equals(pid)) {
                errors.add("The charge could not be found.");
                continue;
            }
            charges.add(charge);
            String name = charge.s("description");
            LocalDate start = checkDates(r, "StartDate" + i, "EndDate" + i, errors);
            checkAccount(r, "PaymentAccount" + i, errors);
            int percentage = r.i("Percentage" + i);
            if (percentage < 1 || percentage > 100)
                errors.add(name + ": Please choose a payment percent between 1 and 100 - ");
            int payOnDay = r.i("PayOnDay" + i);
            if (payOnDay < 1 || payOnDay > 31)
                errors.add("Please enter pay on in the range 1-31");
            else
                checkPayOnDay(s, payOnDay, errors);
            if (r.d("MaxAmount" + i) > 0 && !s.b("maxAmountEnabled"))
                errors.add("A maximum amount is not allowed.");
            if (start != null && payOnDay >= 1 && payOnDay <= 31) {
                LocalDate first = firstPayment(start, payOnDay);
                LocalDate end = parse(r.get("EndDate" + i));
                if (end != null && first.isAfter(end))
                    errors.add("Pay on day must be between start date and end date");
                if (firstPayment == null || first.isBefore(firstPayment))
                    firstPayment = first;
            }
        }
        fail(errors);

        if (!save) {
            Xml x = Xml.root("VariableAutoPayInfo");
            x.add("CustomNarrative", "");
            x.add("Warning", enc("Your First Payment will be on " + firstPayment.format(DATE)));
            return x.toString();
        }
        Row last = null;
        for (int i = 0; i < count; i++) {
            Row charge = charges.get(i);
            Row a = variableSetup(p, pid, charge.s("id"));
            boolean isNew = a == null;
            if (isNew)
                a = new Row().set("profileId", pid).set("kind", "VARIABLE").set("chargeId", charge.s("id"));
            store(a, r, "PaymentAccount" + i, "StartDate" + i, "EndDate" + i, "PayOnDay" + i);
            a.set("percentage", r.i("Percentage" + i));
            a.set("maxAmount", money(r.d("MaxAmount" + i)));
            if (isNew)
                p.insert("autopay", a);
            last = a;
        }
        return saved(r, last, firstPayment, "SaveNewStyleAutoPayVariableResult");
    }

    // ---- pay what I owe -------------------------------------------------------------------------

    private static String pwio(Req r, boolean save) {
        Portal p = r.portal;
        Row profile = r.requireProfile();
        String pid = profile.s("id");
        Row s = setting(p, pid);
        if (!s.b("showPWIO"))
            throw new Portal.Fail("Pay what I owe is not offered for this lease.", 500);

        List<String> errors = new ArrayList<>();
        LocalDate start = checkDates(r, "StartDate", "EndDate", errors);
        checkAccount(r, "PaymentAccount", errors);
        checkPayOnDay(s, r.i("PayOnDay"), errors);
        double percentage = r.d("Percentage");
        double max = r.d("MaxAmount");
        double roommates = 0;
        int count = r.i("RoommateCount");
        for (int i = 0; i < count; i++) {
            if (p.find("roommate", "roommateId", r.get("RoommateId_" + i)) == null)
                errors.add("The roommate could not be found.");
            roommates += r.d("RoommatePercentage_" + i);
        }
        if (s.b("pwioByPercentage")) {
            if (percentage <= 0)
                errors.add("The payment percentage is required.");
            else if (count > 0 && Math.abs(percentage + roommates - 100) > 0.005)
                errors.add("The shares of all residents must add up to 100%.");
        }
        double lease = leaseTotal(p, pid, start == null ? LocalDate.now() : start);
        double share = s.b("pwioByPercentage") && percentage > 0 ? lease * percentage / 100 : lease;
        if (max > 0 && !s.b("pwioMaxAmountEnabled"))
            errors.add("A maximum amount is not allowed.");
        fail(errors);

        LocalDate first = firstPayment(start, r.i("PayOnDay"));
        double fee = fee(s, r.get("PaymentAccount"));
        if (!save) {
            Xml x = Xml.root("PWIOAutoPayInfo");
            x.add("CustomNarrative", "");
            x.add("FirstPaymentDate", first.format(DATE));
            x.add("ConvenienceFeeAmount", money(fee));
            x.add("ConvenienceFeeDescription", fee > 0 ? "Convenience fee" : "");
            if (max <= 0 && s.b("pwioMaxAmountEnabled"))
                x.add("Warning", enc("You have not set a maximum payment amount. You will pay "
                        + money(s.b("pwioByPercentage") ? percentage : 100) + "% of the charges each month."));
            else if (max > 0 && max < share)
                x.add("Warning", enc("Your maximum payment amount is less than your share of "
                        + money(share) + "; the rest stays due."));
            return x.toString();
        }
        Row found = first(p, pid, "PWIO");
        boolean isNew = found == null;
        Row a = isNew ? new Row().set("profileId", pid).set("kind", "PWIO") : found;
        store(a, r, "PaymentAccount", "StartDate", "EndDate", "PayOnDay");
        a.set("percentage", money(percentage));
        a.set("maxAmount", money(max));
        if (isNew)
            p.insert("autopay", a);
        p.table("autopayshare").removeIf(sh -> sh.s("autopayId").equals(a.s("id")));
        for (int i = 0; i < count; i++)
            p.insert("autopayshare", new Row()
                    .set("autopayId", a.s("id"))
                    .set("roommateId", r.get("RoommateId_" + i))
                    .set("percentage", money(r.d("RoommatePercentage_" + i))));
        return saved(r, a, first, "SaveNewStyleAutoPayPWIOResult");
    }

    private static String pwioMonthlyCharges(Req r) {
        Portal p = r.portal;
        Row profile = r.requireProfile();
        String pid = profile.s("id");
        Row pwio = first(p, pid, "PWIO");
        double part = pwio != null && pwio.d("percentage") > 0 ? pwio.d("percentage") / 100 : 1;
        Xml x = Xml.root("NewStyleAutoPayPWIOMonthlyCharges");
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        for (int m = 0; m < 3; m++, month = month.plusMonths(1))
            for (Row c : p.where("leasecharge", "profileId", pid))
                if (inForce(c, month))
                    x.open("NewStyleAutoPayPWIOMonthlyCharge")
                            .add("Date", month.format(DATE))
                            .add("Notes", c.s("description"))
                            .add("Amount", money(c.d("amount") * part))
                            .add("IsPosted", !month.isAfter(LocalDate.now()))
                            .close();
        return x.toString();
    }

    // ---- delete -------------------------------------------------------------------------------

    private static String delete(Req r, String kind) {
        Portal p = r.portal;
        Row profile = r.requireProfile();
        String pid = profile.s("id");
        if (kind.equals("PWIO")) {
            Row a = first(p, pid, "PWIO");
            if (a != null) {
                p.table("autopay").remove(a);
                p.table("autopayshare").removeIf(sh -> sh.s("autopayId").equals(a.s("id")));
            }
        } else {
            long id = r.l("PaymentId");
            // Cancelling every autopay also sends the variable charges that have none (PaymentId 0).
            if (id > 0) {
                Row a = owned(p, pid, id, kind);
                if (a == null)
                    throw new Portal.Fail("The autopay could not be found.", 500);
                p.table("autopay").remove(a);
            }
        }
        return Xml.root("DeleteAutoPayResult").add("Success", true).toString();
    }

    // ---- old style ------------------------------------------------------------------------------

    private static String monthlyCharges(Req r) {
        Portal p = r.portal;
        Row profile = r.requireProfile();
        Row user = r.requireUser();
        String name = user.s("firstName") + " " + user.s("lastName");
        Xml x = Xml.root("MonthlyCharges");
        for (Row c : p.where("leasecharge", "profileId", profile.s("id"))) {
            double byUser = 0, byRoommate = 0;
            List<Row> epays = p.where("epay", "chargeId", c.s("id"));
            for (Row e : epays) {
                if (e.b("byRoommate"))
                    byRoommate += e.d("paid");
                else
                    byUser += e.d("paid");
            }
            double amount = c.d("amount");
            double unpaid = Math.max(0, amount - byUser - byRoommate);
            x.open("Cam")
                    .add("Id", c.s("id"))
                    .add("ResName", name)
                    .add("Name", c.s("description"))
                    .add("ChgCode", c.s("chargeCode"))
                    .add("IsAch", c.s("payType").equalsIgnoreCase("cc") ? "0" : "1")
                    .add("IsCc", c.s("payType").equalsIgnoreCase("cc") ? "1" : "0")
                    .add("DtFr", c.s("fromDate"))
                    .add("DtTo", c.s("toDate"))
                    .add("Amount", money(amount))
                    .add("TaxRate", "0")
                    .add("Paid", money(byUser + byRoommate))
                    .add("Unpaid", money(unpaid))
                    .add("CanPay", money(unpaid))
                    .add("ePayRoom", money(byRoommate))
                    .add("ePayUser", money(byUser));
            for (Row e : epays)
                x.open("ePay").add("eName", e.s("name")).add("eType", e.s("type")).add("ePaid", money(e.d("paid"))).close();
            x.close();
        }
        return x.toString();
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static Row setting(Portal p, String profileId) {
        Row s = p.find("autopaysetting", "profileId", profileId);
        return s != null ? s : new Row();
    }

    private static List<Row> kind(Portal p, String profileId, String kind) {
        List<Row> out = new ArrayList<>();
        for (Row a : p.where("autopay", "profileId", profileId))
            if (a.s("kind").equals(kind))
                out.add(a);
        return out;
    }

    private static Row first(Portal p, String profileId, String kind) {
        List<Row> rows = kind(p, profileId, kind);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Row owned(Portal p, String profileId, long id, String kind) {
        Row a = p.find("autopay", "id", id);
        return a != null && a.s("profileId").equals(profileId) && a.s("kind").equals(kind) ? a : null;
    }

    private static Row variableSetup(Portal p, String profileId, String chargeId) {
        for (Row a : kind(p, profileId, "VARIABLE"))
            if (a.s("chargeId").equals(chargeId))
                return a;
        return null;
    }

    private static Row shareOf(Portal p, String autopayId, String roommateId) {
        for (Row sh : p.where("autopayshare", "autopayId", autopayId))
            if (sh.s("roommateId").equals(roommateId))
                return sh;
        return null;
    }

    /** Total of the lease charges in force on the day. */
    private static double leaseTotal(Portal p, String profileId, LocalDate day) {
        double total = 0;
        for (Row c : p.where("leasecharge", "profileId", profileId))
            if (inForce(c, day))
                total += c.d("amount");
        return round(total);
    }

    private static boolean inForce(Row charge, LocalDate day) {
        LocalDate from = parse(charge.s("fromDate"));
        LocalDate to = parse(charge.s("toDate"));
        return (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to));
    }

    /** The pay-on day in the start month, or in the next month when that falls before the start. */
    private static LocalDate firstPayment(LocalDate start, int payOnDay) {
        LocalDate d = start.withDayOfMonth(Math.min(payOnDay, start.lengthOfMonth()));
        if (d.isBefore(start)) {
            LocalDate next = start.plusMonths(1);
            d = next.withDayOfMonth(Math.min(payOnDay, next.lengthOfMonth()));
        }
        return d;
    }

    private static LocalDate checkDates(Req r, String startField, String endField, List<String> errors) {
        LocalDate start = parse(r.get(startField));
        LocalDate end = parse(r.get(endField));
        if (start == null) {
            errors.add("Please choose a start date.");
        } else if (start.isBefore(LocalDate.now())) {
            errors.add("The start date cannot be in the past.");
        } else if (end != null && end.isBefore(start)) {
            errors.add("The end date cannot be before the start date.");
        }
        return start;
    }

    private static void checkAccount(Req r, String field, List<String> errors) {
        if (!r.b("IsInternationalAddACHWorkflow") && r.get(field).split("#").length < 3)
            errors.add("Please choose a payment account.");
    }

    private static void checkPayOnDay(Row s, int day, List<String> errors) {
        for (String allowed : (s.s("allowedDays").isEmpty() ? "1" : s.s("allowedDays")).split("\\^"))
            if (allowed.trim().equals(String.valueOf(day)))
                return;
        errors.add("Please choose one of the allowed pay on days.");
    }

    private static void fail(List<String> errors) {
        if (!errors.isEmpty())
            throw new Portal.Fail(String.join("\n", errors), 500);
    }

    /** Card accounts pay the property's card fee; bank accounts pay none. */
    private static double fee(Row s, String account) {
        String[] parts = account.split("#");
        return parts.length > 1 && !parts[1].equalsIgnoreCase("ACH") ? s.d("cardFee") : 0;
    }

    /** The account as the app shows it: "Holder Chk 1234" for a bank, "Visa 4111" for a card. */
    private static String display(String account) {
        String[] parts = account.split("#");
        return parts.length > 2 ? parts[2] : "";
    }

    private static String masked(String account) {
        String shown = display(account);
        int space = shown.lastIndexOf(' ');
        String number = space < 0 ? shown : shown.substring(space + 1);
        String last = number.length() > 4 ? number.substring(number.length() - 4) : number;
        return (space < 0 ? "" : shown.substring(0, space) + " ") + "****" + last;
    }

    private static void store(Row a, Req r, String account, String start, String end, String payOnDay) {
        a.set("account", r.get(account));
        a.set("accountDisplay", display(r.get(account)));
        a.set("accountMasked", masked(r.get(account)));
        a.set("startDate", r.get(start));
        a.set("endDate", parse(r.get(end)) == null ? "" : r.get(end));
        a.set("payOnDay", r.i(payOnDay));
    }

    /** The answer of a save: the confirmation mail goes to the resident's outbox. */
    private static String saved(Req r, Row a, LocalDate first, String root) {
        Row user = r.requireUser();
        String email = user.s("username");
        r.portal.send(email, "Autopay confirmation",
                "Your autopay is set up from " + a.s("accountDisplay") + ". Your first payment will be on "
                        + first.format(DATE) + ".");
        String[] parts = a.s("account").split("#");
        Xml x = Xml.root(root);
        x.add("CustomNarrative", "");
        x.add("FirstPaymentDate", first.format(DATE));
        if (parts.length > 1 && parts[1].equalsIgnoreCase("CC"))
            x.add("CreditCardPaymentMessage", enc("Your credit card statement will reflect this payment as RENT AUTOPAY"));
        else if (parts.length > 1 && parts[1].equalsIgnoreCase("DB"))
            x.add("CreditCardPaymentMessage", enc("Your debit card statement will reflect this payment as RENT AUTOPAY"));
        x.add("ConfirmationEmailMessage", "A confirmation email has been sent to " + email);
        x.add("RCRecurringSetupId", a.s("id"));
        return x.toString();
    }

    private static LocalDate parse(String s) {
        if (s == null || s.trim().isEmpty())
            return null;
        try {
            return LocalDate.parse(s.trim(), DATE);
        } catch (Exception e) {
            return null;
        }
    }

    /** Profile dates are kept as yyyy-MM-dd; the app reads M/d/yyyy. */
    private static String isoToApp(String iso) {
        try {
            return LocalDate.parse(iso).format(DATE);
        } catch (Exception e) {
            return "";
        }
    }

    private static int dayOf(String iso) {
        try {
            return LocalDate.parse(iso).getDayOfMonth();
        } catch (Exception e) {
            return 0;
        }
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
