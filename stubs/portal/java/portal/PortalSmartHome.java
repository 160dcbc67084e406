/*
 * Stand-in portal (not the real web service): the requests of the app's smart-home part. One hub
 * per resident: locks, thermostats, devices and the property's common-area doors, kept in the
 * tables shLock, shThermostat, shDevice, shAmenity; guests in shGuest, lock activity in
 * shActivity, notifications in shNotification, device activity in shDeviceLog, schedules in
 * shSchedule; the property's FAQ page in shInfo (faqUrl).
 */
package portal;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Registers handlers on the portal that read and change rows of the smart-home tables; most
 * handlers first resolve their lock, thermostat or device from DeviceId and fail with 400 unless
 * its profileId is the caller's profile. Lock, guest and code changes append rows to shActivity or
 * shNotification, which GetSmartLockLog reads back together with the lock's guests, and
 * SetDeviceState feeds GetDeviceActivityLog through shDeviceLog. Every reply is an XML Result
 * document, and SetThermostatSchedule replaces all of the thermostat's schedule rows with the
 * day-and-slot entries whose start time is not empty.
 */
final class PortalSmartHome {

    private static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    private static final String[] SLOTS = {"Wake", "Leave", "Return", "Sleep"};
    private static final Random RANDOM = new Random();

    private PortalSmartHome() {
    }

    static void register(Portal p) {
        p.on("GetSmartHomeInfo", r -> info(p, r));
        p.on("GetLockInformation", r -> lockInfo(lock(p, r)));
        p.on("LockDoor", r -> {
            Row lock = lock(p, r);
            lock.set("state", "Locked");
            activity(p, lock, "Locked", r);
            return lockInfo(lock);
        });
        p.on("UnlockDoor", r -> unlock(p, r));
        p.on("GetLockCode", r -> Xml.root("Result").add("LockCode", lock(p, r).s("code")).toString());
        p.on("ResetLockCode", r -> {
            Row lock = lock(p, r);
            lock.set("code", digits(4));
            notification(p, lock, r.requireProfile().s("id"), 16);
            return Xml.root("Result").add("LockCode", lock.s("code")).toString();
        });
        p.on("GetSmartLockLog", r -> lockLog(p, r));
        p.on("CreateGuest", r -> createGuest(p, r));
        p.on("UpdateGuestAccessSchedule", r -> {
            Row g = guest(p, r);
            requireName(r);
            g.set("name", r.get("GuestName")).set("email", r.get("GuestEmail")).set("phone", r.get("GuestPhone"))
                    .set("start", guestDate(r.get("AccessFromDate"))).set("end", guestDate(r.get("AccessToDate")));
            notification(p, lock(p, r), g.s("name"), 9);
            return ok();
        });
        p.on("RevokeGuestAccess", r -> {
            Row g = guest(p, r);
            g.set("access", "false");
            notification(p, lock(p, r), g.s("name"), 2);
            return ok();
        });
        p.on("RegenerateGuestAccessPin", r -> {
            Row g = guest(p, r);
            g.set("pin", digits(4));
            notification(p, lock(p, r), g.s("name"), 3);
            return ok();
        });
        p.on("GetDeviceState", r -> {
            Row d = device(p, r);
            return Xml.root("Result").add("State", d.s("state")).add("Brightness", d.i("brightness")).toString();
        });
        p.on("SetDeviceState", r -> {
            Row d = device(p, r);
            String state = r.get("DeviceState");
            d.set("state", state);
            if (r.has("DeviceBrightness"))
                d.set("brightness", r.i("DeviceBrightness"));
            p.insert("shDeviceLog", new Row().set("deviceId", d.s("id")).set("state", state)
                    .set("person", name(r)).set("method", "Manual").set("time", now("MM/dd/yyyy HH:mm:ss")));
            return Xml.root("Result").add("State", state).toString();
        });
        p.on("GetDeviceBatteryStatus", r -> Xml.root("Result").add("Battery", device(p, r).i("battery")).toString());
        p.on("GetDeviceActivityLog", r -> {
            Row d = device(p, r);
            Xml x = Xml.root("Result").open("ActivityLogs");
            for (Row a : p.where("shDeviceLog", "deviceId", d.s("id")))
                x.open("ActivityLog").add("State", a.s("state")).add("PersonName", a.s("person"))
                        .add("Method", a.s("method")).add("ActivityTime", a.s("time")).close();
            return x.toString();
        });
        p.on("GetThermostatInformation", r -> thermostatInfo(thermostat(p, r)));
        p.on("UpdateThermostatSettings", r -> {
            Row t = thermostat(p, r);
            if (r.has("HeatSetPoint"))
                t.set("heat", r.d("HeatSetPoint"));
            if (r.has("CoolSetPoint"))
                t.set("cool", r.d("CoolSetPoint"));
            if (r.has("HVACMode"))
                t.set("mode", r.get("HVACMode"));
            if (r.has("FanMode"))
                t.set("fan", r.get("FanMode"));
            return ok();
        });
        p.on("GetThermostatSchedule", r -> schedule(p, thermostat(p, r)));
        p.on("SetThermostatSchedule", r -> {
            Row t = thermostat(p, r);
            p.table("shSchedule").removeIf(s -> s.s("thermostatId").equals(t.s("id")));
            for (String day : DAYS)
                for (String slot : SLOTS) {
                    String start = r.get(day + slot + "StartTime");
                    if (start.isEmpty())
                        continue;
                    p.insert("shSchedule", new Row().set("thermostatId", t.s("id")).set("day", day).set("name", slot)
                            .set("start", start).set("heat", r.d(day + slot + "HeatSetPoint"))
                            .set("cool", r.d(day + slot + "CoolSetPoint")));
                }
            t.set("scheduleActive", r.b("IsScheduleActive"));
            return ok();
        });
    }

