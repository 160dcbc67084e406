/*
 * Stand-in portal (not the real web service): the requests of the app's Requests part, that is
 * maintenance requests (work orders) and leasing-office requests.
 * Tables: wo (one request: id = the WOId, profileId, kind Maintenance|LeaseOffice, status, dates...),
 * woImage / woVoice (attachments of a request, in order), woUdf (its user-defined field values),
 * woFollowUp, woSignature, woLog (self-resolved requests), and the look-ups of a property:
 * woLookup (one row per propertyId and kind: caret lists, narratives and the settings the list
 * replies carry, named as the app reads them), woSubcategory, woUdfField, woSolution (the
 * recommendations offered for a description keyword) and woProperty (properties, units and
 * occupants a profile may file for: one row per occupant).
 */
package portal;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registers the maintenance and leasing-office request handlers on a Portal. create checks the
 * description, checks the category against the property's caret-separated look-up list when both
 * are given, and checks any occupant against the profile's woProperty rows; it then inserts the
 * images, voice memos and user-defined values before the wo row itself. ownWorkOrder answers code
 * 300 for any WOId that is not the signed-in profile's, and the attachment, follow-up, signature
 * and rating handlers go through it. A request counts as completed only when dtCompleted is set
 * and its status or voyagerStatus equals COMPLETED, ignoring case, and this gates signing, rating,
 * the rating list and the open-only list. When no woLookup row matches, lookUp returns an empty
 * Row, so list replies fall back to the SETTINGS defaults.
 */
final class PortalRequests {

