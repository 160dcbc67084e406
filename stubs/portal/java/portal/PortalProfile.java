/*
 * Stand-in portal (not the real web service): the requests of the app's Profile part.
 * Tables (seeded under the profile header of data.txt): profileDetail (the resident's editable record,
 * one per profileId; missing fields take the defaults below, name and lease come from the account's
 * user and profile rows), customTable, customColumn (table, order), customData (profileId, column,
 * value), pushSetting (profileId; every flag defaults to on). ProfileURL, the resident-website page that the
 * profile's "More" actions open, is a profileDetail field too (a path is a page of this portal).
 * The enhanced-security opt-in answers a confirmation page of its own; confirming it leads to the
 * postback /MobileResidentEvremexOnePostback.aspx, which completes the opt-in.
 */
package portal;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Registers the Profile handlers on a Portal: reading and saving a resident's profile record,
 * text-message confirmation, an enhanced-security opt-in run through pages, custom tables and push
 * settings. Every handler registered with on requires the signed-in profile, reads or creates on
 * first use that profile's profileDetail or pushSetting row, and answers with an Xml string.
 * GetProfile takes each field missing from the record from DEFAULTS, while SetProfile writes only
 * the SAVED and vehicle fields the form carries, checks that the e-mail is well formed and not
 * another login's, and sets the user's username to it. The opt-in stores a random key in y1Key;
 * the confirm page posts that key to the postback page, which clears the key and ShowY1OptIn and
 * sets Y1ProfileUrl. Custom values are kept per profile and column name, and a customRecord row is
 * inserted when a table is saved while its recordId is still "0".
 */
final class PortalProfile {