    private static String ok() {
        return Xml.root("Result").add("Success", "true").toString();
    }

    private static String info(Portal p, Req r) {
        Row profile = r.requireProfile();
        String pid = profile.s("id");
        Xml x = Xml.root("Result");
        for (Row l : p.where("shLock", "profileId", pid))
            x.open("Lock").add("UserId", l.s("userId")).add("LockId", l.s("id")).add("LockGateway", l.s("gateway"))
                    .add("LockVoyagerId", l.s("voyagerId")).add("LockCanRemoteUnlock", l.b("canRemoteUnlock"))
                    .add("LockKeyholderId", l.s("keyholderId")).close();
        for (Row t : p.where("shThermostat", "profileId", pid))
            x.open("Thermostat").add("UserId", t.s("userId")).add("ThermostatId", t.s("id"))
                    .add("ThermostatGateway", t.s("gateway")).add("ThermostatVoyagerId", t.s("voyagerId")).close();
        for (Row d : p.where("shDevice", "profileId", pid))
            x.open("GenericDevice").add("UserId", d.s("userId")).add("DeviceId", d.s("id")).add("DeviceName", d.s("name"))
                    .add("DeviceGateway", d.s("gateway")).add("DeviceVoyagerId", d.s("voyagerId"))
                    .add("DeviceType", d.s("type")).close();
        for (Row a : p.where("shAmenity", "propertyId", profile.s("propertyId")))
            x.open("AmenitySpace").add("AmenitySpaceType", "Door").add("AmenitySpaceId", a.s("id"))
                    .add("AmenityName", a.s("name")).add("DoorId", a.s("doorId"))
                    .add("AmenityCanRemoteUnlock", a.b("canRemoteUnlock")).add("RemoteUnlockStartTime", a.s("start"))
                    .add("RemoteUnlockEndTime", a.s("end")).add("AmenitySpaceKeyholderId", pid).close();
        Row shInfo = p.find("shInfo", "propertyId", profile.s("propertyId"));
        if (shInfo != null)
            x.add("FaqUrl", URLEncoder.encode(PortalFrame.pageUrl(p, shInfo.s("faqUrl")), StandardCharsets.UTF_8));
        return x.add("IsHubOffline", "false").toString();
    }

