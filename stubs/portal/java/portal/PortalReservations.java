/*
 * Stand-in portal (not the real web service): the requests of the app's amenity reservations.
 * Tables: amenity (per propertyId: opening hours, durations in minutes, slot step, hourly rate,
 * deposit, approval, overbooking, guests, questionnaireId), bookingReason (reasons offered for
 * overbooking), questionnaire and question, reservation (per profileId; start and end as
 * yyyy-MM-dd'T'HH:mm) and reservationCharge (per reservationId; open until paid or voided).
 * A daily amenity (daily=1) is booked by whole days (durations of 1440 minutes a day) from its
 * checkIn time to its checkOut time, with dailyInfo for the resident. An amenity's agreement is
 * signed on the page /reservation/sign (a reservation needs it until signed); with addendum=1 the
 * app is sent there right after booking.
 */
package portal;

import static portal.PortalPayments.enc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class PortalReservations {

    private static final String STAMP = "yyyy-MM-dd'T'HH:mm";
    private static final String LIST_DATE = "MM/dd/yyyy hh:mm aa";
    private static final String APP_DATE_TIME = "M/d/yyyy hh:mm:ss aa";
    /** Card fee in percent of the amount paid; bank payments carry none. */
    private static final double CARD_FEE_PERCENT = 2.95;

    private PortalReservations() {
    }

    static void register(Portal p) {

        p.on("GetAvailableResourcesByProperty", r -> {
            Row prof = r.requireProfile();
            Xml x = Xml.root("Result").open("Resources");
            for (Row a : p.where("amenity", "propertyId", prof.s("propertyId"))) {
                boolean daily = a.b("daily");
                x.open("Resource").add("ResourceId", a.s("id")).add("ResourceName", a.s("code"))
                        .add("ResourceDescription", a.s("name")).open("Durations");
                for (String d : a.s("durations").split(","))
                    x.add("Duration", daily ? Integer.parseInt(d.trim()) / 1440 + " Days" : d.trim());
                x.close().add("isDaily", daily).add("DailyInfo", enc(a.s("dailyInfo")))
                        .add("DailyStartTime", enc(a.s("checkIn"))).add("DailyEndTime", enc(a.s("checkOut")))
                        .add("isOverbookable", a.b("overbookable")).add("isWaitlist", a.b("waitlist"))
                        .add("Instructions", a.s("instructions")).add("isGuestBasedPricing", a.b("guestBased")).close();
            }
            x.close();
            for (Row reason : p.table("bookingReason"))
                x.add("ReasonsForBooking", reason.s("name"));
            return x.toString();
        });

        p.on("GetResourceDetails", r -> {
            Row prof = r.requireProfile();
            Row a = amenity(p, prof, r.get("ResourceId"));
            Xml x = Xml.root("Result");
            for (Row reason : p.table("bookingReason"))
                x.add("ReasonsForBooking", reason.s("name"));
            return x.add("IsUseQuestionnaire", a.l("questionnaireId") > 0)
                    .add("QuestionnaireId", a.l("questionnaireId")).toString();
        });

        p.on("GetQuestionnaireDetails", r -> {
            r.requireProfile();
            Row q = p.find("questionnaire", "id", r.get("QuestionnaireId"));
            if (q == null)
                throw new Portal.Fail("Unknown questionnaire.", 500);
            Xml x = Xml.root("Result").open("ReservationQuestions");
            for (Row question : p.where("question", "questionnaireId", q.s("id")))
                x.open("ReservationQuestion").add("QuestionId", question.s("id")).add("sQuestion", question.s("text"))
                        .add("sResponseOption", question.s("option")).add("sAnswerToAllow", question.s("allow")).close();
            return x.close().add("bAutoDenyIfAnyWrongAnswer", q.b("autoDeny"))
                    .add("bAutoApproveIfAllCorrectAnswer", q.b("autoApprove")).toString();
        });

        p.on("GetAvailableTimesByStartDate", r -> {
            Row prof = r.requireProfile();
            Row a = amenity(p, prof, r.get("ResourceId"));
            int duration = r.i("Duration");
            checkBooking(a, duration, r.i("GuestCount"));
            Date day = PortalConcierge.parse(r.get("StartDate"), "M/d/yyyy");
            if (day == null)
                throw new Portal.Fail("The start date is required.", 500);
            boolean overbook = a.b("overbookable") && r.has("OverbookReason");
            boolean waitlist = r.b("ShowWaitlist") && a.b("waitlist");
            double[] price = price(a, duration, r.i("GuestCount"));
            Xml x = Xml.root("Result");
            long now = System.currentTimeMillis();
            if (a.b("daily")) {
                // one stay from the day's check-in, when it is still to come and free
                Date[] stay = stay(a, day, duration);
                if (stay[0].getTime() >= now && overlapping(activeOn(p, a, null), stay[0], stay[1], 0) == null)
                    x.raw("<AvailableTime Time=\"" + format(stay[0], "hh:mm aa") + "\" Minutes=\"" + minutes(stay[0]) + "\"></AvailableTime>");
                return total(x, a, price);
            }
            int open = minutesOfDay(a.s("open")), close = minutesOfDay(a.s("close")), step = Math.max(5, a.i("slot"));
            List<Row> held = activeOn(p, a, day);
            for (int m = open; m + duration <= close; m += step) {
                Date start = at(day, m), end = at(day, m + duration);
                if (start.getTime() < now)
                    continue;
                boolean taken = !overbook && overlapping(held, start, end, 0) != null;
                if (waitlist)
                    x.open("ReservableTimes").add("Time", format(start, "yyyy-MM-dd'T'HH:mm:ss"))
                            .add("IsReservable", !taken).add("IsWaitlist", taken).close();
                else
                    x.raw("<AvailableTime Time=\"" + format(start, "hh:mm aa") + "\" Minutes=\"" + m + "\"></AvailableTime>");
            }
            // The reservations already held that day; the app leaves out the times they overlap,
            // except for the reservation being rescheduled.
            if (!overbook && !waitlist)
                for (Row h : held) {
                    Date s = parseStamp(h.s("start")), e = parseStamp(h.s("end"));
                    x.raw("<ReservationTimes Id=\"" + h.s("id") + "\"><StartDate Time=\"" + format(s, APP_DATE_TIME)
                            + "\" Minutes=\"" + minutes(s) + "\"></StartDate><EndDate Time=\"" + format(e, APP_DATE_TIME)
                            + "\" Minutes=\"" + minutes(e) + "\"></EndDate></ReservationTimes>");
                }
            return total(x, a, price);
        });

        p.on("GetReservationConvenienceFee", r -> {
            Row prof = r.requireProfile();
            double cost, deposit;
            if (r.b("IsReserveAndPay")) {
                Row a = amenity(p, prof, r.get("ResourceId"));
                Date start = appDate(r.get("StartDateAndTime")), end = appDate(r.get("EndDateAndTime"));
                double[] price = price(a, (int) ((end.getTime() - start.getTime()) / 60_000L), r.i("GuestCount"));
                cost = price[0];
                deposit = a.b("depositHeld") ? 0 : price[1];
            } else {
                Row res = PortalConcierge.ownRow(p, "reservation", prof, r.get("ReservationId"));
                cost = open(p, res, false);
                deposit = open(p, res, true);
            }
            double fee = fee(r.get("PaymentType"), cost + deposit);
            return Xml.root("Result").add("ConvFeeAmt", money(fee))
                    .add("ConvFeeDesc", fee > 0 ? "Card convenience fee" : "").add("IsPP2Fee", false)
                    .add("Cost", money(cost)).add("Deposit", money(deposit))
                    .add("TotalPayAmt", money(cost + deposit + fee)).toString();
        });

        p.on("CreateReservation", r -> {
            Row prof = r.requireProfile();
            Row a = amenity(p, prof, r.get("ResourceId"));
            Date start = appDate(r.get("StartDateAndTime")), end = appDate(r.get("EndDateAndTime"));
            int duration = (int) ((end.getTime() - start.getTime()) / 60_000L);
            if (a.b("daily"))
                duration = (int) Math.ceil(duration / 1440.0) * 1440;
            checkBooking(a, duration, r.i("GuestCount"));
            long id = r.l("ReservationId");
            Row res = id == 0 ? null : PortalConcierge.ownRow(p, "reservation", prof, r.get("ReservationId"));
            if (res != null && !canReschedule(res))
                throw new Portal.Fail("This reservation can no longer be rescheduled.", 500);
            checkFree(p, a, start, end, id, a.b("overbookable") && r.has("OverbookReason"));
            double[] price = price(a, duration, r.i("GuestCount"));
            String now = format(new Date(), STAMP);

            if (res != null) {
                res.set("start", format(start, STAMP)).set("end", format(end, STAMP)).set("guests", r.i("GuestCount"))
                        .set("notes", r.get("Notes"));
                return Xml.root("Result").add("ReservationId", res.s("id"))
                        .add("PaymentConfirmationMessage", "Your reservation was rescheduled.")
                        .add("hasAddendumToSign", false).add("ReservationsURL", "").toString();
            }

            boolean denied = false;
            long questionnaireId = a.l("questionnaireId");
            if (questionnaireId > 0) {
                Row q = p.find("questionnaire", "id", questionnaireId);
                for (Row question : p.where("question", "questionnaireId", questionnaireId)) {
                    String answer = r.get("Question_" + question.s("id")).trim();
                    if (!question.s("allow").isEmpty() && !answer.equalsIgnoreCase(question.s("allow")))
                        denied = q != null && q.b("autoDeny");
                    if (denied)
                        break;
                }
            }
            boolean pay = r.get("ReservationMode").equalsIgnoreCase("ReserveAndPay") && !denied;
            if (pay && !r.has("PaymentAccountId"))
                throw new Portal.Fail("Choose the account to pay from.", 500);
            String status = denied ? "Denied" : a.b("approval") ? "Applied" : pay ? "Confirmed" : "Approved";
            res = p.insert("reservation", new Row().set("profileId", prof.s("id")).set("amenityId", a.s("id"))
                    .set("start", format(start, STAMP)).set("end", format(end, STAMP)).set("status", status)
                    .set("created", now).set("guests", r.i("GuestCount")).set("notes", r.get("Notes"))
                    .set("reason", r.get("OverbookReason")).set("cost", money(price[0])).set("deposit", money(price[1])));
            if (denied)
                res.set("deniedDate", now);
            else if (status.equals("Approved") || status.equals("Confirmed"))
                res.set("approvalDate", now);
            if (denied)
                return Xml.root("Result").add("ReservationId", res.s("id"))
                        .add("PaymentErrorMessage", "Your reservation was denied: an answer to the questionnaire does not allow it.")
                        .toString();
            if (price[0] > 0)
                p.insert("reservationCharge", new Row().set("reservationId", res.s("id")).set("code", "rsvfee")
                        .set("desc", a.s("name") + " reservation").set("amount", money(price[0])).set("isDeposit", 0)
                        .set("chargeDate", now));
            if (price[1] > 0)
                p.insert("reservationCharge", new Row().set("reservationId", res.s("id")).set("code", "rsvdep")
                        .set("desc", a.s("name") + " deposit").set("amount", money(price[1])).set("isDeposit", 1)
                        .set("held", a.b("depositHeld") ? 1 : 0).set("chargeDate", now));
            String message = status.equals("Applied") ? "Your reservation request was sent for approval."
                    : "Your reservation is confirmed.";
            if (pay) {
                double paid = payOpen(p, r, res);
                message = "Your payment of $" + money(paid) + " was received. " + message;
            }
            return Xml.root("Result").add("ReservationId", res.s("id")).add("PaymentConfirmationMessage", message)
                    .add("hasAddendumToSign", a.b("addendum"))
                    .add("ReservationsURL", a.b("addendum") ? p.base() + "/reservation/sign?signreservationid=" + res.s("id") : "")
                    .toString();
        });

        p.on("ReviewReservations", r -> {
            Row prof = r.requireProfile();
            Xml x = Xml.root("Result").open("Reservations");
            for (Row res : p.where("reservation", "profileId", prof.s("id"))) {
                Row a = p.find("amenity", "id", res.s("amenityId"));
                Date start = parseStamp(res.s("start")), end = parseStamp(res.s("end"));
                Calendar cancelBy = Calendar.getInstance();
                cancelBy.setTime(start);
                cancelBy.add(Calendar.DAY_OF_YEAR, -1);
                x.open("Reservation").add("ReservationId", res.s("id")).add("Status", status(res))
                        .add("PropertyId", prof.s("propertyId")).add("PropertyCode", "p" + prof.s("propertyId"))
                        .add("UnitId", prof.s("unit")).add("UnitCode", prof.s("unit"))
                        .add("TenantId", prof.s("residentId")).add("TenantCode", "t" + prof.s("residentId"))
                        .add("ResourceTypeId", a == null ? 0 : a.i("typeId")).add("ResourceType", a == null ? "" : a.s("type"))
                        .add("ResourceId", res.s("amenityId")).add("Resource", a == null ? "" : a.s("name"))
                        .add("CreatedDate", listDate(res.s("created")))
                        .add("StartDate", format(start, LIST_DATE)).add("EndDate", format(end, LIST_DATE))
                        .add("RsvStart", format(start, LIST_DATE)).add("RsvEnd", format(end, LIST_DATE))
                        .add("ApprovalDate", listDate(res.s("approvalDate"))).add("ConfirmedDate", listDate(res.s("approvalDate")))
                        .add("CompletedDate", "").add("CanceledDate", listDate(res.s("canceledDate")))
                        .add("DeniedDate", listDate(res.s("deniedDate")))
                        .add("PayByDate", format(start, LIST_DATE)).add("CancelByDate", format(cancelBy.getTime(), LIST_DATE))
                        .add("RsvCost", res.s("cost")).add("RsvDeposit", res.s("deposit"))
                        .add("OpenCharges", open(p, res, false) + open(p, res, true) > 0)
                        .add("ChargesPosted", !p.where("reservationCharge", "reservationId", res.s("id")).isEmpty())
                        .add("CanReschedule", canReschedule(res))
                        .add("isSignatureRequired", a != null && !a.s("agreement").isEmpty() && !res.b("signed"))
                        .add("UserNotes", res.s("notes")).add("Reason", res.s("reason")).close();
            }
            return x.toString();
        });

        p.on("CancelReservation", r -> {
            Row prof = r.requireProfile();
            Row res = PortalConcierge.ownRow(p, "reservation", prof, r.get("ReservationId"));
            String status = status(res);
            if (status.equals("Canceled") || status.equals("Denied") || status.equals("Completed"))
                throw new Portal.Fail("This reservation can no longer be canceled.", 500);
            res.set("status", "Canceled").set("canceledDate", format(new Date(), STAMP));
            for (Row c : p.where("reservationCharge", "reservationId", res.s("id")))
                if (!c.b("paid"))
                    c.set("void", 1);
            return Xml.root("Result").add("Message", "Your reservation was canceled.").toString();
        });

        p.on("GetReservationCharges", r -> {
            Row prof = r.requireProfile();
            Row res = PortalConcierge.ownRow(p, "reservation", prof, r.get("ReservationId"));
            Xml x = Xml.root("Result").open("Reservations");
            int n = 0;
            for (Row c : openCharges(p, res)) {
                n++;
                x.open("Charge").add("ReservationId", res.s("id")).add("PricingId", 0).add("ChargeId", c.s("id"))
                        .add("ChargeCode", c.s("code")).add("ChargeDesc", c.s("desc")).add("Amount", c.s("amount"))
                        .add("Tax1", "0.00").add("Tax2", "0.00").add("IsDeposit", c.b("isDeposit"))
                        .add("IsDepositHeld", c.b("held")).add("Duration", minutesBetween(res) / 60.0)
                        .add("ChargeDate", listDate(c.s("chargeDate"))).add("PaidDate", "")
                        .add("TranId", 0).add("ControlNum", "").close();
            }
            if (n == 0)
                throw new Portal.Fail("No charges exist for given input values.", 500);
            return x.toString();
        });

        p.on("PayReservationCharges", r -> {
            Row prof = r.requireProfile();
            Row res = PortalConcierge.ownRow(p, "reservation", prof, r.get("ReservationId"));
            if (status(res).equals("Canceled") || status(res).equals("Denied"))
                throw new Portal.Fail("This reservation can not be paid.", 500);
            if (!r.has("PaymentAccountId"))
                throw new Portal.Fail("Choose the account to pay from.", 500);
            double paid = payOpen(p, r, res);
            if (paid <= 0)
                return Xml.root("Result").add("PaymentErrorMessage", "There is nothing left to pay.").toString();
            if (status(res).equals("Approved"))
                res.set("status", "Confirmed");
            return Xml.root("Result").add("PaymentConfirmationMessage",
                    "Your payment of $" + money(paid) + " was received.").toString();
        });

        // the agreement of a reservation's amenity; its Sign link comes back here with sign=1,
        // the address the app's signing screen waits for to close
        p.page("/reservation/sign", r -> {
            Row res = p.find("reservation", "id", r.get("signreservationid"));
            Row a = res == null ? null : p.find("amenity", "id", res.s("amenityId"));
            if (a == null || a.s("agreement").isEmpty())
                return "<html><body><p>There is nothing to sign.</p></body></html>";
            if (r.b("sign")) {
                res.set("signed", true).set("signedDate", format(new Date(), STAMP));
                return "<html><body><p>Thank you. The agreement of your " + Xml.escape(a.s("name")) + " reservation is signed.</p></body></html>";
            }
            return "<html><body><h1>" + Xml.escape(a.s("name")) + "</h1><p>" + Xml.escape(a.s("agreement")) + "</p><div id=\"" + res.s("id")
                    + "\"><span id=\"ySignatureButton\"><a href=\"/reservation/sign?signreservationid=" + res.s("id")
                    + "&amp;sign=1\">Sign</a></span></div></body></html>";
        });
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** The closing fields of an answer of available times: the price and what it requires. */
    private static String total(Xml x, Row a, double[] price) {
        return x.add("Cost", money(price[0])).add("Deposit", money(price[1])).add("DepositHeld", a.b("depositHeld"))
                .add("RequireCost", price[0] > 0).add("RequireDeposit", price[1] > 0)
                .add("ApprovalRequired", a.b("approval")).add("CustomStatus", "").toString();
    }

    /** A daily amenity's stay booked on the day: check-in that day to check-out after the days (the same day when check-out comes later in the day). */
    private static Date[] stay(Row a, Date day, int minutes) {
        int in = minutesOfDay(a.s("checkIn")), out = minutesOfDay(a.s("checkOut"));
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        c.add(Calendar.DAY_OF_YEAR, minutes / 1440 - (out > in ? 1 : 0));
        return new Date[]{at(day, in), at(c.getTime(), out)};
    }

    private static Row amenity(Portal p, Row prof, String id) {
        Row a = p.find("amenity", "id", id);
        if (a == null || !a.s("propertyId").equals(prof.s("propertyId")))
            throw new Portal.Fail("Unknown amenity.", 500);
        return a;
    }

    /** Duration must be one the amenity offers; guests must fit its occupancy. */
    private static void checkBooking(Row a, int duration, int guests) {
        boolean offered = false;
        int shortest = Integer.MAX_VALUE, longest = 0;
        for (String d : a.s("durations").split(",")) {
            int minutes = Integer.parseInt(d.trim());
            offered |= minutes == duration;
            shortest = Math.min(shortest, minutes);
            longest = Math.max(longest, minutes);
        }
        // the refusals in the words the app recognises (ConciergeReservationTimeFragment)
        if (duration < shortest)
            throw new Portal.Fail("Reservation must be at least " + shortest + " minutes.", 500);
        if (duration > longest)
            throw new Portal.Fail("Reservation cannot be more than " + longest + " minutes.", 500);
        if (!offered)
            throw new Portal.Fail("This amenity can not be reserved for " + duration + " minutes.", 500);
        if (a.i("maxGuests") > 0 && guests > a.i("maxGuests"))
            throw new Portal.Fail("Reservation is denied due to the maximum occupancy limit of " + a.i("maxGuests") + " guests.", 500);
    }

    private static void checkFree(Portal p, Row a, Date start, Date end, long ownId, boolean overbook) {
        Calendar c = Calendar.getInstance();
        c.setTime(start);
        int from = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        if (!a.b("daily") && (from < minutesOfDay(a.s("open")) || from + (end.getTime() - start.getTime()) / 60_000L > minutesOfDay(a.s("close"))))
            throw new Portal.Fail("The amenity is closed at that time.", 500);
        if (start.getTime() < System.currentTimeMillis())
            throw new Portal.Fail("That time has already passed.", 500);
        if (!overbook && overlapping(activeOn(p, a, a.b("daily") ? null : start), start, end, ownId) != null)
            throw new Portal.Fail("That time is no longer available.", 500);
    }

    /** The active reservations of the amenity that day (null: of every day). */
    private static List<Row> activeOn(Portal p, Row a, Date day) {
        String d = day == null ? "" : format(day, "yyyy-MM-dd");
        List<Row> out = new ArrayList<>();
        for (Row res : p.where("reservation", "amenityId", a.s("id"))) {
            String st = status(res);
            if (res.s("start").startsWith(d) && !st.equals("Canceled") && !st.equals("Denied"))
                out.add(res);
        }
        return out;
    }

    private static Row overlapping(List<Row> held, Date start, Date end, long ownId) {
        for (Row h : held)
            if (h.l("id") != ownId && start.before(parseStamp(h.s("end"))) && end.after(parseStamp(h.s("start"))))
                return h;
        return null;
    }

    /** {cost, deposit}: the rate times the hours, or the days of a daily amenity (times the guests where priced so). */
    private static double[] price(Row a, int minutes, int guests) {
        double cost = a.d("rate") * minutes / (a.b("daily") ? 1440.0 : 60.0);
        if (a.b("guestBased"))
            cost *= Math.max(1, guests);
        return new double[]{Math.round(cost * 100) / 100.0, a.d("deposit")};
    }

    private static double fee(String paymentType, double amount) {
        String t = paymentType.toLowerCase(Locale.US);
        return t.equals("creditcard") || t.equals("debitcard") ? Math.round(amount * CARD_FEE_PERCENT) / 100.0 : 0;
    }

    private static List<Row> openCharges(Portal p, Row res) {
        List<Row> out = new ArrayList<>();
        for (Row c : p.where("reservationCharge", "reservationId", res.s("id")))
            if (!c.b("paid") && !c.b("void"))
                out.add(c);
        return out;
    }

    /** What is left to pay of the charges (deposits = true) or the deposits not merely held. */
    private static double open(Portal p, Row res, boolean deposits) {
        double sum = 0;
        for (Row c : openCharges(p, res))
            if (c.b("isDeposit") == deposits && !(deposits && c.b("held")))
                sum += c.d("amount");
        return Math.round(sum * 100) / 100.0;
    }

    /** Pays every open charge of the reservation from the chosen account; returns the amount. */
    private static double payOpen(Portal p, Req r, Row res) {
        double amount = 0;
        String now = format(new Date(), STAMP);
        long tran = p.nextId();
        for (Row c : openCharges(p, res)) {
            if (c.b("isDeposit") && c.b("held"))
                continue;
            amount += c.d("amount");
            c.set("paid", 1).set("paidDate", now).set("tranId", tran).set("accountId", r.get("PaymentAccountId"))
                    .set("paymentType", r.get("PaymentType"));
        }
        double fee = fee(r.get("PaymentType"), amount);
        return Math.round((amount + fee) * 100) / 100.0;
    }

    private static String status(Row res) {
        String st = res.s("status");
        if ((st.equals("Approved") || st.equals("Confirmed")) && parseStamp(res.s("end")).getTime() < System.currentTimeMillis())
            return "Completed";
        return st;
    }

    private static boolean canReschedule(Row res) {
        String st = status(res);
        return (st.equals("Applied") || st.equals("Approved") || st.equals("Confirmed"))
                && parseStamp(res.s("start")).getTime() > System.currentTimeMillis();
    }

    private static long minutesBetween(Row res) {
        return (parseStamp(res.s("end")).getTime() - parseStamp(res.s("start")).getTime()) / 60_000L;
    }

    private static int minutesOfDay(String time) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(new SimpleDateFormat("h:mm aa", Locale.US).parse(time.trim()));
            return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        } catch (ParseException e) {
            throw new IllegalStateException("Bad opening time " + time);
        }
    }

    private static int minutes(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    private static Date at(Date day, int minutesOfDay) {
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, minutesOfDay);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static Date appDate(String value) {
        Date d = PortalConcierge.parse(value, APP_DATE_TIME);
        if (d == null)
            throw new Portal.Fail("The reservation time is required.", 500);
        return d;
    }

    private static Date parseStamp(String value) {
        return PortalConcierge.parse(value, STAMP);
    }

    private static String listDate(String stamp) {
        return stamp.isEmpty() ? "" : format(parseStamp(stamp), LIST_DATE);
    }

    private static String format(Date d, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(d);
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }
}
