/*
 * Stand-in portal (not the real web service): the requests of the app's Frame part — the menu
 * set (drawer and home tiles), translations, custom pages, the home-screen widget, feedback and
 * the push token.
 *
 * Tables: menuSet (propertyId, useDefault), menuItem (propertyId, hmy, caption, key, parent, order,
 * type, themeItem, icon, tile), translation (language, original, translated, propertyId optional),
 * customPage (propertyId, hmy, caption, data, url, deepLink, type), feedback (profileId, message,
 * date), pushToken (userId, profileId, token) and localPage (path, html: a page served as is). The widget reads the balance of the payments
 * part and the first announcement / next event of the community part (its tables announcement and
 * event). For the sign-in reply of the account part: profileLink (propertyId or profileId, then the
 * profile fields it adds, such as the addresses the drawer's entries open) and service (propertyId,
 * type, caption, url, menuOption: the resident services of the drawer).
 */
package portal;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class PortalFrame {

    private PortalFrame() {
    }

    static void register(Portal p) {
        // plain local pages that custom pages and web pages of the seed point at
        for (Row page : p.table("localPage")) {
            String html = page.s("html");
            p.page(page.s("path"), r -> html);
        }

        p.on("GetMenuSet", r -> {
            Row profile = r.requireProfile();
            String propertyId = profile.s("propertyId");
            Row set = p.find("menuSet", "propertyId", propertyId);
            Xml x = Xml.root("Result").open("MenuSet");
            if (set == null || set.b("useDefault")) {
                return x.add("bUseDefaultMenuSet", 1).toString();
            }
            x.add("bUseDefaultMenuSet", 0);
            List<Row> items = p.where("menuItem", "propertyId", propertyId);
            items.sort(Comparator.comparingInt(m -> m.i("order")));
            for (Row section : items) {
                if (section.l("parent") != 0)
                    continue;
                // the first item of a section is its header, the others its entries
                x.open("MenuSection");
                menuItem(x, section);
                for (Row item : items)
                    if (item.l("parent") == section.l("hmy"))
                        menuItem(x, item);
                x.close();
            }
            return x.toString();
        });

        p.on("GetTranslations", r -> {
            Row profile = r.requireProfile();
            String language = r.get("language").toLowerCase();
            Xml x = Xml.root("Result").open("Translations");
            for (Row t : p.table("translation")) {
                String lang = t.s("language").toLowerCase();
                boolean sameLanguage = !lang.isEmpty() && (language.equals(lang) || language.startsWith(lang + "-")
                        || language.startsWith(lang + "_"));
                boolean sameProperty = t.s("propertyId").isEmpty() || t.s("propertyId").equals(profile.s("propertyId"));
                if (sameLanguage && sameProperty)
                    x.open("Translation").add("Original", t.s("original")).add("Translated", t.s("translated")).close();
            }
            return x.toString();
        });

        p.on("GetCustomPages", r -> {
            Row profile = r.requireProfile();
            Xml x = Xml.root("Result").open("CustomPages");
            for (Row c : p.where("customPage", "propertyId", profile.s("propertyId"))) {
                x.open("CustomPage")
                        .add("hmy", c.s("hmy"))
                        .add("Caption", c.s("caption"))
                        .add("Data", enc(c.s("data")))
                        .add("Url", enc(pageUrl(p, c.s("url"))))
                        .add("IsDeepLink", c.b("deepLink") ? 1 : 0)
                        .add("Type", c.s("type").isEmpty() ? "CustomPage" : c.s("type"))
                        .close();
            }
            return x.toString();
        });

        p.on("GetWidgetInfo", r -> {
            Row profile = r.requireProfile();
            Row config = PortalPayments.config(p, profile);
            Xml x = Xml.root("Result")
                    .add("AccountBalance", PortalPayments.plain(PortalPayments.balance(p, profile)))
                    .add("HidePaymentSection", config.b("hidePaymentSection") ? "true" : "false")
                    .add("CurrencyCode", enc(config.s("currency").isEmpty() ? "USD" : config.s("currency")));
            Row announcement = firstAnnouncement(p, profile.s("propertyId"));
            if (announcement != null) {
                x.open("Announcement")
                        .add("AnnouncementTitle", announcement.s("title"))
                        .add("AnnouncementDescription", plain(announcement.s("description")))
                        .close();
            }
            Row event = nextEvent(p, profile.s("propertyId"));
            if (event != null) {
                x.open("Event")
                        .add("EventDescription", plain(event.s("description")))
                        .add("EventDate", LocalDate.now().plusDays(event.i("day")).format(DateTimeFormatter.ofPattern("M/d/yyyy")))
                        .close();
            }
            return x.toString();
        });

        p.on("SendFeedback", r -> {
            Row profile = r.requireProfile();
            String message = r.get("FeedbackMessage").trim();
            if (message.isEmpty())
                throw new Portal.Fail("Please enter your feedback.", 400);
            p.insert("feedback", new Row().set("profileId", profile.s("id")).set("message", message)
                    .set("date", LocalDate.now().toString()));
            return Xml.root("Result").add("Success", "true").toString();
        });

        p.on("SetPushNotificationToken", r -> {
            Row user = r.requireUser();
            Row profile = r.requireProfile();
            String token = r.get("NotificationToken").trim();
            if (token.isEmpty())
                throw new Portal.Fail("Missing notification token.", 500);
            // one token a device: a token moves to the user who registers it last
            p.table("pushToken").removeIf(t -> t.s("token").equals(token));
            p.insert("pushToken", new Row().set("userId", user.s("id")).set("profileId", profile.s("id")).set("token", token));
            return Xml.root("Result").add("Success", "true").toString();
        });
    }

    /** Adds the profileLink fields of the profile's property, then of the profile itself (a path is a page here). */
    static void links(Portal p, Row profile, Map<String, String> flags) {
        List<Row> rows = new ArrayList<>();
        for (Row link : p.where("profileLink", "propertyId", profile.s("propertyId")))
            if (link.s("profileId").isEmpty())
                rows.add(link);
        rows.addAll(p.where("profileLink", "profileId", profile.s("id")));
        for (Row link : rows)
            link.forEach((k, v) -> {
                if (Character.isUpperCase(k.charAt(0)))
                    flags.put(k, pageUrl(p, v));
            });
    }

    /** The Services block of a profile in the sign-in reply (LoginWs: RS_ServiceDetail). */
    static void services(Portal p, Row profile, Xml x) {
        List<Row> services = p.where("service", "propertyId", profile.s("propertyId"));
        if (services.isEmpty())
            return;
        x.open("Services");
        for (Row s : services)
            x.open("RS_ServiceDetail").add("ServiceType", s.s("type")).add("ServiceAPIUrl", enc(pageUrl(p, s.s("url"))))
                    .add("ServiceCaption", s.s("caption")).add("MenuOption", s.i("menuOption")).close();
        x.close();
    }

    private static void menuItem(Xml x, Row m) {
        x.open("MenuItem")
                .add("Hmy", m.l("hmy"))
                .add("Caption", m.s("caption"))
                .add("Key", m.s("key"))
                .add("hParent", m.l("parent"))
                .add("iOrder", m.i("order"))
                .add("hThemeMenuItem", m.l("themeItem"))
                .add("iType", m.i("type"))
                .add("Icon", m.s("icon"))
                .add("IsTile", m.b("tile") ? 1 : 0)
                .close();
    }

    /** A page path of the seed ("/page/x") is served by this portal. */
    static String pageUrl(Portal p, String url) {
        return url.startsWith("/") ? p.base() + url : url;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** The first announcement of the property's list (the community part's table; event pop-ups excluded). */
    private static Row firstAnnouncement(Portal p, String propertyId) {
        for (Row a : p.where("announcement", "propertyId", propertyId))
            if (!(a.b("popup") && a.s("type").equals("2")))
                return a;
        return null;
    }

    /** The property's next event from today on (community table event: day = days from today). */
    private static Row nextEvent(Portal p, String propertyId) {
        List<Row> coming = new ArrayList<>();
        for (Row e : p.where("event", "propertyId", propertyId))
            if (e.i("day") >= 0)
                coming.add(e);
        coming.sort(Comparator.comparingInt(e -> e.i("day")));
        return coming.isEmpty() ? null : coming.get(0);
    }

    /** The widget shows plain text: the HTML of the community rows without its tags. */
    private static String plain(String html) {
        return html.replaceAll("<[^>]*>", "").trim();
    }
}