    private static Row lock(Portal p, Req r) {
        Row profile = r.requireProfile();
        Row lock = p.find("shLock", "id", r.get("DeviceId"));
        if (lock == null || !lock.s("profileId").equals(profile.s("id")))
            throw new Portal.Fail("This lock was not found.", 400);
        return lock;
    }

    private static Row thermostat(Portal p, Req r) {
        Row profile = r.requireProfile();
        Row t = p.find("shThermostat", "id", r.get("DeviceId"));
        if (t == null || !t.s("profileId").equals(profile.s("id")))
            throw new Portal.Fail("This thermostat was not found.", 400);
        return t;
    }

    private static Row device(Portal p, Req r) {
        Row profile = r.requireProfile();
        Row d = p.find("shDevice", "id", r.get("DeviceId"));
        if (d == null || !d.s("profileId").equals(profile.s("id")))
            throw new Portal.Fail("This device was not found.", 400);
        return d;
    }

    private static Row guest(Portal p, Req r) {
        Row lock = lock(p, r);
        for (Row g : p.where("shGuest", "iotUserId", r.get("UserId")))
            if (g.s("lockId").equals(lock.s("id")))
                return g;
        throw new Portal.Fail("This guest was not found.", 400);
    }

    private static String lockInfo(Row lock) {
        return Xml.root("Result").add("LockState", lock.s("state")).add("LockBatteryStatus", lock.i("battery")).toString();
    }

    private static String thermostatInfo(Row t) {
        String mode = t.s("mode");
        String state = mode;
        if (mode.equalsIgnoreCase("Auto")) {
            // in auto the unit heats below the heat point, cools above the cool point
            double temp = t.d("temperature");
            state = temp < t.d("heat") ? "Heat" : temp > t.d("cool") ? "Cool" : "Auto";
        }
        return Xml.root("Result").add("Temperature", t.s("temperature")).add("HeatSetPoint", t.s("heat"))
                .add("CoolSetPoint", t.s("cool")).add("HVACMode", mode).add("HVACState", state)
                .add("FanMode", t.s("fan")).add("FanState", t.s("fan")).toString();
    }

    private static String unlock(Portal p, Req r) {
        Row profile = r.requireProfile();
        if (r.has("AmenityDoorId")) {
            Row a = p.find("shAmenity", "doorId", r.get("AmenityDoorId"));
            if (a == null || !a.s("propertyId").equals(profile.s("propertyId")))
                throw new Portal.Fail("This door was not found.", 400);
            Calendar now = Calendar.getInstance();
            int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            if (!a.b("canRemoteUnlock") || minutes < minutes(a.s("start")) || minutes > minutes(a.s("end")))
                throw new Portal.Fail("This door can't be unlocked now.", 600);
            p.insert("shAmenityLog", new Row().set("doorId", a.s("doorId")).set("profileId", profile.s("id"))
                    .set("time", now("MM/dd/yyyy HH:mm:ss")));
            return ok();
        }
        Row lock = lock(p, r);
        if (!lock.b("canRemoteUnlock"))
            throw new Portal.Fail("This lock can't be unlocked remotely.", 600);
        lock.set("state", "Unlocked");
        activity(p, lock, "Unlocked", r);
        return ok();
    }

