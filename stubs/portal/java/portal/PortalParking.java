/*
 * Stand-in portal (not the real web service): the requests of the app's Parking part.
 * Tables: parkingZone, parkingSpotType, parkingSpot (spot with cost and rentableItemId, in a zone
 * and of a spot type), parkingPermitType (all keyed by propertyId), parkingCountry (id, name), and
 * parkingPermit (a profile's permits, with their vehicle). The vehicles a permit can be for are
 * the profile's own (AutoType1-4 ..., answered by GetProfile).
 */
package portal;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

final class PortalParking {

    /** The date pattern the app sends and reads ("MM/dd/yyyy hh:mm:ss aa" in the app's terms). */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a", Locale.US);

    private PortalParking() {
    }

    static void register(Portal p) {
        p.on("GetParkingPermitLookUpList", r -> {
            String propertyId = r.requireProfile().s("propertyId");
            Xml x = Xml.root("Result").open("Zones");
            for (Row z : p.where("parkingZone", "propertyId", propertyId))
                x.open("Zone").add("ZoneId", z.s("id")).add("ZoneName", z.s("name")).close();
            x.close().open("SpotTypes");
            for (Row t : p.where("parkingSpotType", "propertyId", propertyId))
                x.open("SpotType").add("SpotTypeId", t.s("id")).add("SpotTypeName", t.s("name")).close();
            x.close().open("SpotNumbers");
            for (Row s : p.where("parkingSpot", "propertyId", propertyId))
                x.open("SpotNumber").add("SpotNumberId", s.s("id")).add("SpotNumberName", s.s("name"))
                        .add("SpotNumberCost", s.s("cost")).add("RentableItemId", s.s("rentableItemId")).close();
            x.close().open("PermitTypes");
            for (Row t : p.where("parkingPermitType", "propertyId", propertyId))
                x.open("PermitType").add("PermitTypeId", t.s("id")).add("PermitTypeName", t.s("name")).close();
            x.close().open("Countries");
            for (Row c : p.table("parkingCountry"))
                x.open("Country").add("CountryId", c.s("id")).add("CountryName", c.s("name")).close();
            return x.toString();
        });

        p.on("GetParkingPermits", r -> {
            Row profile = r.requireProfile();
            Xml x = Xml.root("Result").open("ParkingPermits");
            for (Row pp : p.where("parkingPermit", "profileId", profile.s("id"))) {
                x.open("ParkingPermit");
                for (String f : new String[]{"Id", "PermitNumber", "PermitNumberAccessible", "PermitStatusInt", "PermitStatus",
                        "Cost", "PermitTypeId", "PermitTypeName", "SpotTypeId", "SpotTypeName", "ZoneId", "ZoneName", "SpotId",
                        "SpotName", "StartDate", "EndDate", "CreatedDateUTC", "Notes", "CreatedBy", "VehicleOwnerName",
                        "VehicleMake", "VehicleModel", "VehicleColor", "VehicleType", "VehicleYear", "VehicleCountry",
                        "VehicleLicenseNumber", "VehicleLicenseState", "VehicleVIN"})
                    x.add(f, pp.s(f.equals("Id") ? "id" : f));
                x.close();
            }
            return x.toString();
        });

        p.on("SaveParkingPermit", r -> {
            Row profile = r.requireProfile();
            Row user = r.requireUser();
            String propertyId = profile.s("propertyId");
            LocalDateTime start = date(r.get("StartDate"), "start date");
            LocalDateTime end = date(r.get("EndDate"), "end date");
            if (end.isBefore(start))
                throw new Portal.Fail("The end date must be after the start date.", 400);
            if (r.get("VehicleMake").trim().isEmpty() || r.get("VehicleLicenseNumber").trim().isEmpty())
                throw new Portal.Fail("The vehicle make and license plate are required.", 400);

            Row zone = inProperty(p, "parkingZone", r.get("ZoneId"), propertyId, "zone");
            Row spotType = inProperty(p, "parkingSpotType", r.get("SpotTypeId"), propertyId, "spot type");
            Row spot = null;
            for (Row s : p.where("parkingSpot", "propertyId", propertyId))
                if ((r.has("RentableItemId") && s.s("rentableItemId").equals(r.get("RentableItemId")))
                        || (!r.has("RentableItemId") && s.s("name").equalsIgnoreCase(r.get("SpotName"))))
                    spot = s;
            if (spot == null)
                throw new Portal.Fail("Please choose a parking spot.", 400);
            for (Row other : p.table("parkingPermit"))
                if (other.s("SpotId").equals(spot.s("id")) && other.i("PermitStatusInt") == 1 && !other.s("id").equals(r.get("Id"))
                        && !date(other.s("EndDate"), "end date").isBefore(start) && !date(other.s("StartDate"), "start date").isAfter(end))
                    throw new Portal.Fail("The spot " + spot.s("name") + " is taken for these dates.", 400);
            Row permitType = r.has("PermitTypeId")
                    ? inProperty(p, "parkingPermitType", r.get("PermitTypeId"), propertyId, "permit type")
                    : first(p.where("parkingPermitType", "propertyId", propertyId));
            Row country = r.has("VehicleCountryId") ? p.find("parkingCountry", "id", r.get("VehicleCountryId")) : null;

            Row permit;
            if (r.has("Id")) {
                permit = p.find("parkingPermit", "id", r.get("Id"));
                if (permit == null || !permit.s("profileId").equals(profile.s("id")))
                    throw new Portal.Fail("The permit was not found.", 300);
            } else {
                // Filled first and listed last, so no reader sees it half made.
                permit = new Row().set("id", p.nextId()).set("profileId", profile.s("id"));
                permit.set("PermitNumber", "P-" + permit.s("id")).set("PermitNumberAccessible", "P " + permit.s("id"))
                        .set("CreatedDateUTC", LocalDateTime.now().withNano(0).format(DATE))
                        .set("CreatedBy", (user.s("firstName") + " " + user.s("lastName")).trim());
            }
            permit.set("PermitStatusInt", 1).set("PermitStatus", "Active")
                    .set("Cost", spot.s("cost"))
                    .set("PermitTypeId", permitType == null ? "" : permitType.s("id"))
                    .set("PermitTypeName", permitType == null ? "" : permitType.s("name"))
                    .set("SpotTypeId", spotType.s("id")).set("SpotTypeName", spotType.s("name"))
                    .set("ZoneId", zone.s("id")).set("ZoneName", zone.s("name"))
                    .set("SpotId", spot.s("id")).set("SpotName", spot.s("name"))
                    .set("StartDate", start.format(DATE)).set("EndDate", end.format(DATE))
                    .set("Notes", r.get("Notes"))
                    .set("VehicleOwnerName", (user.s("firstName") + " " + user.s("lastName")).trim())
                    .set("VehicleMake", r.get("VehicleMake")).set("VehicleModel", r.get("VehicleModel"))
                    .set("VehicleColor", r.get("VehicleColor")).set("VehicleYear", r.get("VehicleYear"))
                    .set("VehicleCountry", country == null ? "" : country.s("name"))
                    .set("VehicleLicenseNumber", r.get("VehicleLicenseNumber"))
                    .set("VehicleLicenseState", r.get("VehicleLicenseState")).set("VehicleVIN", r.get("VehicleVIN"));
            if (!r.has("Id"))
                p.insert("parkingPermit", permit);
            return Xml.root("Result").add("Id", permit.s("id")).toString();
        });
    }

    private static LocalDateTime date(String s, String what) {
        try {
            return LocalDateTime.parse(s.trim(), DATE);
        } catch (DateTimeParseException e) {
            throw new Portal.Fail("Please enter a valid " + what + ".", 400);
        }
    }

    private static Row inProperty(Portal p, String table, String id, String propertyId, String what) {
        Row row = p.find(table, "id", id);
        if (row == null || !row.s("propertyId").equals(propertyId))
            throw new Portal.Fail("Please choose a " + what + ".", 400);
        return row;
    }

    private static Row first(java.util.List<Row> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
