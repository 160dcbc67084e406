/*
 * Stand-in portal (not the real web service): the requests of the app's Inspections part.
 * Tables: inspectionForm (a property's template: id = the form id, propertyId, title, description,
 * objectType, objectPointer), inspectionItem (its rooms, parentId 0 and type 3, and their items:
 * parentId = the room, type 1 yes/no or 2 pass/fail, required, hasNA), inspectionAssignment (a
 * profile's move-in or move-out inspection: profileId, formId, type MoveIn|MoveOut, inProgressId,
 * submissionId), inspectionAttachment (uploaded photos and signatures: id = the ImageId),
 * inspectionSubmission and inspectionAnswer (what was submitted, one answer per item).
 */
package portal;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class PortalInspections {

    private static final DateTimeFormatter SUBMITTED = DateTimeFormatter.ofPattern("M/d/yyyy h:m:s a", Locale.US);

    private PortalInspections() {
    }

    static void register(Portal p) {
        p.on("GetInspectionFormInfo", r -> {
            Row profile = r.requireProfile();
            Row a = assignment(p, profile);
            Row form = a == null ? null : p.find("inspectionForm", "id", a.s("formId"));
            boolean submitted = a != null && !a.s("submissionId").isEmpty();
            return Xml.root("Result")
                    .add("FormType", a == null ? "Unknown" : a.s("type"))
                    .add("ShowAnnouncement", a != null && !submitted && a.b("announce"))
                    .add("hasPropertySetup", form != null)
                    .add("hasCompanySetup", false)
                    .add("hasSubmittedProperty", submitted)
                    .add("hasSubmittedCompany", false)
                    .add("hasInProgressInspection", a != null && !submitted && a.l("inProgressId") > 0)
                    .add("inProgressInspectionId", a == null || submitted ? 0 : a.l("inProgressId"))
                    .add("SignatureCustomNarrative", enc(form == null ? "" : form.s("signatureNarrative")))
                    .add("HomeCustomNarrative", enc(form == null ? "" : form.s("homeNarrative")))
                    .toString();
        });

        p.on("GetPendingInspections", r -> {
            Row profile = r.requireProfile();
            Row a = assignment(p, profile);
            if (a == null || !a.s("submissionId").isEmpty())
                return Xml.root("Result").toString();
            Row form = p.find("inspectionForm", "id", a.s("formId"));
            if (form == null)
                return Xml.root("Result").toString();
            // The first download starts the inspection; later ones must name it.
            if (a.l("inProgressId") <= 0)
                a.set("inProgressId", p.nextId());
            else if (r.l("InspectionId") > 0 && r.l("InspectionId") != a.l("inProgressId"))
                throw new Portal.Fail("The inspection was not found.", 300);

            Xml x = Xml.root("ResInspectionTemplate")
                    .open("ResInspectionHeader")
                    .add("hmy", form.s("id")).add("sTitle", form.s("title")).add("sDesc", form.s("description"))
                    .add("bHistorical", false).add("iCafeObjType", form.l("objectType")).add("hCafeObjPointer", form.l("objectPointer"))
                    .close()
                    .add("InProgressInspectionId", a.l("inProgressId"))
                    .open("ResInspectionDetails");
            for (Row item : items(p, form)) {
                x.open("ResInspectionDetail")
                        .add("hmy", item.s("id")).add("sTitle", item.s("title")).add("sDesc", item.s("description"))
                        .add("hHeader", form.s("id")).add("hParent", item.l("parentId")).add("iOrder", item.i("order"))
                        .add("sValue", "").add("iType", item.i("type")).add("bRequired", item.b("required"))
                        .add("HasNA", item.b("hasNA"))
                        .close();
            }
            return x.toString();
        });

        p.on("UploadInspectionAttachment", r -> {
            Row profile = r.requireProfile();
            String image = r.get("image").replaceAll("\\s", "");
            if (image.isEmpty())
                throw new Portal.Fail("The image is missing.", 400);
            int objectType = r.i("attachmentObjectType");
            if (objectType < 1337 || objectType > 1340)
                throw new Portal.Fail("Unknown attachment type.", 400);
            Row att = p.insert("inspectionAttachment", new Row().set("profileId", profile.s("id")).set("data", image)
                    .set("fileName", r.get("fileName") + "." + r.get("fileExt")).set("objectType", objectType)
                    .set("targetId", r.get("inspectionDetailId")));
            return Xml.root("Result").add("ImageId", att.s("id")).toString();
        });

        p.on("GetInspectionAttachment", r -> {
            Row profile = r.requireProfile();
            Row att = p.find("inspectionAttachment", "id", r.get("ImageId").trim());
            if (att == null || !att.s("profileId").equals(profile.s("id")))
                throw new Portal.Fail("The image was not found.", 300);
            return Xml.root("Result").add("Image", att.s("data")).toString();
        });

        p.on("SubmitInspection", r -> {
            Row profile = r.requireProfile();
            Row a = assignment(p, profile);
            if (a == null || !a.s("submissionId").isEmpty())
                throw new Portal.Fail("There is no inspection to submit.", 400);
            if (r.l("InspectionId") != a.l("inProgressId") || r.l("FormId") != a.l("formId"))
                throw new Portal.Fail("The inspection was not found.", 300);
            if (!r.get("InspectionType").equals(a.s("type").equals("MoveIn") ? "0" : "1"))
                throw new Portal.Fail("The inspection type does not match.", 400);
            List<String> signatures = ids(r.get("SignatureIds"));
            if (signatures.isEmpty())
                throw new Portal.Fail("The inspection must be signed.", 400);
            for (String id : signatures)
                ownAttachment(p, profile, id);

            Row form = p.find("inspectionForm", "id", a.s("formId"));
            List<Row> answers = new ArrayList<>();
            for (int h = 1; h <= r.i("HeaderCount"); h++) {
                for (int d = 1; d <= r.i("HeaderDetailCount" + h); d++) {
                    String k = "Header" + h;
                    String value = r.get(k + "DetailValue" + d);
                    if (!value.equals("1") && !value.equals("0") && !value.equals("-1"))
                        throw new Portal.Fail("Every item must be answered.", 400);
                    List<String> attachments = ids(r.get(k + "AttachmentIds" + d));
                    for (String id : attachments)
                        ownAttachment(p, profile, id);
                    answers.add(new Row().set("headerId", r.get("HeaderId" + h)).set("detailId", r.get(k + "DetailId" + d))
                            .set("parentId", r.get(k + "ParentId" + d)).set("notes", r.get(k + "DetailNotes" + d))
                            .set("value", value).set("attachmentIds", String.join("^", attachments)));
                }
            }
            int expected = 0;
            for (Row item : items(p, form))
                if (item.l("parentId") > 0)
                    expected++;
            if (answers.size() != expected)
                throw new Portal.Fail("Every item must be answered.", 400);

            // The answers are stored first and the submission listed last, so no reader sees it half made.
            Row s = new Row().set("id", p.nextId()).set("profileId", profile.s("id")).set("formId", a.s("formId"))
                    .set("inspectionId", a.s("inProgressId")).set("type", a.s("type"))
                    .set("objectType", r.get("ObjectType")).set("objectId", r.get("ObjectId"))
                    .set("signatureIds", String.join("^", signatures))
                    .set("dateSubmitted", LocalDateTime.now().withNano(0).format(SUBMITTED));
            for (Row answer : answers)
                p.insert("inspectionAnswer", answer.set("submissionId", s.s("id")));
            p.insert("inspectionSubmission", s);
            a.set("submissionId", s.s("id"));
            return Xml.root("Result").add("Success", "true").toString();
        });

        p.on("GetPastInspections", r -> {
            Row profile = r.requireProfile();
            String type = r.get("inspectionType").equals("0") ? "MoveIn" : "MoveOut";
            Row s = null;
            for (Row candidate : p.where("inspectionSubmission", "profileId", profile.s("id")))
                if (candidate.s("type").equals(type))
                    s = candidate;
            Xml x = Xml.root("Result").open("InspectionInfo");
            if (s == null)
                return x.toString();
            Row form = p.find("inspectionForm", "id", s.s("formId"));
            for (Row item : items(p, form)) {
                Row answer = null;
                for (Row a : p.where("inspectionAnswer", "submissionId", s.s("id")))
                    if (a.s("detailId").equals(item.s("id")))
                        answer = a;
                boolean room = item.l("parentId") == 0;
                if (!room && answer == null)
                    continue;
                x.open("DetailInfo")
                        .add("HeaderHmy", form.s("id")).add("HeaderTitle", form.s("title"))
                        .add("DateSubmitted", s.s("dateSubmitted"))
                        .add("iObjectType", s.l("objectType")).add("hObjectPointer", s.l("objectId"))
                        .add("DetailTemplate", item.s("id")).add("ParentId", item.l("parentId"))
                        .add("DetailTitle", item.s("title")).add("DetailDesc", item.s("description"))
                        .add("DetailType", item.i("type")).add("Value", room ? "" : answer.s("value"))
                        .add("sNotes", room ? "" : answer.s("notes")).add("iOrder", item.i("order"))
                        .add("ImageList", room ? "" : answer.s("attachmentIds"))
                        .close();
            }
            List<String> signatures = ids(s.s("signatureIds").replace('^', ','));
            Row signature = signatures.isEmpty() ? null : p.find("inspectionAttachment", "id", signatures.get(0));
            x.add("SignatureImage", signature == null ? "" : signature.s("data"));
            return x.toString();
        });
    }

    /** The profile's newest inspection assignment, or null. */
    private static Row assignment(Portal p, Row profile) {
        List<Row> all = p.where("inspectionAssignment", "profileId", profile.s("id"));
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Rooms and items of a form in template order (rooms first by order, then items). */
    private static List<Row> items(Portal p, Row form) {
        List<Row> items = new ArrayList<>(p.where("inspectionItem", "formId", form.s("id")));
        items.sort(Comparator.comparingLong((Row i) -> i.l("parentId") == 0 ? 0 : 1).thenComparingInt(i -> i.i("order")));
        return items;
    }

    private static void ownAttachment(Portal p, Row profile, String id) {
        Row att = p.find("inspectionAttachment", "id", id);
        if (att == null || !att.s("profileId").equals(profile.s("id")))
            throw new Portal.Fail("An attachment was not found.", 400);
    }

    private static List<String> ids(String commaList) {
        List<String> out = new ArrayList<>();
        for (String s : commaList.split(","))
            if (!s.trim().isEmpty())
                out.add(s.trim());
        return out;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