    private static int minutes(String hm) {
        String[] parts = hm.split(":");
        return Integer.parseInt(parts[0].trim()) * 60 + (parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
    }

    private static String createGuest(Portal p, Req r) {
        Row lock = lock(p, r);
        requireName(r);
        Row g = p.insert("shGuest", new Row().set("lockId", lock.s("id")).set("name", r.get("GuestName"))
                .set("email", r.get("GuestEmail")).set("phone", r.get("GuestPhone"))
                .set("start", guestDate(r.get("AccessFromDate"))).set("end", guestDate(r.get("AccessToDate")))
                .set("type", "Visitor").set("access", "true").set("pin", digits(4)));
        g.set("iotUserId", "G" + g.s("id"));
        notification(p, lock, g.s("name"), 1);
        return ok();
    }

    private static void requireName(Req r) {
        if (r.get("GuestName").trim().isEmpty())
            throw new Portal.Fail("The guest's name is required.", 400);
    }

    private static String lockLog(Portal p, Req r) {
        Row lock = lock(p, r);
        Xml x = Xml.root("Result");
        for (Row g : p.where("shGuest", "lockId", lock.s("id")))
            x.open("AccessPermissionLog").add("hMy", g.s("id")).add("Name", g.s("name")).add("Type", g.s("type"))
                    .add("Access", g.s("access")).add("PhoneNumber", g.s("phone")).add("Email", g.s("email"))
                    .add("dtAccessStart", g.s("start")).add("dtAccessEnd", g.s("end"))
                    .add("IoTUserID", g.s("iotUserId")).add("Action", g.b("access") ? "Add" : "Delete")
                    // the stand-in applies each change at once: none is left pending
                    .add("Status", "Completed").close();
        for (Row a : p.where("shActivity", "lockId", lock.s("id")))
            x.open("ActivityLog").add("sFieldState", a.s("state")).add("PersonName", a.s("person"))
                    .add("sKey", a.s("key")).add("sTime", a.s("time")).close();
        for (Row n : p.where("shNotification", "lockId", lock.s("id")))
            x.open("NotificationLog").add("Name", n.s("name")).add("PersonType", "Visitor")
                    .add("IoTAccessType", n.s("type")).add("SentDate", n.s("sent"))
                    .add("StartDate", n.s("start")).add("EndDate", n.s("end")).add("AgentName", "").close();
        return x.toString();
    }

    private static String schedule(Portal p, Row t) {
        Xml x = Xml.root("Result").open("Schedules");
        for (Row s : p.where("shSchedule", "thermostatId", t.s("id")))
            x.open("Schedule").add("DayOfWeek", s.s("day")).add("Name", s.s("name")).add("StartTime", s.s("start"))
                    .add("HeatSetPoint", s.s("heat")).add("CoolSetPoint", s.s("cool")).close();
        x.close();
        return x.add("State", t.b("scheduleActive")).add("StatusMessage", "").toString();
    }

    private static void activity(Portal p, Row lock, String state, Req r) {
        p.insert("shActivity", new Row().set("lockId", lock.s("id")).set("state", state).set("person", name(r))
                .set("key", "Manual").set("time", now("MM/dd/yyyy HH:mm:ss")));
    }

    private static void notification(Portal p, Row lock, String name, int type) {
        String iso = now("yyyy-MM-dd'T'HH:mm:ssZ");
        p.insert("shNotification", new Row().set("lockId", lock.s("id")).set("name", name).set("type", type)
                .set("sent", now("MM/dd/yyyy HH:mm:ss")).set("start", iso).set("end", iso));
    }

    private static String name(Req r) {
        Row u = r.user();
        return u == null ? "" : (u.s("firstName") + " " + u.s("lastName")).trim();
    }

    /** The app posts guest dates as M/d/yyyy h:mm:ss AM; the log answers them as MM/dd/yyyy hh:mm:ss AM. */
    private static String guestDate(String posted) {
        try {
            Date d = new SimpleDateFormat("M/d/yyyy h:mm:ss aa", Locale.US).parse(posted);
            return new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US).format(d);
        } catch (Exception e) {
            throw new Portal.Fail("The access dates are not valid.", 400);
        }
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    private static String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++)
            b.append(RANDOM.nextInt(10));
        return b.toString();
    }
}
