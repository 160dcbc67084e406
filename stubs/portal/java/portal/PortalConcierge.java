/*
 * Stand-in portal (not the real web service): the requests of the app's Concierge part.
 * Tables (keyed by profileId = the pmuserexresxrefid the app sends):
 * guest (authorized guests) with guestVehicle rows (guestId), awayNotice, with the property's
 * awayService, awayState (id = the name shown, code = what the app sends back) and awayCountry;
 * keyActivity, package, preference (one row a profile; fields under the reply's element names).
 */
package portal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class PortalConcierge {

    /** The relations a guest may have, offered by the guest form. */
    static final String RELATIONS = "Family^Friend^Caregiver^Dog walker^Housekeeper^Other";
    private static final String[] WEEKDAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    private static final String[] DAY_FLAGS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    /** The preference fields that SetResidentPreference sends under another name. */
    private static final String[][] PREFERENCE_ALIASES = {
            {"DeliverySMS", "DeliverySMSFlag"}, {"DropoffSMS", "DropoffSMSFlag"}, {"KeySMS", "KeySMSFlag"}};
    private static final String[] PREFERENCE_FIELDS = {
            "DeliveryCreationFlag", "DeliveryPickupFlag", "DeliveryRevisionFlag", "DeliveryEmailAddr", "DeliverySMSFlag",
            "DropoffCreationFlag", "DropoffPickupFlag", "DropoffRevisionFlag", "DropoffEmailAddr", "DropoffSMSFlag",
            "KeyPickupFlag", "KeyReturnFlag", "KeyPickupBulkFlag", "KeyReturnBulkFlag", "KeyEmailAddr", "KeySMSFlag",
            "InHomeDeliveryFlag", "InHomeRefrigerate", "InHomeLoc1", "InHomeLoc2", "SMSPhone",
            "GuestSignInFlag", "GuestSignOutFlag", "GuestSMSFlag", "GuestEmailAddr",
            "ReservationCreationFlag", "ReservationConfirmFlag", "ReservationCompleteFlag", "ReservationCancelFlag",
            "ReservationApprovalFlag", "ReservationDenyFlag", "ReservationSMSFlag", "ReservationEmailAddr",
            "ReservationRescheduleFlag", "DeliveryReminderFlag", "InHomeDeliveryPickupFlag", "InHomeDeliverySMSFlag",
            "InHomeDeliveryEmailAddr", "EmergencyBlastFlag", "RegularBlastFlag", "EmergencyOrRegularEmailAddr",
            "EmergencyOrRegularSMSFlag", "AwayServiceCompleteFlag", "AwayServiceEmailAddr", "AwayServiceSMSFlag",
            "ConciergeServiceCompleteFlag", "ConciergeServiceEmailAddr", "ConciergeServiceSMSFlag",
            "ReservationWaitlistFlag", "ReservationEndedFlag"};

    private PortalConcierge() {
    }

    static void register(Portal p) {
        // The concierge levels of every profile unless its row says otherwise: recurring guest
        // schedules, SMS, guest e-mail and phone, contactless pick-up authorization.
        PortalAccount.DEFAULT_FLAGS.putIfAbsent("ConciergeConnectVersion", "15.4");
        PortalAccount.DEFAULT_FLAGS.putIfAbsent("VoyagerConnectVersion", "13.6");
        PortalAccount.DEFAULT_FLAGS.putIfAbsent("VoyagerVersion", "7.0.0");
        PortalAccount.DEFAULT_FLAGS.putIfAbsent("EnableConciergeContactlessPickupAuth", "true");

        // ---- authorized guests ----------------------------------------------------------------

        p.on("GetAuthorizedGuest", r -> {
            Row prof = r.requireProfile();
            Xml x = Xml.root("AuthorisedGuests");
            for (Row g : p.where("guest", "profileId", prof.s("id"))) {
                x.open("AuthorisedGuest")
                        .add("GuestId", g.s("id")).add("GuestName", (g.s("firstName") + " " + g.s("lastName")).trim())
                        .add("GuestType", g.s("relation"))
                        .add("PropertyCode", "p" + prof.s("propertyId")).add("PropertyId", prof.s("propertyId"))
                        .add("UnitCode", prof.s("unit")).add("UnitId", prof.s("unit"))
                        .add("TenantId", prof.s("residentId")).add("TenantName", tenantName(r))
                        .add("GuestAnnounce", g.b("announce")).add("GuestHasKey", g.b("hasKey"))
                        .add("GuestAuth4LockOut", g.b("lockout")).add("GuestAuth4Key", g.b("authKey"))
                        .add("DateStart", g.s("start")).add("DateEnd", g.s("end"))
                        .add("IsInactive", g.b("inactive")).add("IsBlocked", g.b("blocked")).close();
            }
            return x.toString();
        });

        p.on("GetResidentGuest", r -> {
            Row prof = r.requireProfile();
            Row g = r.i("GuestId") == 0 ? new Row().set("id", 0) : ownGuest(p, prof, r.get("GuestId"));
            Xml x = Xml.root("Result").open("ResidentGuest")
                    .add("Id", g.s("id")).add("PropertyId", prof.s("propertyId")).add("UnitId", prof.s("unit"))
                    .add("PersonId", prof.s("residentId")).add("TenantName", tenantName(r)).add("Code", g.s("code"))
                    .add("FirstName", g.s("firstName")).add("LastName", g.s("lastName"))
                    .add("RelationOrFunction", g.s("relation")).add("RelationOrFunctionSource", RELATIONS)
                    .add("AnnounceFlag", g.b("announce")).add("AuthorizedForKeyFlag", g.b("authKey"))
                    .add("LockoutAssistanceFlag", g.b("lockout")).add("HasKeyFlag", g.b("hasKey"))
                    .add("InactiveFlag", g.b("inactive")).add("AccessBlockedFlag", g.b("blocked"))
                    .add("Notes", g.s("notes")).add("Email", g.s("email")).add("Phone", g.s("phone"))
                    .add("RecurSchedId", g.i("recurSchedId"))
                    .add("DateStart", twoDigitDate(g.s("start"))).add("DateEnd", twoDigitDate(g.s("end")))
                    .add("RecurType", g.i("recurType")).add("Frequency", g.i("frequency"))
                    .add("Occurence", g.i("occurrence")).add("DayOfMonth", g.i("dayOfMonth"))
                    .add("WeekDayOfMonth", g.i("weekDayOfMonth")).add("WeekDay", weekday(g.s("weekDay")));
            for (String day : DAY_FLAGS)
                x.add(day, g.b(day));
            x.add("YearPattern", g.i("yearPattern")).add("YearDayOfMonth", g.i("yearDayOfMonth"))
                    .add("YearWeekOfMonth", g.i("yearWeekOfMonth")).add("YearDayOfWeek", weekday(g.s("yearDayOfWeek")))
                    .add("MonthOfYear", g.i("monthOfYear")).add("b64String", g.s("photo"));
            for (Row v : p.where("guestVehicle", "guestId", g.s("id"))) {
                if (g.i("id") == 0)
                    break;
                x.open("ResidentGuestVehicle").add("Id", v.s("id")).add("Make", v.s("make")).add("Model", v.s("model"))
                        .add("Color", v.s("color")).add("Year", v.s("year")).add("License", v.s("plate"))
                        .add("Area", v.s("state")).add("Permit", v.s("permit")).close();
            }
            return x.toString();
        });

        p.on("SetResidentGuest", r -> {
            Row prof = r.requireProfile();
            if (r.get("FirstName").trim().isEmpty() || r.get("LastName").trim().isEmpty())
                throw new Portal.Fail("The guest's first and last names are required.", 500);
            Date start = parse(r.get("AccessStartDate"), "M/d/yyyy"), end = parse(r.get("AccessEndDate"), "M/d/yyyy");
            if (start != null && end != null && end.before(start))
                throw new Portal.Fail("The access end date must not be before its start date.", 500);
            Row g = r.i("GuestId") == 0
                    ? p.insert("guest", new Row().set("profileId", prof.s("id")))
                    : ownGuest(p, prof, r.get("GuestId"));
            g.set("firstName", r.get("FirstName").trim()).set("lastName", r.get("LastName").trim())
                    .set("relation", r.get("Relation")).set("announce", r.b("ShouldAnnounceGuest"))
                    .set("authKey", r.b("IsAuthorizedForKey")).set("lockout", r.b("IsAuthorizedForLockoutAssist"))
                    .set("hasKey", r.b("HasKey")).set("inactive", r.b("IsInactive")).set("blocked", r.b("IsAccessBlocked"))
                    .set("recurSchedId", r.i("RecurSchedId")).set("start", r.get("AccessStartDate"))
                    .set("end", r.get("AccessEndDate")).set("notes", r.get("Notes")).set("email", r.get("Email"))
                    .set("phone", r.get("Phone")).set("recurType", r.i("RecurType")).set("frequency", r.i("Frequency"))
                    .set("occurrence", r.i("Occurrence")).set("dayOfMonth", r.i("DayOfMonth"))
                    .set("weekDayOfMonth", r.i("WeekDayOfMonth")).set("weekDay", r.i("WeekDay"))
                    .set("yearPattern", r.i("YearPattern")).set("yearDayOfMonth", r.i("YearDayOfMonth"))
                    .set("monthOfYear", r.i("MonthOfYear")).set("yearWeekOfMonth", r.i("YearWeekOfMonth"))
                    .set("yearDayOfWeek", r.i("YearDayOfWeek"));
            for (String day : DAY_FLAGS)
                g.set(day, r.b(day));
            if (r.has("ProfilePhoto"))
                g.set("photo", r.get("ProfilePhoto"));
            for (int i = 0; i < r.i("VehicleCount"); i++) {
                String k = "Vehicle" + i;
                if (!r.form.containsKey(k + "Id"))
                    continue;
                Row v = r.l(k + "Id") == 0 ? null : p.find("guestVehicle", "id", r.get(k + "Id"));
                if (v != null && !v.s("guestId").equals(g.s("id")))
                    throw new Portal.Fail("Unknown vehicle.", 500);
                if (r.b(k + "Deleted")) {
                    if (v != null)
                        p.table("guestVehicle").remove(v);
                    continue;
                }
                if (v == null)
                    v = p.insert("guestVehicle", new Row().set("guestId", g.s("id")));
                v.set("make", r.get(k + "Make")).set("model", r.get(k + "Model")).set("color", r.get(k + "Color"))
                        .set("year", r.get(k + "Year")).set("state", r.get(k + "State")).set("plate", r.get(k + "Plate"))
                        .set("permit", r.get(k + "Permit"));
            }
            return Xml.root("Result").add("GuestId", g.s("id")).toString();
        });

        // ---- away notices ---------------------------------------------------------------------

        p.on("GetResidentAwayNoticeList", r -> {
            Row prof = r.requireProfile();
            Xml x = Xml.root("ResidentAwayNotices");
            for (Row n : p.where("awayNotice", "profileId", prof.s("id")))
                x.open("ResidentAwayNotice").add("Id", n.s("id")).add("dtStart", noticeDate(n.s("start")))
                        .add("dtEnd", noticeDate(n.s("end"))).add("sName", tenantName(r)).close();
            return x.toString();
        });

        p.on("GetResidentAwayNotice", r -> {
            Row prof = r.requireProfile();
            Row n = r.i("awayNoticeId") == 0
                    ? new Row().set("id", 0).set("email", r.requireUser().s("username"))
                    : ownRow(p, "awayNotice", prof, r.get("awayNoticeId"));
            Set<String> selected = new LinkedHashSet<>(Arrays.asList(n.s("services").split(",")));
            Xml x = Xml.root("Result").open("NoticeDetails")
                    .add("Id", n.s("id")).add("dtStart", noticeDate(n.s("start"))).add("dtEnd", noticeDate(n.s("end")))
                    .add("sEmail", n.s("email")).add("sPhone", n.s("phone")).add("sAddress1", n.s("address1"))
                    .add("sAddress2", n.s("address2")).add("sAddress3", n.s("address3")).add("sCity", n.s("city"))
                    .add("sState", n.s("state")).add("sZip", n.s("zip")).add("hCountry", n.s("countryId"))
                    .add("sNotes", n.s("notes")).close();
            for (Row s : p.table("awayService"))
                x.open("ServiceDetails").add("ServiceId", s.s("id")).add("ServiceName", s.s("name"))
                        .add("SelectedId", selected.contains(s.s("id")) ? 1 : 0).close();
            for (Row s : p.table("awayState"))
                x.open("States").add("Id", s.s("id")).add("Code", s.s("code")).close();
            for (Row c : p.table("awayCountry"))
                x.open("Country").add("Id", c.s("id")).add("Code", c.s("code")).close();
            return x.toString();
        });

        p.on("SetResidentAwayNotice", r -> {
            Row prof = r.requireProfile();
            Date start = parse(r.get("StartDate"), "M/d/yyyy"), end = parse(r.get("EndDate"), "M/d/yyyy");
            if (start == null || end == null)
                throw new Portal.Fail("The start and end dates are required.", 500);
            if (end.before(start))
                throw new Portal.Fail("The end date must not be before the start date.", 500);
            String stateId = "";
            if (r.has("State")) {
                Row s = p.find("awayState", "code", r.get("State"));
                if (s == null)
                    throw new Portal.Fail("Unknown state " + r.get("State") + ".", 500);
                stateId = s.s("id");
            }
            List<String> services = new ArrayList<>();
            for (String id : r.get("ServiceId").split("\\^")) {
                if (id.isEmpty())
                    continue;
                if (p.find("awayService", "id", id) == null)
                    throw new Portal.Fail("Unknown service " + id + ".", 500);
                services.add(id);
            }
            Row n = r.i("AwayNoticeId") == 0
                    ? p.insert("awayNotice", new Row().set("profileId", prof.s("id")))
                    : ownRow(p, "awayNotice", prof, r.get("AwayNoticeId"));
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            n.set("start", iso.format(start)).set("end", iso.format(end)).set("email", r.get("Email"))
                    .set("phone", r.get("Phone")).set("address1", r.get("Address1")).set("address2", r.get("Address2"))
                    .set("address3", r.get("Address3")).set("city", r.get("City")).set("state", stateId)
                    .set("zip", r.get("ZipCode")).set("countryId", r.get("Country")).set("notes", r.get("Notes"))
                    .set("services", String.join(",", services));
            return Xml.root("Result").add("AwayNoticeId", n.s("id")).toString();
        });

        // ---- keys and packages ----------------------------------------------------------------

        p.on("GetKeyActivity", r -> {
            Row prof = r.requireProfile();
            Xml x = Xml.root("Result").open("KeyActivities");
            for (Row k : p.where("keyActivity", "profileId", prof.s("id")))
                x.open("KeyActivity").add("KeyActivityId", k.s("id")).add("KeyId", k.s("keyId"))
                        .add("ResId", prof.s("residentId")).add("PropCode", "p" + prof.s("propertyId"))
                        .add("UnitCode", prof.s("unit")).add("TenantName", tenantName(r))
                        .add("TenantEmail", r.requireUser().s("username")).add("KeyCode", k.s("keyCode"))
                        .add("KeyDesc", k.s("keyDesc")).add("KeyType", k.s("keyType"))
                        .add("PickupDt", keyDate(k.s("pickup"))).add("ReturnDt", keyDate(k.s("return")))
                        .add("ElapsedTime", elapsed(k.s("pickup"), k.s("return"))).close();
            return x.toString();
        });

        p.on("GetPickUpsAndDropOffs", r -> {
            Row prof = r.requireProfile();
            Xml x = Xml.root("Result").open("PickUpsAndDropOffs");
            for (Row k : p.where("package", "profileId", prof.s("id"))) {
                Date date = parse(k.s("date"), "yyyy-MM-dd'T'HH:mm:ss");
                long days = date == null ? 0 : (System.currentTimeMillis() - date.getTime()) / 86_400_000L;
                x.open("PickUpsAndDropOff").add("PkgId", k.s("id")).add("PropertyCode", "p" + prof.s("propertyId"))
                        .add("PropertyId", prof.s("propertyId")).add("UnitCode", prof.s("unit")).add("UnitId", prof.s("unit"))
                        .add("TenantId", prof.s("residentId")).add("TenantName", tenantName(r))
                        .add("PkgSource", k.s("source")).add("PkgType", k.s("type")).add("PkgDt", packageDate(date))
                        .add("pkgDaysOnHand", Math.max(0, days)).add("pkgPriority", k.s("priority"))
                        .add("PkgLoc", k.s("location")).add("pkgQty", k.i("qty")).add("inbound", k.b("inbound") ? 1 : 0)
                        .add("Status", k.s("status")).add("Barcode", k.s("barcode"))
                        .add("BarcodeTrackingURL", k.s("trackingUrl"))
                        .add("IsPkgAuthForContactlessPickup", k.b("authorized"))
                        .add("ContactlessPickupAuthByName", k.s("authorizedBy"))
                        .add("dtAuthContactlessPickup", packageDate(parse(k.s("authorizedDate"), "yyyy-MM-dd'T'HH:mm:ss")))
                        .add("PkgPickupBy", k.s("pickedUpBy")).close();
            }
            return x.toString();
        });

        // The app names no requestType for this one; the new ConciergePackageAuthorizePickupWs
        // and this handler agree on AuthorizeContactlessPickup.
        p.on("AuthorizeContactlessPickup", r -> {
            Row prof = r.requireProfile();
            Row k = ownRow(p, "package", prof, r.get("PackageId"));
            if (!k.b("inbound") || !k.s("status").equalsIgnoreCase("Open"))
                throw new Portal.Fail("This package is not waiting for pick-up.", 500);
            if (k.b("authorized"))
                throw new Portal.Fail("This package is already authorized for contactless pick-up.", 500);
            k.set("authorized", true).set("authorizedBy", tenantName(r))
                    .set("authorizedDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
            return Xml.root("Result").add("Success", "true").toString();
        });

        // ---- preferences ----------------------------------------------------------------------

        p.on("getResidentPreference", r -> {
            Row pref = preference(p, r.requireProfile());
            Xml x = Xml.root("Result").open("ResidentPreference").add("Id", pref.s("id"))
                    .add("PersonId", r.requireProfile().s("residentId"));
            for (String f : PREFERENCE_FIELDS)
                x.add(f, pref.s(f));
            return x.add("InHomeLoc1Source", pref.s("InHomeLoc1Source")).add("InHomeLoc2Source", pref.s("InHomeLoc2Source"))
                    .toString();
        });

        p.on("SetResidentPreference", r -> {
            Row pref = preference(p, r.requireProfile());
            if (r.has("PreferenceId") && r.i("PreferenceId") != 0 && !r.get("PreferenceId").equals(pref.s("id")))
                throw new Portal.Fail("Unknown preference.", 500);
            for (String[] alias : PREFERENCE_ALIASES)
                if (r.form.containsKey(alias[0]))
                    pref.set(alias[1], r.b(alias[0]) ? 1 : 0);
            for (String f : PREFERENCE_FIELDS) {
                if (!r.form.containsKey(f))
                    continue;
                if (f.endsWith("EmailAddr"))
                    for (String mail : r.get(f).split("[,;]"))
                        if (!mail.trim().isEmpty() && !mail.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                            throw new Portal.Fail("Invalid e-mail address " + mail.trim() + ".", 500);
                pref.set(f, r.get(f));
            }
            return Xml.root("Result").add("Status", "Success").toString();
        });
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static String tenantName(Req r) {
        Row u = r.requireUser();
        return (u.s("firstName") + " " + u.s("lastName")).trim();
    }

    private static Row ownGuest(Portal p, Row prof, String id) {
        return ownRow(p, "guest", prof, id);
    }

    /** The row of the table with that id, when it belongs to the profile; else an error. */
    static Row ownRow(Portal p, String table, Row prof, String id) {
        Row row = p.find(table, "id", id);
        if (row == null || !row.s("profileId").equals(prof.s("id")))
            throw new Portal.Fail("The record " + id + " was not found.", 500);
        return row;
    }

    /** The profile's preference row, made with every notification off when it has none yet. */
    private static Row preference(Portal p, Row prof) {
        Row pref = p.find("preference", "profileId", prof.s("id"));
        if (pref == null) {
            pref = new Row().set("profileId", prof.s("id"));
            for (String f : PREFERENCE_FIELDS)
                pref.set(f, f.endsWith("Flag") || f.startsWith("InHomeRefrigerate") ? "0" : "");
            pref.set("InHomeLoc1Source", "Front door^Kitchen^Closet").set("InHomeLoc2Source", "Front door^Kitchen^Closet");
            p.insert("preference", pref);
        }
        return pref;
    }

    static Date parse(String value, String pattern) {
        if (value == null || value.trim().isEmpty())
            return null;
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setLenient(false);
            return f.parse(value.trim());
        } catch (ParseException e) {
            throw new Portal.Fail("Invalid date " + value + ".", 500);
        }
    }

    private static String twoDigitDate(String mdy) {
        Date d = parse(mdy, "M/d/yyyy");
        return d == null ? "" : new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(d);
    }

    private static String weekday(String index) {
        int i = index.isEmpty() ? -1 : (int) Double.parseDouble(index);
        return i >= 0 && i < 7 ? WEEKDAYS[i] : "";
    }

    private static String noticeDate(String isoDay) {
        Date d = parse(isoDay, "yyyy-MM-dd");
        return d == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US).format(d);
    }

    private static String keyDate(String local) {
        Date d = parse(local, "yyyy-MM-dd'T'HH:mm:ss");
        return d == null ? "" : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(d) + "+00:00";
    }

    private static String elapsed(String from, String to) {
        Date a = parse(from, "yyyy-MM-dd'T'HH:mm:ss"), b = parse(to, "yyyy-MM-dd'T'HH:mm:ss");
        if (a == null)
            return "";
        long minutes = ((b == null ? new Date() : b).getTime() - a.getTime()) / 60_000L;
        return (minutes / 1440) + "d " + (minutes % 1440 / 60) + "h " + (minutes % 60) + "m";
    }

    private static String packageDate(Date d) {
        return d == null ? "" : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(d);
    }
}
