/*
 * Stand-in portal (not the real web service): the requests of the app's Community part.
 * Tables (seeded under the community header of data.txt, keyed by propertyId or profileId):
 * announcement (popup=true: shown as a pop-up after sign-in), announcementHidden, bbCategory, bbPost,
 * bbImage, bbComment, bbMessage, event (day = days from today), rsvp (one invitation of a profile; day,
 * hour, hours), faq, teamMember, contact, notification (pushes sent; at = yyyy-MM-dd HH:mm:ss UTC),
 * advocacyConfig, advocacyFaq, advocacy (a resident's profile), review.
 */
package portal;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class PortalCommunity {

    private static final DateTimeFormatter MDY = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US);
    private static final DateTimeFormatter ISO_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);

    private PortalCommunity() {
    }

    static void register(Portal p) {
        // ---- announcements -------------------------------------------------------------------
        p.on("GetPropertyAnnouncements", r -> {
            Row pf = r.requireProfile();
            boolean popUps = r.b("IsForPopUps");
            Xml x = Xml.root("Announcements");
            for (Row a : p.where("announcement", "propertyId", pf.s("propertyId"))) {
                if (popUps && (!a.b("popup") || hidden(p, pf, a)))
                    continue;
                if (!popUps && a.b("popup") && a.s("type").equals("2"))
                    continue; // event-based messages exist only as pop-ups
                x.open("Announcement").add("AnnouncementId", a.s("id")).add("MessageId", a.s("messageId").isEmpty() ? "0" : a.s("messageId"))
                        .add("Title", a.s("title")).add("Description", a.s("description"))
                        .add("DisableOptOut", a.b("disableOptOut")).add("AnnouncementType", a.s("type").isEmpty() ? "1" : a.s("type"))
                        .add("EventType", a.s("eventType").isEmpty() ? "0" : a.s("eventType"))
                        .add("RSVPInviteId", a.s("rsvpInviteId").isEmpty() ? "0" : a.s("rsvpInviteId")).close();
            }
            return x.toString();
        });

        p.on("HidePropertyAnnouncement", r -> {
            Row pf = r.requireProfile();
            List<String[]> pairs = new ArrayList<>();
            pairs.add(new String[]{r.get("AnnouncementId"), r.get("MessageId")});
            String[] ids = r.get("AnnouncementIds").split("\\^"), msgs = r.get("MessageIds").split("\\^");
            for (int i = 0; i < ids.length; i++)
                pairs.add(new String[]{ids[i], i < msgs.length ? msgs[i] : "0"});
            for (String[] pair : pairs) {
                String id = pair[0].trim();
                if (id.isEmpty() || id.equals("0"))
                    continue;
                Row a = p.find("announcement", "id", id);
                if (a == null || !a.s("propertyId").equals(pf.s("propertyId")) || hidden(p, pf, a))
                    continue;
                p.insert("announcementHidden", new Row().set("profileId", pf.s("id")).set("announcementId", id)
                        .set("messageId", pair[1].trim()));
            }
            return ok();
        });

        // ---- bulletin board ------------------------------------------------------------------
        p.on("GetBulletinBoard", r -> {
            Row pf = r.requireProfile();
            String me = r.requireUser().s("id");
            Xml x = Xml.root("BulletinBoard");
            List<Row> posts = new ArrayList<>(p.where("bbPost", "propertyId", pf.s("propertyId")));
            posts.sort(Comparator.comparingLong((Row b) -> b.l("id")).reversed());
            for (Row post : posts) {
                boolean mine = post.s("userId").equals(me);
                if (!mine && post.i("status") != 1)
                    continue;
                Row poster = p.find("user", "id", post.s("userId"));
                Row cat = p.find("bbCategory", "id", post.s("categoryId"));
                x.open("Post").add("PostId", post.s("id")).add("PostStatus", post.s("status"))
                        .add("PostMessage", post.s("message"))
                        .add("PosterPmUserExId", post.s("userId")).add("PosterPmUserExIdStr", dmKey(post.s("userId")))
                        .add("PosterFirstName", poster == null ? "" : poster.s("firstName"))
                        .add("PosterLastName", poster == null ? "" : poster.s("lastName"))
                        .add("PosterAllowDM", poster != null && !poster.s("allowDM").equalsIgnoreCase("false"))
                        .add("PostCreatedDate", post.s("created"))
                        .add("PostCategoryId", post.s("categoryId")).add("PostCategoryName", cat == null ? "" : cat.s("name"));
                x.open("Images");
                for (Row img : p.where("bbImage", "postId", post.s("id")))
                    x.open("Image").add("ImageCaption", img.s("caption"))
                            .add("ImageData", p.base() + "/bulletinboard/image?id=" + img.s("id")).close();
                x.close().open("Comments");
                for (Row c : p.where("bbComment", "postId", post.s("id"))) {
                    if (c.i("status") != 1 && !c.s("userId").equals(me))
                        continue;
                    Row author = p.find("user", "id", c.s("userId"));
                    x.open("Comment").add("CommentStatus", c.s("status")).add("CommentMessage", c.s("message"))
                            .add("CommenterPmUserExId", c.s("userId")).add("CommenterPmUserExIdStr", dmKey(c.s("userId")))
                            .add("CommenterFirstName", author == null ? "" : author.s("firstName"))
                            .add("CommenterLastName", author == null ? "" : author.s("lastName"))
                            .add("CommenterAllowDM", author != null && !author.s("allowDM").equalsIgnoreCase("false"))
                            .add("CommentCreatedDate", c.s("created")).close();
                }
                x.close().close();
            }
            for (Row c : p.where("bbCategory", "propertyId", pf.s("propertyId")))
                x.open("Category").add("CategoryId", c.s("id")).add("CategoryName", c.s("name")).close();
            return x.toString();
        });

        p.on("SaveBulletinBoardPost", r -> {
            Row pf = r.requireProfile();
            Row u = r.requireUser();
            String message = r.get("PostMessage").trim();
            if (message.isEmpty())
                throw new Portal.Fail("Please enter a message for your post.", 400);
            String category = r.get("PostCategoryId");
            if (!category.isEmpty() && p.find("bbCategory", "id", category) == null)
                throw new Portal.Fail("Unknown category.", 400);
            Row post;
            if (r.l("PostId") == 0) {
                post = p.insert("bbPost", new Row().set("propertyId", pf.s("propertyId")).set("userId", u.s("id"))
                        .set("created", LocalDate.now().format(MDY)));
            } else {
                post = p.find("bbPost", "id", r.get("PostId"));
                if (post == null || !post.s("userId").equals(u.s("id")))
                    throw new Portal.Fail("This post cannot be edited.", 400);
                if (post.i("status") == 1)
                    throw new Portal.Fail("An approved post cannot be edited.", 400);
            }
            // a new or re-submitted post waits for the moderator's approval
            post.set("message", message).set("categoryId", category).set("status", 3);
            for (int n = 1; n <= r.i("PostImageCount"); n++) {
                String data = r.get("PostImageFileData" + n);
                if (data.isEmpty())
                    continue; // a photo kept from before is sent again without its data
                p.insert("bbImage", new Row().set("postId", post.s("id")).set("caption", r.get("PostImageFileName" + n))
                        .set("extension", r.get("PostImageFileExtension" + n)).set("data", data));
            }
            return ok();
        });

        p.on("SaveBulletinBoardComment", r -> {
            r.requireProfile();
            Row u = r.requireUser();
            Row post = p.find("bbPost", "id", r.get("PostId"));
            if (post == null || post.i("status") != 1)
                throw new Portal.Fail("Comments can only be added to approved posts.", 400);
            String message = r.get("CommentMessage").trim();
            if (message.isEmpty())
                throw new Portal.Fail("Please enter a comment.", 400);
            p.insert("bbComment", new Row().set("postId", post.s("id")).set("userId", u.s("id")).set("message", message)
                    .set("status", 1).set("created", LocalDate.now().format(MDY)));
            return ok();
        });

        p.on("SaveBulletinBoardMessage", r -> {
            Row u = r.requireUser();
            String key = r.get("MessageAuthorIdEncrypted");
            Row to = key.startsWith("dm") ? p.find("user", "id", key.substring(2)) : null;
            if (to == null)
                throw new Portal.Fail("The recipient could not be found.", 400);
            if (r.get("MessageContent").trim().isEmpty())
                throw new Portal.Fail("Please enter a message.", 400);
            p.insert("bbMessage", new Row().set("fromUserId", u.s("id")).set("toUserId", to.s("id"))
                    .set("subject", r.get("MessageSubject")).set("message", r.get("MessageContent")));
            p.send(to.s("username"), r.get("MessageSubject"),
                    r.get("MessageContent") + "\n\n(from " + u.s("firstName") + " " + u.s("lastName") + " on the bulletin board)");
            return ok();
        });

        p.page("/bulletinboard/image", r -> {
            Row img = p.find("bbImage", "id", r.get("id"));
            return img == null ? "" : "<img src=\"data:image/jpeg;base64," + img.s("data") + "\">";
        });

        // ---- events and RSVPs ----------------------------------------------------------------
        p.on("GetPropertyEvents", r -> {
            Row pf = r.requireProfile();
            Xml x = Xml.root("Events");
            for (Row e : p.where("event", "propertyId", pf.s("propertyId")))
                x.open("Event").add("Description", e.s("description"))
                        .add("EventDate", LocalDate.now().plusDays(e.i("day")).format(MDY))
                        .add("StartTime", e.s("start")).add("EndTime", e.s("end")).close();
            return x.toString();
        });

        p.on("GetRSVPEvents", r -> {
            Row pf = r.requireProfile();
            Xml x = Xml.root("Events");
            for (Row v : p.where("rsvp", "profileId", pf.s("id"))) {
                LocalDateTime start = LocalDate.now().plusDays(v.i("day")).atTime(v.i("hour"), 0);
                LocalDateTime end = start.plusHours(Math.max(1, v.i("hours")));
                DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm:ss a", Locale.US);
                x.open("Event").add("InvitationId", v.s("id")).add("EventId", v.s("eventId")).add("Name", v.s("name"))
                        .add("Description", enc(v.s("description"))).add("Location", v.s("location"))
                        .add("StartDate", start.format(f)).add("EndDate", end.format(f))
                        .add("HasRSVP", v.b("hasRSVP")).add("MaxGuests", v.s("maxGuests"))
                        .add("NumOfGuests", v.s("numOfGuests").isEmpty() ? "0" : v.s("numOfGuests")).close();
            }
            return x.toString();
        });

        // the app's RSVP save (PropertyRSVPSaveWs)
        p.on("SaveRSVPEvent", r -> {
            Row pf = r.requireProfile();
            Row v = p.find("rsvp", "id", r.get("InvitationId"));
            if (v == null || !v.s("profileId").equals(pf.s("id")) || !v.s("eventId").equals(r.get("EventId")))
                throw new Portal.Fail("This invitation could not be found.", 400);
            if (v.b("hasRSVP"))
                throw new Portal.Fail("You have already answered this invitation.", 400);
            int guests = r.i("NumOfGuests");
            if (guests < 1 || guests > Math.max(1, v.i("maxGuests")))
                throw new Portal.Fail("Please choose between 1 and " + Math.max(1, v.i("maxGuests")) + " guests.", 400);
            v.set("hasRSVP", true).set("numOfGuests", guests);
            return ok();
        });

        // ---- FAQ, team, contacts -------------------------------------------------------------
        p.on("GetFAQs", r -> {
            Row pf = r.requireProfile();
            Xml x = Xml.root("Result").open("FAQs");
            for (Row f : sorted(p.where("faq", "propertyId", pf.s("propertyId"))))
                x.open("FAQ").add("Question", f.s("question")).add("Answer", f.s("answer")).close();
            return x.close().add("CustomNarrative", enc(property(p, pf).s("faqNarrative"))).toString();
        });

        p.on("GetMeetTheTeam", r -> {
            Row pf = r.requireProfile();
            Xml x = Xml.root("Members");
            for (Row m : sorted(p.where("teamMember", "propertyId", pf.s("propertyId"))))
                x.open("Member").add("Id", m.s("id")).add("Name", m.s("name")).add("Title", m.s("title"))
                        .add("Biography", m.s("biography")).add("Thumbnail", m.s("thumbnail")).add("Order", m.s("order")).close();
            return x.toString();
        });

        p.on("GetResidentContacts", r -> {
            Row pf = r.requireProfile();
            Xml x = Xml.root("Contacts");
            for (Row c : p.where("contact", "propertyId", pf.s("propertyId")))
                x.open("Contact").add("Id", c.s("id")).add("Name", c.s("name")).add("Title", c.s("title"))
                        .add("Email", c.s("email")).add("Phone", c.s("email").isEmpty() ? c.s("phone") : "").close();
            return x.add("CustomNarrative", enc(property(p, pf).s("contactNarrative"))).toString();
        });

        p.on("SendEmailToContact", r -> {
            Row pf = r.requireProfile();
            Row u = r.requireUser();
            Row contact = null;
            for (Row c : p.where("contact", "propertyId", pf.s("propertyId")))
                if (!c.s("email").isEmpty() && c.s("email").equalsIgnoreCase(r.get("ContactEmail")))
                    contact = c;
            if (contact == null)
                throw new Portal.Fail("This contact cannot be reached by e-mail.", 400);
            if (r.get("EmailSubject").trim().isEmpty() || r.get("EmailBody").trim().isEmpty())
                throw new Portal.Fail("Please enter a subject and a message.", 400);
            p.send(contact.s("email"), r.get("EmailSubject"),
                    r.get("EmailBody") + "\n\nFrom " + u.s("firstName") + " " + u.s("lastName") + " <" + u.s("username")
                            + ">, unit " + pf.s("unit"));
            return ok();
        });

        // ---- notification history ------------------------------------------------------------
        p.on("GetPushNotificationHistory", r -> {
            Row pf = r.requireProfile();
            Xml x = Xml.root("Notifications");
            DateTimeFormatter f = DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.US);
            for (Row n : p.where("notification", "profileId", pf.s("id")))
                x.open("Notification").add("Message", enc(n.s("message")))
                        .add("Date", LocalDateTime.parse(n.s("at"), ISO_TIME).format(f)).close();
            return x.toString();
        });

        // ---- resident advocacy ---------------------------------------------------------------
        p.on("GetAdvocacyInfo", r -> {
            Row pf = r.requireProfile();
            Row cfg = p.find("advocacyConfig", "propertyId", pf.s("propertyId"));
            if (cfg == null)
                throw new Portal.Fail("Resident advocacy is not offered at this property.", 400);
            Row a = p.find("advocacy", "profileId", pf.s("id"));
            boolean has = a != null;
            if (a == null)
                a = new Row();
            Xml x = Xml.root("AdvocacyInfo")
                    .add("AvailableInterests", cfg.s("interests")).add("AvailablePetTypes", cfg.s("pets"))
                    .add("AvailableCommuteTypes", cfg.s("commute"))
                    .add("NickName", a.s("displayName")).add("SMSPhoneNumber", a.s("smsPhone"))
                    .add("ProfilePhotoUrl", enc(a.s("photo").isEmpty() ? "" : p.base() + "/advocacy/photo?profile=" + pf.s("id")))
                    .add("HasAdvocacyProfile", has).add("BedCount", cfg.s("bedCount"))
                    .add("Interests", a.s("interests")).add("Pets", a.s("pets")).add("Commute", a.s("commute"))
                    .add("IsInvited", true).add("IsActive", a.b("active")).add("DisableProfilePhoto", cfg.b("disablePhoto"))
                    .open("AdvocacyFAQs");
            for (Row f : sorted(p.where("advocacyFaq", "propertyId", pf.s("propertyId"))))
                x.open("AdvocacyFAQ").add("Title", f.s("title")).add("Description", f.s("description")).close();
            return x.toString();
        });

        p.on("SaveAdvocacyInfo", r -> {
            Row pf = r.requireProfile();
            if (p.find("advocacyConfig", "propertyId", pf.s("propertyId")) == null)
                throw new Portal.Fail("Resident advocacy is not offered at this property.", 400);
            boolean active = r.b("IsActive");
            if (active && r.get("DisplayName").trim().isEmpty())
                throw new Portal.Fail("Please enter a display name.", 400);
            Row a = p.find("advocacy", "profileId", pf.s("id"));
            if (a == null)
                a = p.insert("advocacy", new Row().set("profileId", pf.s("id")));
            a.set("displayName", r.get("DisplayName")).set("smsPhone", r.get("SMSPhoneNumber"))
                    .set("commute", r.get("CommuteInfo")).set("pets", r.get("PetInfo")).set("interests", r.get("Interests"))
                    .set("active", active);
            if (r.has("ProfilePhoto"))
                a.set("photo", r.get("ProfilePhoto"));
            return ok();
        });

        p.page("/advocacy/photo", r -> {
            Row a = p.find("advocacy", "profileId", r.get("profile"));
            return a == null ? "" : "<img src=\"data:image/jpeg;base64," + a.s("photo") + "\">";
        });

        // ---- property review -----------------------------------------------------------------
        p.on("SavePropertyReview", r -> {
            Row pf = r.requireProfile();
            if (r.get("ReviewMessage").trim().isEmpty())
                throw new Portal.Fail("Please write a few words about your home.", 400);
            Row review = p.insert("review", new Row().set("profileId", pf.s("id")).set("propertyId", pf.s("propertyId"))
                    .set("title", r.get("ReviewTitle")).set("name", r.get("ReviewName")).set("email", r.get("ReviewEmail"))
                    .set("message", r.get("ReviewMessage")));
            for (int n = 1; n <= r.i("ReviewCategoryCount"); n++) {
                int rating = r.i("ReviewRating" + n);
                if (rating < 1 || rating > 5)
                    throw new Portal.Fail("Each rating must be from 1 to 5 stars.", 400);
                review.set("rating:" + r.get("ReviewCategoryName" + n), rating);
            }
            // the next sign-in tells the app the review is done
            pf.set("HasSubmittedPropertyReview", "true");
            return ok();
        });
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static boolean hidden(Portal p, Row pf, Row a) {
        for (Row h : p.where("announcementHidden", "profileId", pf.s("id")))
            if (h.s("announcementId").equals(a.s("id")))
                return true;
        return false;
    }

    /** The opaque id under which the app names a resident it sends a direct message to. */
    private static String dmKey(String userId) {
        return "dm" + userId;
    }

    private static List<Row> sorted(List<Row> rows) {
        rows.sort(Comparator.comparingInt(b -> b.i("order")));
        return rows;
    }

    private static Row property(Portal p, Row pf) {
        Row pr = p.find("property", "id", pf.s("propertyId"));
        return pr == null ? new Row() : pr;
    }

    private static String ok() {
        return Xml.root("Result").add("Success", true).toString();
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