    private static final DateTimeFormatter MDY = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US);

    /** The fields SetProfile saves, under the names GetProfile answers them with. */
    private static final String[] SAVED = {
            "Ph0", "Ph1", "Ph2", "NickName", "SMSPhoneNumber", "WallDigestEmailType", "WallDisplayName",
            "bSubscribeToVoiceCalls", "bSubscribeToEmails", "bAllowPMsFromWall", "bSubscribeToAnnouncements",
            "bSubscribeToEvents", "AgreeToREMarketingSMS", "AgreeToREMarketingEmail", "PreferredMoC", "UBRefundType"};

    private static final String[][] DEFAULTS = {
            {"Ph0", ""}, {"Ph1", ""}, {"Ph2", ""}, {"Ph0Label", "Home"}, {"Ph1Label", "Mobile"}, {"Ph2Label", "Work"},
            {"NickName", ""}, {"SMSPhoneNumber", ""}, {"SMSOptInStatus", "0"}, {"IsOptOutOfSMS", "1"},
            {"PreferredMoC", "0"}, {"WallDisplayName", ""}, {"WallDigestEmailType", "0"}, {"bAllowPMsFromWall", "1"},
            {"bSubscribeToEmails", "1"}, {"bSubscribeToVoiceCalls", "0"}, {"bSubscribeToAnnouncements", "1"},
            {"bSubscribeToEvents", "1"}, {"bSubscribeToWallPosts", "1"}, {"IsProfileEditAllowed", "true"},
            {"IsUBProperty", "false"}, {"UtilityTenant_StatementType", "0"}, {"UBPropertyDefaultStatementType", "10"},
            {"HasChangedUBStatementType", "false"}, {"ShowUBRefundType", "false"}, {"UBRefundType", "0"},
            {"DisableLeaseInfo", "false"}, {"DisableVehicleInfo", "false"}, {"EnableEarlyMoveOut", "false"},
            {"EnableUnitTransfer", "false"}, {"EnableWaitlistOffer", "false"}, {"EnableManageOccupants", "false"},
            {"HideLeaseTerms", "false"}, {"ShowCustomTables", "false"}, {"ShowY1OptIn", "false"}, {"Y1ProfileUrl", ""},
            {"AgreeToREMarketingSMS", "0"}, {"AgreeToREMarketingEmail", "0"}, {"CustomNarrative", ""}, {"ProfileURL", ""}};

    private PortalProfile() {
    }

    static void register(Portal p) {
        p.on("GetProfile", r -> {
            Row pf = r.requireProfile();
            Row u = r.requireUser();
            Row d = detail(p, pf);
            Row pr = p.find("property", "id", pf.s("propertyId"));
            if (pr == null)
                pr = new Row();
            Xml x = Xml.root("Profile")
                    .add("ResId", pf.s("residentId")).add("PropId", pf.s("propertyId")).add("UnitId", pf.s("unit"))
                    .add("UnitCode", enc(pf.s("unit"))).add("DueDay", d.s("DueDay").isEmpty() ? "1" : d.s("DueDay"))
                    .add("FirstName", enc(u.s("firstName"))).add("LastName", enc(u.s("lastName")))
                    .add("LeaseFrom", mdy(pf.s("leaseFrom"))).add("LeaseTo", mdy(pf.s("leaseTo")))
                    .add("Addr1", pr.s("address")).add("Addr2", "Unit " + pf.s("unit")).add("City", pr.s("city"))
                    .add("State", pr.s("state")).add("ZipCode", pr.s("zip")).add("Email", u.s("username"));
            for (String[] f : DEFAULTS) {
                String v = d.containsKey(f[0]) ? d.s(f[0]) : f[1];
                if (f[0].equals("CustomNarrative") || f[0].equals("Y1ProfileUrl") || f[0].equals("ProfileURL"))
                    v = enc(PortalFrame.pageUrl(p, v));
                x.add(f[0], v);
            }
            for (int n = 1; n <= 4; n++)
                for (String k : new String[]{"AutoType", "AutoModel", "AutoColor", "AutoYear", "AutoLicense", "AutoState"})
                    x.add(k + n, d.s(k + n));
            return x.toString();
        });

        p.on("SetProfile", r -> {
            Row pf = r.requireProfile();
            Row u = r.requireUser();
            Row d = detail(p, pf);
            String email = r.get("Email").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                throw new Portal.Fail("Please enter a valid e-mail address.", 400);
            Row other = p.find("user", "username", email);
            if (other != null && other != u)
                throw new Portal.Fail("This e-mail address is used by another login.", 400);
            if (!r.get("PreferredMoC").isEmpty() && (r.i("PreferredMoC") < 0 || r.i("PreferredMoC") > 3))
                throw new Portal.Fail("Unknown method of contact.", 400);
            for (String k : SAVED)
                if (r.form.containsKey(k))
                    d.set(k, r.get(k));
            for (int n = 1; n <= 4; n++)
                for (String k : new String[]{"AutoType", "AutoModel", "AutoColor", "AutoYear", "AutoLicense", "AutoState"})
                    if (r.form.containsKey(k + n))
                        d.set(k + n, r.get(k + n).equals("0") && k.equals("AutoYear") ? "" : r.get(k + n));
            if (r.form.containsKey("bSubscribeToBulletinBoard"))
                d.set("bSubscribeToWallPosts", r.get("bSubscribeToBulletinBoard"));
            if (r.form.containsKey("UtilityTenant_Selected_StatementType")) {
                d.set("UtilityTenant_StatementType", r.get("UtilityTenant_Selected_StatementType"));
                d.set("HasChangedUBStatementType", "true");
            }
            if (r.form.containsKey("IsOptInForSMS")) {
                boolean optIn = r.b("IsOptInForSMS");
                boolean wasIn = d.s("IsOptOutOfSMS").equals("0");
                d.set("IsOptOutOfSMS", optIn ? "0" : "1");
                if (optIn && (!wasIn || !d.s("confirmedSms").equals(r.get("SMSPhoneNumber")))) {
                    // a new opt-in or a new number must be confirmed by text
                    d.set("SMSOptInStatus", "1");
                    p.send(digits(r.get("SMSPhoneNumber")), "Confirm text messages",
                            "Reply YES to receive text messages from your property.");
                } else if (!optIn) {
                    d.set("SMSOptInStatus", "0");
                }
            }
            // the e-mail is the login's username
            u.set("username", email);
            return Xml.root("Result").add("Success", true).toString();
        });

        p.on("ResendSMSConfirmation", r -> {
            Row pf = r.requireProfile();
            Row d = detail(p, pf);
            if (d.s("SMSPhoneNumber").isEmpty() || !d.s("IsOptOutOfSMS").equals("0"))
                throw new Portal.Fail("Text messages are not turned on for this profile.", 400);
            d.set("SMSOptInStatus", "1");
            p.send(digits(d.s("SMSPhoneNumber")), "Confirm text messages",
                    "Reply YES to receive text messages from your property.");
            return Xml.root("Result").add("Success", true).toString();
        });

        // the app's enhanced-security opt-in (ProfileEnhancedSecurityOptInWs)
        p.on("EnhancedSecurityOptIn", r -> {
            Row pf = r.requireProfile();
            Row u = r.requireUser();
            Row d = detail(p, pf);
            if (!d.b("ShowY1OptIn"))
                throw new Portal.Fail("Enhanced security is not offered for this profile.", 400);
            String key = UUID.randomUUID().toString().replace("-", "");
            d.set("y1Key", key);
            String url = p.base() + "/enhancedsecurity/confirm?key=" + key;
            p.send(u.s("username"), "Confirm enhanced security", "Confirm your e-mail address: " + url);
            return Xml.root("Result").add("ConfirmEmailUrl", enc(url)).toString();
        });

        p.page("/enhancedsecurity/confirm", r -> {
            Row d = p.find("profileDetail", "y1Key", r.get("key"));
            if (d == null || r.get("key").isEmpty())
                return "<html><body><p>This link is no longer valid.</p></body></html>";
            return "<html><body><h1>Enhanced security</h1><p>Confirm your e-mail address to protect your login.</p>"
                    + "<form method=\"post\" action=\"/MobileResidentEvremexOnePostback.aspx\">"
                    + "<input type=\"hidden\" name=\"key\" value=\"" + r.get("key") + "\">"
                    + "<button type=\"submit\">Confirm</button></form></body></html>";
        });

        p.page("/MobileResidentEvremexOnePostback.aspx", r -> {
            Row d = p.find("profileDetail", "y1Key", r.get("key"));
            if (d == null || r.get("key").isEmpty())
                return "<html><body><p>This link is no longer valid.</p></body></html>";
            d.set("y1Key", "").set("ShowY1OptIn", "false").set("Y1ProfileUrl", p.base() + "/y1/profile?profile=" + d.s("profileId"));
            return "<html><body><p>Enhanced security is on.</p></body></html>";
        });

        p.page("/y1/profile", r -> "<html><body><h1>Your secure login</h1><p>Enhanced security is on.</p></body></html>");

        // ---- custom tables -------------------------------------------------------------------
        p.on("GetProfileCustomTables", r -> {
            Row pf = r.requireProfile();
            Xml x = Xml.root("CustomTables");
            for (Row t : p.where("customTable", "propertyId", pf.s("propertyId"))) {
                x.open("CustomTable").add("TableName", t.s("name")).add("TableDisplayName", t.s("displayName"))
                        .add("RecordId", recordId(p, pf, t));
                for (Row c : columns(p, t))
                    x.open("Column").add("Name", c.s("name")).add("Description", c.s("description")).add("Type", c.s("type"))
                            .add("IsMandatory", c.b("mandatory")).add("ListOptions", c.s("options"))
                            .add("TextLength", c.s("textLength")).add("TextType", c.s("textType"))
                            .add("TextDecimalCount", c.s("decimals")).add("Data", value(p, pf, c)).close();
                x.close();
            }
            return x.toString();
        });

        p.on("SaveProfileCustomTables", r -> {
            Row pf = r.requireProfile();
            int count = r.i("TableCount");
            for (int i = 0; i < count; i++) {
                Row t = null;
                for (Row c : p.where("customTable", "propertyId", pf.s("propertyId")))
                    if (c.s("name").equals(r.get("TableName" + i)))
                        t = c;
                if (t == null)
                    throw new Portal.Fail("Unknown table " + r.get("TableName" + i) + ".", 400);
                for (Row c : columns(p, t)) {
                    if (c.s("type").equalsIgnoreCase("Label") || !r.form.containsKey(c.s("name")))
                        continue;
                    String v = r.get(c.s("name")).trim();
                    if (c.b("mandatory") && v.isEmpty())
                        throw new Portal.Fail(c.s("description") + " is required.", 400);
                    if (c.s("type").equalsIgnoreCase("List") && !v.isEmpty() && !List.of(c.s("options").split("\\^")).contains(v))
                        throw new Portal.Fail(c.s("description") + ": unknown option " + v + ".", 400);
                    if (c.i("textLength") > 0 && v.length() > c.i("textLength"))
                        throw new Portal.Fail(c.s("description") + " is too long.", 400);
                    Row data = null;
                    for (Row dv : p.where("customData", "profileId", pf.s("id")))
                        if (dv.s("column").equals(c.s("name")))
                            data = dv;
                    if (data == null)
                        data = p.insert("customData", new Row().set("profileId", pf.s("id")).set("column", c.s("name")));
                    data.set("value", v);
                }
                if (recordId(p, pf, t).equals("0"))
                    p.insert("customRecord", new Row().set("profileId", pf.s("id")).set("table", t.s("name")));
            }
            return Xml.root("Result").add("Success", true).toString();
        });

        // ---- push-notification subscriptions -------------------------------------------------
        p.on("GetPushNotificationSettings", r -> {
            Row s = pushSetting(p, r.requireProfile());
            return Xml.root("PushNotificationSettings")
                    .add("bSubscribeToAnnouncements", s.b("announcements")).add("bSubscribeToEvents", s.b("events"))
                    .add("bSubscribeToWallPosts", s.b("wallPosts")).add("bSubscribeToConcierge", s.b("concierge"))
                    .add("bSubscribeToSmartHome", s.b("smartHome")).toString();
        });

        p.on("SetPushNotificationSettings", r -> {
            Row s = pushSetting(p, r.requireProfile());
            s.set("announcements", r.b("bSubscribeToAnnouncements")).set("events", r.b("bSubscribeToEvents"))
                    .set("wallPosts", r.b("bSubscribeToBulletinBoard")).set("concierge", r.b("bSubscribeToConcierge"))
                    .set("smartHome", r.b("bSubscribeToSmartHome"));
            return Xml.root("Result").add("Success", true).toString();
        });
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** The resident's editable record, created on first use. */
    private static Row detail(Portal p, Row pf) {
        Row d = p.find("profileDetail", "profileId", pf.s("id"));
        return d != null ? d : p.insert("profileDetail", new Row().set("profileId", pf.s("id")));
    }

    private static Row pushSetting(Portal p, Row pf) {
        Row s = p.find("pushSetting", "profileId", pf.s("id"));
        if (s == null)
            s = p.insert("pushSetting", new Row().set("profileId", pf.s("id")));
        for (String k : new String[]{"announcements", "events", "wallPosts", "concierge", "smartHome"})
            if (s.s(k).isEmpty())
                s.set(k, true);
        return s;
    }

    private static List<Row> columns(Portal p, Row table) {
        List<Row> cols = p.where("customColumn", "table", table.s("name"));
        cols.sort(Comparator.comparingInt(c -> c.i("order")));
        return cols;
    }

    private static String value(Portal p, Row pf, Row column) {
        for (Row dv : p.where("customData", "profileId", pf.s("id")))
            if (dv.s("column").equals(column.s("name")))
                return dv.s("value");
        return "";
    }

    /** The resident's record of the table (0 until something is saved in it). */
    private static String recordId(Portal p, Row pf, Row table) {
        for (Row rec : p.where("customRecord", "profileId", pf.s("id")))
            if (rec.s("table").equals(table.s("name")))
                return rec.s("id");
        return "0";
    }

    private static String mdy(String iso) {
        return iso.isEmpty() ? "" : LocalDate.parse(iso).format(MDY);
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