    static final String MAINTENANCE = "Maintenance";
    static final String LEASE_OFFICE = "LeaseOffice";
    static final String COMPLETED = "Work Completed";

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    private static final DateTimeFormatter MDY = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US);
    private static final DateTimeFormatter MMDDYYYY = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US);

    /** The settings the list replies carry when the property's look-up row does not name them. */
    private static final String[][] SETTINGS = {
            {"IsWOAllowed", "1"}, {"IsWOAttachmentAllowed", "true"}, {"IsWOHistoryDisabled", "false"},
            {"ShowFullDescription", "true"}, {"ShowPriority", "true"}, {"ShowFollowUp", "true"},
            {"HideAccessInstruction", "false"}, {"PermissionToEnter", "3"},
    };

    private PortalRequests() {
    }

    static void register(Portal p) {
        p.on("GetWOLookUpList", r -> lookUps(p, r));
        p.on("CreateWorkOrder", r -> create(p, r, MAINTENANCE));
        p.on("CreateLeasingOfficeRequest", r -> create(p, r, LEASE_OFFICE));
        p.on("GetWorkOrdersOpen", r -> list(p, r, MAINTENANCE, true));
        p.on("GetWorkOrders", r -> list(p, r, MAINTENANCE, false));
        p.on("GetLeasingOfficeRequests", r -> list(p, r, LEASE_OFFICE, false));

        p.on("GetWOImages", r -> {
            Row wo = ownWorkOrder(p, r, r.get("WOId"));
            Xml x = Xml.root("Result").open("WOImages");
            for (Row img : p.where("woImage", "woId", wo.s("id")))
                x.add("WOImage", img.s("data"));
            return x.toString();
        });
        p.on("GetWOVoiceCount", r -> {
            Row wo = ownWorkOrder(p, r, r.get("WOId"));
            return Xml.root("Result").add("VoiceCount", p.where("woVoice", "woId", wo.s("id")).size()).toString();
        });
        p.on("GetWOVoiceById", r -> {
            Row wo = ownWorkOrder(p, r, r.get("WOId"));
            List<Row> voices = p.where("woVoice", "woId", wo.s("id"));
            int index = r.i("WOVoiceId");
            if (index < 0 || index >= voices.size())
                throw new Portal.Fail("The voice memo was not found.", 300);
            return Xml.root("Result").add("WOVoice", voices.get(index).s("data")).toString();
        });

        p.on("GetWorkOrderFollowUp", r -> {
            Row wo = ownWorkOrder(p, r, r.get("workOrderId"));
            Xml x = Xml.root("Result").open("WorkOrderFollowUps");
            for (Row f : p.where("woFollowUp", "woId", wo.s("id")))
                x.open("WorkOrderFollowUp").add("Date", f.s("date")).add("Content", f.s("content")).close();
            return x.toString();
        });
        p.on("AddWorkOrderFollowUp", r -> {
            Row wo = ownWorkOrder(p, r, r.get("workOrderId"));
            String content = r.get("content").trim();
            if (content.isEmpty())
                throw new Portal.Fail("Please enter a message.", 400);
            p.insert("woFollowUp", new Row().set("woId", wo.s("id")).set("date", LocalDate.now().format(MMDDYYYY))
                    .set("content", content).set("isMaintenance", r.b("IsMaintenanceRequest")));
            return Xml.root("Result").add("Success", "true").toString();
        });

        p.on("UploadWOSignature", r -> {
            Row wo = ownWorkOrder(p, r, r.get("WOId"));
            String image = r.get("WOSignature").replaceAll("\\s", "");
            if (image.isEmpty())
                throw new Portal.Fail("The signature is missing.", 400);
            if (!isCompleted(wo))
                throw new Portal.Fail("Only a completed request can be signed.", 400);
            Row user = r.requireUser();
            p.table("woSignature").removeIf(s -> s.s("woId").equals(wo.s("id")));
            p.insert("woSignature", new Row().set("woId", wo.s("id")).set("data", image));
            wo.set("signerName", (user.s("firstName") + " " + user.s("lastName")).trim());
            wo.set("signDate", LocalDateTime.now().withNano(0).format(ISO));
            return Xml.root("Result").add("Success", "true").toString();
        });

        p.on("GetWOForRating", r -> {
            Row profile = r.requireProfile();
            Xml x = Xml.root("Result").open("WOs");
            for (Row wo : p.where("wo", "profileId", profile.s("id")))
                if (wo.s("kind").equals(MAINTENANCE) && isCompleted(wo) && wo.i("tenantRating") <= 0)
                    workOrder(x, wo);
            return x.toString();
        });
        p.on("UpdateWORating", r -> {
            Row wo = ownWorkOrder(p, r, r.get("WOId"));
            int rating = r.i("WORating");
            if (rating < 1 || rating > 5)
                throw new Portal.Fail("The rating must be from 1 to 5.", 400);
            if (!isCompleted(wo))
                throw new Portal.Fail("Only a completed request can be rated.", 400);
            wo.set("tenantRating", rating);
            return Xml.root("Result").add("Success", "true").toString();
        });

        p.on("GetVirtuosoRecommendations", r -> {
            Row profile = r.requireProfile();
            String description = r.get("FullDesc").toLowerCase(Locale.US);
            Row found = null;
            for (Row s : p.where("woSolution", "propertyId", profile.s("propertyId")))
                if (!s.s("keyword").isEmpty() && description.contains(s.s("keyword").toLowerCase(Locale.US))) {
                    found = s;
                    break;
                }
            Xml x = Xml.root("Result");
            if (found != null)
                x.add("Priority", found.s("priority")).add("Category", found.s("category")).add("Solution", found.s("solution"));
            return x.toString();
        });
        p.on("LogWorkOrder", r -> {
            Row profile = r.requireProfile();
            p.insert("woLog", new Row().set("profileId", profile.s("id")).set("priority", r.get("PRIORITY"))
                    .set("category", r.get("CATEGORY")).set("subcat", r.get("SUBCAT"))
                    .set("recommendation", r.get("VirtuosoRecommendation")).set("briefDesc", r.get("BRIEFDESC"))
                    .set("fullDesc", r.get("FULLDESC")).set("date", LocalDateTime.now().withNano(0).format(ISO)));
            return Xml.root("Result").add("Success", "true").toString();
        });
    }

    // ---- look-ups -------------------------------------------------------------------------------

    private static Row lookUp(Portal p, String propertyId, String kind) {
        for (Row l : p.where("woLookup", "propertyId", propertyId))
            if (l.s("kind").equalsIgnoreCase(kind))
                return l;
        return new Row();
    }

    private static String lookUps(Portal p, Req r) {
        Row profile = r.requireProfile();
        String kind = r.get("LookUpType").equalsIgnoreCase(LEASE_OFFICE) ? LEASE_OFFICE : MAINTENANCE;
        String propertyId = profile.s("propertyId");
        Row l = lookUp(p, propertyId, kind);
        Xml x = Xml.root("LookUpLists")
                .add("Priority", l.s("priorities"))
                .add("Category", l.s("categories"))
                .add("Location", l.s("locations"))
                .add(kind.equals(MAINTENANCE) ? "MaintenanceCustomNarrative" : "LeasingOfficeCustomNarrative", enc(l.s("narrative")))
                .add("EmergencyCustomNarrative", enc(l.s("emergencyNarrative")));
        for (Row s : p.where("woSubcategory", "propertyId", propertyId))
            if (s.s("kind").equalsIgnoreCase(kind))
                x.open("Subcategory").add("CategoryName", s.s("category")).add("Subcategories", s.s("subcategories")).close();
        x.open("UserDefinedFields");
        for (Row f : p.where("woUdfField", "propertyId", propertyId))
            if (f.s("kind").equalsIgnoreCase(kind))
                x.open("UserDefinedField").add("FieldId", f.s("fieldId")).add("FieldName", f.s("fieldName"))
                        .add("IsRequiredField", f.b("required")).add("IsList", f.b("isList"))
                        .add("ListOptions", f.s("options")).close();
        x.close();
        // Properties, units and occupants the profile may file for (grouped from one row per occupant).
        Map<String, Map<String, List<Row>>> properties = new LinkedHashMap<>();
        Map<String, Row> names = new LinkedHashMap<>();
        for (Row o : p.where("woProperty", "profileId", profile.s("id"))) {
            properties.computeIfAbsent(o.s("propertyId"), k -> new LinkedHashMap<>())
                    .computeIfAbsent(o.s("unitId"), k -> new ArrayList<>()).add(o);
            names.putIfAbsent(o.s("propertyId"), o);
        }
        if (!properties.isEmpty()) {
            x.open("Properties");
            for (Map.Entry<String, Map<String, List<Row>>> pe : properties.entrySet()) {
                x.open("Property").add("PropertyId", pe.getKey()).add("PropertyName", names.get(pe.getKey()).s("propertyName")).open("Units");
                for (Map.Entry<String, List<Row>> ue : pe.getValue().entrySet()) {
                    x.open("Unit").add("UnitId", ue.getKey()).add("UnitName", ue.getValue().get(0).s("unitName")).open("Occupants");
                    for (Row o : ue.getValue())
                        if (!o.s("occupantId").isEmpty())
                            x.open("Occupant").add("OccupantId", o.s("occupantId")).add("OccupantName", o.s("occupantName")).close();
                    x.close().close();
                }
                x.close().close();
            }
            x.close();
        }
        return x.toString();
    }

    // ---- requests -------------------------------------------------------------------------------

    private static String create(Portal p, Req r, String kind) {
        Row profile = r.requireProfile();
        String description = r.get("FULLDESC").trim();
        if (description.isEmpty())
            throw new Portal.Fail("Please describe the problem.", 400);
        Row l = lookUp(p, profile.s("propertyId"), kind);
        if (!r.get("CATEGORY").isEmpty() && !l.s("categories").isEmpty() && !caretList(l.s("categories")).contains(r.get("CATEGORY")))
            throw new Portal.Fail("The category " + r.get("CATEGORY") + " is not offered.", 400);
        if (!r.get("OccupantId").isEmpty()) {
            boolean known = false;
            for (Row o : p.where("woProperty", "profileId", profile.s("id")))
                known |= o.s("occupantId").equals(r.get("OccupantId"));
            if (!known)
                throw new Portal.Fail("The occupant was not found.", 400);
        }

        // The attachments are stored first and the request listed last, so no reader sees it half made.
        Row wo = new Row().set("id", p.nextId())
                .set("profileId", profile.s("id")).set("kind", kind)
                .set("status", r.has("STATUS") ? r.get("STATUS") : "Open").set("voyagerStatus", "")
                .set("priority", r.get("PRIORITY")).set("category", r.get("CATEGORY")).set("subcat", r.get("SUBCAT"))
                .set("accessNotes", r.get("ACCESSNOTES")).set("briefDesc", r.get("BRIEFDESC"))
                .set("fullDesc", description).set("problemDesc", description)
                .set("okToEnter", r.b("OKTOENTER") ? 1 : 0).set("hasPet", r.b("HasPet") ? 1 : 0)
                .set("propertyId", r.has("PropertyId") ? r.get("PropertyId") : profile.s("propertyId"))
                .set("unitId", r.get("UnitId")).set("occupantId", r.get("OccupantId"))
                .set("dtReq", LocalDate.now().toString()).set("dtCompleted", "")
                .set("tenantRating", 0).set("signerName", "").set("signDate", "");
        String id = wo.s("id");
        for (int i = 0; i < r.i("WOImageNum"); i++)
            if (r.has("WOImage_" + i))
                p.insert("woImage", new Row().set("woId", id).set("data", r.get("WOImage_" + i).replaceAll("\\s", "")));
        for (int i = 0; i < r.i("WOVoiceNum"); i++)
            if (r.has("WOVoice_" + i))
                p.insert("woVoice", new Row().set("woId", id).set("data", r.get("WOVoice_" + i).replaceAll("\\s", "")));
        for (int i = 0; i < r.i("WOUdfCount"); i++)
            p.insert("woUdf", new Row().set("woId", id).set("fieldId", r.get("WOUdfId" + i)).set("value", r.get("WOUdfValue" + i)));
        p.insert("wo", wo);
        return Xml.root("Result").add("Id", id).toString();
    }

    private static String list(Portal p, Req r, String kind, boolean openOnly) {
        Row profile = r.requireProfile();
        Row l = lookUp(p, profile.s("propertyId"), kind);
        Xml x = Xml.root("Result");
        for (String[] s : SETTINGS)
            x.add(s[0], l.containsKey(s[0]) ? l.s(s[0]) : s[1]);
        x.add("CustomNarrative", enc(l.s("narrative")));
        x.open("WOs");
        for (Row wo : p.where("wo", "profileId", profile.s("id")))
            if (wo.s("kind").equals(kind) && !(openOnly && isCompleted(wo)))
                workOrder(x, wo);
        return x.toString();
    }

    private static void workOrder(Xml x, Row wo) {
        x.open("WO")
                .add("WOId", wo.s("id"))
                .add("DtReq", LocalDate.parse(wo.s("dtReq")).format(MDY))
                .add("Status", wo.s("status"))
                .add("VoyagerStatus", wo.s("voyagerStatus"))
                .add("Priority", wo.s("priority"))
                .add("Category", wo.s("category"))
                .add("SubCat", wo.s("subcat"))
                .add("AccessNotes", wo.s("accessNotes"))
                .add("FullDesc", wo.s("fullDesc"))
                .add("ProblemDesc", wo.s("problemDesc"))
                .add("TechNotes", wo.s("techNotes"))
                .add("OkToEnter", wo.i("okToEnter"))
                .add("TenantRating", wo.i("tenantRating"))
                .add("VendorName", wo.s("vendor"))
                .add("DtCompleted", wo.s("dtCompleted"))
                .add("SignerName", wo.s("signerName"))
                .add("SignDate", wo.s("signDate"))
                .close();
    }

    static boolean isCompleted(Row wo) {
        return !wo.s("dtCompleted").isEmpty()
                && (wo.s("status").equalsIgnoreCase(COMPLETED) || wo.s("voyagerStatus").equalsIgnoreCase(COMPLETED));
    }

    /** The request with that WOId, when it is the signed-in profile's; else an error. */
    private static Row ownWorkOrder(Portal p, Req r, String id) {
        Row profile = r.requireProfile();
        Row wo = p.find("wo", "id", id.trim());
        if (wo == null || !wo.s("profileId").equals(profile.s("id")))
            throw new Portal.Fail("The request was not found.", 300);
        return wo;
    }

    private static List<String> caretList(String s) {
        return List.of(s.split("\\^"));
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
