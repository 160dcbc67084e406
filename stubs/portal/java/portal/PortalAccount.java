/*
 * Stand-in portal (not the real web service): the requests of the app's Account part.
 * Tables: user (logins), profile (one lease of a user: id = the pmuserexresxrefid the app sends),
 * property, token (access tokens), code (one-time codes, mailed links, reset keys),
 * residentRecord (lease records without a login, matched by registration) and
 * guarantorResident (the residents a guarantor profile looks after).
 * A profile row's fields whose names start with a capital letter go into the sign-in reply as
 * they are (the app's feature flags, e.g. ShowSmartHome=true); DEFAULT_FLAGS fills the rest.
 */
package portal;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class PortalAccount {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Feature flags of every profile unless its row says otherwise. */
    static final Map<String, String> DEFAULT_FLAGS = new LinkedHashMap<>();

    static {
        String[][] flags = {
                {"IsPrimaryResident", "true"}, {"UsePaymentManager", "true"}, {"UsePWIO", "false"},
                {"HideConciergeMenu", "false"}, {"HideConciergeReservation", "false"},
                {"HideConciergeNoneReservationMenu", "false"}, {"HideConciergeAuthorizedGuest", "false"},
                {"HideConciergePackageDelivery", "false"}, {"HideConciergeAwayNotice", "false"},
                {"HideConciergeKeyTracking", "false"}, {"HideConciergePreference", "false"},
                {"HideConciergeInHomeDelivery", "false"}, {"HideAutopay", "false"}, {"RemoveAutopay", "false"},
                {"IsMaintenanceRequestAttachmentAllowed", "true"}, {"MaintenancePermissionToEnterDefault", "3"},
                {"ShowMaintenanceHistory", "true"}, {"ShowMaintenanceFullDescription", "true"},
                {"ShowMaintenancePriority", "true"}, {"ShowMaintenancePetQuestion", "true"},
                {"ShowMaintenanceTechnicianNotes", "true"}, {"ShowMaintenanceVendor", "true"},
                {"ShowMaintenanceAccessInstruction", "true"}, {"ShowBulletinBoard", "true"}, {"ShowRSVP", "true"},
                {"CanUploadBulletinBoardImage", "true"}, {"MaxPaymentAmount", "10000"}, {"CurrencyCode", "USD"},
                {"CountryCode", "US"}, {"Country", "US"}, {"CanAddServiceRequest", "true"},
                {"ShowServiceRequestHistory", "true"}, {"ShowSmartHome", "true"}, {"HidePaymentSection", "false"},
                {"ShowInspectionForm", "true"}, {"EnableCheckscan", "true"}, {"EnableMeetTheTeam", "true"},
                {"EnableParkingManager", "true"}, {"ShowPropertyReview", "true"}, {"EnableWorkOrderRating", "true"},
                {"WorkOrderRatingPeriod", "30"}, {"ShowTextToPay", "true"}, {"ShowResAdvocacy", "true"},
                {"IsStudentGuarantor", "false"}, {"ShowHighTrafficWorkflow", "false"}, {"IsAppLoginDisabled", "false"},
                {"LockOut", "false"}, {"RentPeriod", "Monthly"}, {"Rent", "1250.00"}, {"PropertyTimeZone", "EST"},
                {"Is3DSPaymentSupported", "false"}, {"IsUsingOnlineBanking", "true"},
                {"TermOfServiceNarrative", "These are the terms of service of the resident portal."},
                {"PrivacyPolicyNarrative", "This is the privacy policy of the resident portal."},
        };
        for (String[] f : flags)
            DEFAULT_FLAGS.put(f[0], f[1]);
    }

    private PortalAccount() {
    }

    static void register(Portal p) {
        p.authenticator = PortalAccount::authenticate;

        p.on("GetAppInfo", r -> {
            Row app = p.table("appInfo").isEmpty() ? new Row() : p.table("appInfo").get(0);
            return Xml.root("AppInfo")
                    .add("NeedsUpdate", app.b("needsUpdate") ? 1 : 0)
                    .add("PrimaryColor", app.s("primaryColor"))
                    .add("SecondaryColor", app.s("secondaryColor"))
                    .add("AccentColor", app.s("accentColor"))
                    .add("HomeImageUrl", "").add("LoginImageUrl", "").add("LogoImageUrl", "")
                    .add("LastUpdated", app.s("lastUpdated")).toString();
        });

        p.on("GetSystemMaintenanceMessages", r -> {
            Xml x = Xml.root("Result").open("MaintenanceMessages");
            DateTimeFormatter f = DateTimeFormatter.ofPattern("M/d/yyyy");
            LocalDate today = LocalDate.now();
            for (Row m : p.table("maintenanceMessage")) {
                LocalDate from = LocalDate.parse(m.s("from")), to = LocalDate.parse(m.s("to"));
                if (today.isBefore(from) || today.isAfter(to))
                    continue;
                x.open("MaintenanceMessage").add("Message", m.s("message"))
                        .add("StartDate", from.format(f) + " 12:00:00 AM").add("EndDate", to.format(f) + " 11:59:59 PM")
                        .add("IsForPaymentProcessor", m.b("forPaymentProcessor")).close();
            }
            return x.close().add("isUsingGoogleSSO", false).add("isUsingMicrosoftSSO", false)
                    .add("isUsingAppleSSO", false).toString();
        });

        p.on("VerifyUsername", r -> {
            Row u = p.find("user", "username", r.get("Email").trim());
            Xml x = Xml.root("Result");
            if (u == null)
                return x.add("IsUsingY1", false).toString();
            String phone = digits(u.s("phone"));
            return x.add("IsUsingY1", u.b("y1"))
                    .add("Y1LoginUrl", u.b("y1") ? p.base() + "/y1/login?username=" + enc(u.s("username")) : "")
                    .add("isUsingOTPSMS", u.b("otpSms")).add("isUsingOTPEmail", u.b("otpEmail"))
                    .add("isUsingLink", u.b("link")).add("isUsingGoogle", u.b("google"))
                    .add("isUsingMicrosoft", u.b("microsoft")).add("isUsingApple", u.b("apple"))
                    .add("PhoneNumMasked", phone.length() >= 4 ? "******" + phone.substring(phone.length() - 4) : "")
                    .add("SupportMessage", "").toString();
        });

        p.on("GetMultipleProfiles", r -> profilesReply(p, signIn(p, r)));

        p.on("GetAccessToken", r -> {
            Row u = p.find("user", "username", r.get("Email"));
            if (u == null || !u.s("password").equals(r.get("Password")))
                throw new Portal.Fail("Invalid username or password.", 100);
            return Xml.root("Result").add("Token", newToken(p, u)).toString();
        });

        p.on("ProcessMFARequest", r -> {
            Row u = p.find("user", "username", r.get("username"));
            if (u == null)
                throw new Portal.Fail("Invalid username or password.", 100);
            String method = r.get("mfaMethod");
            if (method.equalsIgnoreCase("otpSms") || method.equalsIgnoreCase("otpEmail")) {
                String code = issue(p, "otp", u, sixDigits());
                boolean sms = method.equalsIgnoreCase("otpSms");
                p.send(sms ? digits(u.s("phone")) : u.s("username"), "Your sign-in code", "Your sign-in code is " + code);
            } else if (method.equalsIgnoreCase("link")) {
                String token = issue(p, "link", u, UUID.randomUUID().toString().replace("-", ""));
                p.send(u.s("username"), "Sign in to the resident app", "Tap to sign in: " + p.base() + "/login?data=" + token);
            } else {
                throw new Portal.Fail("Unknown sign-in method.", 500);
            }
            return Xml.root("Result").add("Success", true).toString();
        });

        p.on("GetVerificationCode", r -> {
            Row u = userByPhone(p, r.get("PhoneNumber"));
            if (u == null)
                throw new Portal.Fail("No resident was found with that phone number.", 400);
            String code = issue(p, "login", u, sixDigits());
            p.send(digits(u.s("phone")), "Verification code", "Your verification code is " + code);
            return Xml.root("Result").add("Success", true).toString();
        });

        p.on("SendForgotPasswordEmail", r -> {
            Row u = p.find("user", "username", r.get("Email").trim());
            // the answer does not tell whether the address has a login
            if (u != null) {
                String key = issue(p, "reset", u, UUID.randomUUID().toString().replace("-", ""));
                p.send(u.s("username"), "Reset your password", "Set a new password: " + p.base() + "/resetpassword?key=" + key);
            }
            return Xml.root("Result").add("Success", true)
                    .add("Message", "If " + r.get("Email").trim() + " has a login, an e-mail with a link to reset the password is on its way.")
                    .toString();
        });

        p.on("SaveNewPassword", r -> {
            Row c = p.find("code", "value", r.get("PasswordResetKey"));
            if (c == null || !c.s("kind").equals("reset") || c.b("used"))
                return Xml.root("Result").add("Success", false).add("Message", "This reset link is no longer valid.").toString();
            String password = r.get("NewPassword");
            if (password.length() < 8)
                return Xml.root("Result").add("Success", false).add("Message", "The password must have at least 8 characters.").toString();
            Row u = p.find("user", "id", c.s("userId"));
            u.set("password", password);
            c.set("used", true);
            return Xml.root("Result").add("Success", true).add("Message", "Your password was changed.")
                    .add("UserName", u.s("username")).toString();
        });

        p.on("GetProperties", r -> {
            String text = r.get("searchText").trim().toLowerCase();
            Xml x = Xml.root("Properties");
            for (Row pr : p.table("property")) {
                String hay = (pr.s("name") + " " + pr.s("city") + " " + pr.s("state") + " " + pr.s("zip")).toLowerCase();
                if (!text.isEmpty() && !hay.contains(text))
                    continue;
                x.open("Property").add("Id", pr.s("id")).add("CompanyId", pr.s("companyId"))
                        .add("CompanyName", pr.s("companyName")).add("ImageURL", "").add("Name", pr.s("name"))
                        .add("RentMin", pr.s("rentMin")).add("RentMax", pr.s("rentMax"))
                        .add("BedMin", pr.s("bedMin")).add("BedMax", pr.s("bedMax"))
                        .add("BathMin", pr.s("bathMin")).add("BathMax", pr.s("bathMax"))
                        .add("Address", pr.s("address")).add("City", pr.s("city")).add("State", pr.s("state"))
                        .add("ZipCode", pr.s("zip")).add("Phone", pr.s("phone"))
                        .add("TermsConditions", enc(enc(pr.s("terms")))).add("PrivacyPolicy", enc(enc(pr.s("privacy"))))
                        .add("HideSmsOptIn", pr.b("hideSmsOptIn")).add("IsY1Enabled", pr.b("y1"))
                        .add("IsMFAEnabled", pr.b("mfa")).add("SmsOptInNarrative", "").close();
            }
            return x.toString();
        });

        p.on("GetPropertyNames", r -> {
            String text = r.get("searchText").trim().toLowerCase();
            Xml x = Xml.root("PropertyNames");
            for (Row pr : p.table("property"))
                if (pr.s("name").toLowerCase().contains(text))
                    x.open("Property").add("Name", pr.s("name")).close();
            return x.toString();
        });

        p.on("GetValidationInfo", r -> {
            Row pr = property(p, r.get("propertyId"));
            Xml x = Xml.root("ValidationInfo");
            for (String field : new String[]{"FirstName", "LastName", "PhoneNumber", "Email", "DateOfBirth", "RegistrationCode", "ApartmentNumber"}) {
                x.add("Show" + field, pr.b("show" + field));
                x.add("Validate" + field, pr.b("validate" + field));
            }
            return x.add("ValidateEitherRegistrationCodeOrPhoneNumber", pr.b("validateEitherRegistrationCodeOrPhoneNumber"))
                    .add("SecurityQuestions", pr.s("securityQuestions"))
                    .add("ShowEmailSignUpOption", pr.b("showEmailSignUpOption"))
                    .add("ShowPhoneCountryPicker", false).add("EmailSignUpNarrative", "")
                    .add("CustomNarrative", "").toString();
        });

        p.on("GetAccountUserName", r -> {
            Row u = p.find("user", "username", r.get("Email").trim());
            return Xml.root("Result").add("FirstName", u == null ? "" : u.s("firstName"))
                    .add("IsAdmin", u != null && u.b("isAdmin")).toString();
        });

        p.on("GetRegistrationVerificationCode", r -> {
            Row rec = recordByPhone(p, r.get("PropertyId"), r.get("PhoneNumber"));
            if (rec == null)
                throw new Portal.Fail("No lease at this property has that phone number.", 400);
            Row c = p.insert("code", new Row().set("kind", "registration").set("recordId", rec.s("id")).set("value", sixDigits()));
            p.send(digits(rec.s("phone")), "Registration code", "Your registration code is " + c.s("value"));
            return Xml.root("Result").add("Success", true).toString();
        });

        p.on("RegisterWithVerificationCode", r -> {
            Row rec = recordByPhone(p, r.get("PropertyId"), r.get("PhoneNumber"));
            Row code = null;
            if (rec != null)
                for (Row c : p.where("code", "recordId", rec.s("id")))
                    if (c.s("kind").equals("registration") && !c.b("used"))
                        code = c;
            if (code == null || !code.s("value").equals(r.get("VerificationCode").trim()))
                throw new Portal.Fail("Invalid validation code", 400);
            code.set("used", true);
            return createLogin(p, r, rec);
        });

        p.on("RegisterUser", r -> {
            Row pr = property(p, r.get("PropertyId"));
            Row rec = null;
            for (Row c : p.where("residentRecord", "propertyId", pr.s("id"))) {
                if (c.b("registered"))
                    continue;
                if (pr.b("validateLastName") && !c.s("lastName").equalsIgnoreCase(r.get("LastName").trim()))
                    continue;
                if (pr.b("validateFirstName") && !c.s("firstName").equalsIgnoreCase(r.get("FirstName").trim()))
                    continue;
                if (pr.b("validateRegistrationCode") && !c.s("registrationCode").equalsIgnoreCase(r.get("RegistrationCode").trim()))
                    continue;
                if (pr.b("validateApartmentNumber") && !c.s("unit").equalsIgnoreCase(r.get("ApartmentCode").trim()))
                    continue;
                if (pr.b("validatePhoneNumber") && !last10(c.s("phone")).equals(last10(r.get("PhoneNumber"))))
                    continue;
                if (pr.b("validateDateOfBirth") && !c.s("dateOfBirth").equals(r.get("DateOfBirth").trim()))
                    continue;
                rec = c;
                break;
            }
            if (rec == null)
                return Xml.root("Result").add("RegistrationError", "We could not match these details with a lease at this property.")
                        .add("UseRegistrationCode", pr.b("validateRegistrationCode")).toString();
            return createLogin(p, r, rec);
        });

        p.on("GetGuarantorResidents", r -> {
            Row profile = r.requireProfile();
            Xml x = Xml.root("Result").open("GuarantorResidents");
            for (Row g : p.where("guarantorResident", "profileId", profile.s("id"))) {
                Row resProfile = p.find("profile", "id", g.s("residentProfileId"));
                Row resUser = resProfile == null ? new Row() : p.find("user", "id", resProfile.s("userId"));
                x.open("GuarantorResident").add("FirstName", resUser.s("firstName")).add("LastName", resUser.s("lastName"))
                        .add("Email", resUser.s("username")).add("Phone", resUser.s("phone"))
                        .add("hExtHmyPerson", g.s("personId")).add("TenantId", resProfile == null ? "" : resProfile.s("residentId"))
                        .add("PropertyId", resProfile == null ? "" : resProfile.s("propertyId"))
                        .add("UnitCode", resProfile == null ? "" : resProfile.s("unit"))
                        .add("ResId", g.s("personId")).add("IsPrimaryRes", true).add("IsLessee", true)
                        .add("LeaseFr", resProfile == null ? "" : mdy(resProfile.s("leaseFrom")))
                        .add("LeaseTo", resProfile == null ? "" : mdy(resProfile.s("leaseTo")))
                        .add("DueDay", 1).add("PMUserExId", resProfile == null ? "" : resProfile.s("userId"))
                        .add("PMUserExResXRefID", g.s("residentProfileId")).add("Status", "Current")
                        .add("CurrencyCode", "USD").add("AutopayLabel", "Autopay").close();
            }
            return x.toString();
        });

        // the outside sign-in page of a "Y1" login; its form posts to the postback page, whose
        // hidden field the app's web view hands to y1Response.processResponse
        p.page("/y1/login", r -> "<html><body><form method='post' action='/mobileresidentyardionepostback.aspx'>"
                + "<input type='hidden' name='username' value='" + Xml.escape(r.get("username")) + "'/>"
                + "<input type='password' name='password'/><button>Sign in</button></form></body></html>");
        p.page("/mobileresidentyardionepostback.aspx", r -> {
            Row u = p.find("user", "username", r.get("username"));
            boolean ok = u != null && u.b("y1") && u.s("password").equals(r.get("password"));
            return "<html><body><input type='hidden' id='MobileResidentEvremexOneResponseMessage' value='"
                    + (ok ? newToken(p, u) : "") + "'/>" + (ok ? "" : "Invalid username or password.") + "</body></html>";
        });
    }

    /** The user of a request: access token, phone and verification code, or user name and password. */
    static Row authenticate(Req r) {
        Portal p = r.portal;
        if (r.has("accessToken")) {
            Row t = p.find("token", "token", r.get("accessToken"));
            return t == null ? null : p.find("user", "id", t.s("userId"));
        }
        if (r.has("phoneNumber") && r.has("verificationCode")) {
            Row u = userByPhone(p, r.get("phoneNumber"));
            if (u == null)
                return null;
            for (Row c : p.where("code", "userId", u.s("id")))
                if (c.s("kind").equals("login") && !c.b("used") && c.s("value").equals(r.get("verificationCode").trim()))
                    return u;
            return null;
        }
        Row u = p.find("user", "username", r.get("username").trim());
        if (u != null && r.has("password") && u.s("password").equals(r.get("password")))
            return u;
        return null;
    }

    /** Checks the credentials of a GetMultipleProfiles request, in all its forms. */
    private static Row signIn(Portal p, Req r) {
        String method = r.get("mfaMethod");
        if (method.isEmpty()) {
            Row u = authenticate(r);
            if (u == null) {
                if (r.has("accessToken"))
                    throw new Portal.Fail("Your session is no longer valid.", 700);
                if (r.has("phoneNumber"))
                    throw new Portal.Fail("Invalid verification code.", 400);
                throw new Portal.Fail("Invalid username or password.", 100);
            }
            return u;
        }
        if (method.equalsIgnoreCase("otp")) {
            Row u = p.find("user", "username", r.get("username").trim());
            String typed = r.has("mfaCode") ? r.get("mfaCode") : r.get("mfaPayload");
            Row c = u == null ? null : useCode(p, "otp", typed.trim(), u);
            if (c == null)
                throw new Portal.Fail("Invalid or expired code.", 400);
            return u;
        }
        if (method.equalsIgnoreCase("link")) {
            Row c = useCode(p, "link", r.get("mfaPayload").trim(), null);
            if (c == null)
                throw new Portal.Fail("This sign-in link is no longer valid.", 400);
            return p.find("user", "id", c.s("userId"));
        }
        // Google, Microsoft, Apple: the provider's token is one that the sso page issued
        String proof = !r.get("mfaIdToken").isEmpty() ? r.get("mfaIdToken") : !r.get("mfaCode").isEmpty() ? r.get("mfaCode") : r.get("mfaPayload");
        Row c = useCode(p, "sso", proof.trim(), null);
        if (c == null)
            throw new Portal.Fail("The " + method + " sign-in could not be verified.", 400);
        return p.find("user", "id", c.s("userId"));
    }

    /** The profiles of the user with a new access token. */
    private static String profilesReply(Portal p, Row u) {
        Xml x = Xml.root("Result").open("ArrayOfResProfileForApp");
        for (Row pf : p.where("profile", "userId", u.s("id"))) {
            Row pr = property(p, pf.s("propertyId"));
            boolean past = pf.b("pastResident");
            x.open(past ? "ResProfileForAppPastRes" : "ResProfileForApp")
                    .add("PmUserExId", u.s("id")).add("UserXRefID", pf.s("id"))
                    .add("PrimaryResId", pf.s("residentId")).add("TenantCode", "t" + pf.s("residentId"))
                    .add("FirstName", enc(u.s("firstName"))).add("LastName", enc(u.s("lastName")))
                    .add("CompanyName", enc(pr.s("companyName"))).add("PropertyName", enc(pr.s("name")))
                    .add("PropertyPhoneNumber", pr.s("phone")).add("PropertyAddress", enc(pr.s("address")))
                    .add("PropertyCity", enc(pr.s("city"))).add("PropertyState", pr.s("state"))
                    .add("UnitCode", pf.s("unit"))
                    .add("LeaseStartDate", mdy(pf.s("leaseFrom"))).add("LeaseEndDate", mdy(pf.s("leaseTo")));
            Map<String, String> flags = new LinkedHashMap<>(DEFAULT_FLAGS);
            PortalFrame.links(p, pf, flags);
            PortalWebsite.flags(p, u, pf, flags);
            pf.forEach((k, v) -> {
                if (!k.isEmpty() && Character.isUpperCase(k.charAt(0)))
                    flags.put(k, v);
            });
            if (pr.b("maintenanceMode"))
                flags.put("PropertyMaintenanceModeNarrative", pr.s("name") + " is under maintenance.");
            for (Map.Entry<String, String> f : flags.entrySet()) {
                boolean encoded = f.getKey().endsWith("Narrative") || f.getKey().endsWith("URL") || f.getKey().endsWith("Url");
                x.add(f.getKey(), encoded ? enc(f.getValue()) : f.getValue());
            }
            PortalFrame.services(p, pf, x);
            x.close();
        }
        x.close();
        return x.add("Email", u.s("username")).add("AccessToken", newToken(p, u)).toString();
    }

    private static String createLogin(Portal p, Req r, Row rec) {
        String email = r.get("Email").trim();
        Row u = p.find("user", "username", email);
        String emailError = "";
        if (u == null) {
            // a property with multi-factor sign-in takes no password: its residents sign in with codes
            boolean mfa = property(p, rec.s("propertyId")).b("mfa");
            if (!mfa && r.get("Password").length() < 8)
                return Xml.root("Result").add("RegistrationError", "The password must have at least 8 characters.").toString();
            u = p.insert("user", new Row().set("username", email).set("password", r.get("Password"))
                    .set("firstName", rec.s("firstName")).set("lastName", rec.s("lastName")).set("phone", rec.s("phone"))
                    .set("otpSms", mfa).set("otpEmail", mfa).set("link", mfa));
        } else if (!r.get("Password").isEmpty() && !u.s("password").equals(r.get("Password"))) {
            return Xml.root("Result").add("RegistrationError", "Invalid username or password.").toString();
        }
        p.insert("profile", new Row().set("userId", u.s("id")).set("propertyId", rec.s("propertyId"))
                .set("residentId", rec.s("residentId")).set("unit", rec.s("unit"))
                .set("leaseFrom", rec.s("leaseFrom")).set("leaseTo", rec.s("leaseTo")));
        rec.set("registered", true);
        p.send(email, "Welcome", "Your resident login is ready: " + email);
        return Xml.root("Result").add("RegistrationError", "").add("EmailError", emailError).toString();
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static Row property(Portal p, String id) {
        Row pr = p.find("property", "id", id);
        if (pr == null)
            throw new Portal.Fail("Unknown property.", 500);
        return pr;
    }

    private static String issue(Portal p, String kind, Row u, String value) {
        for (Row c : p.where("code", "userId", u.s("id")))
            if (c.s("kind").equals(kind))
                c.set("used", true);
        p.insert("code", new Row().set("kind", kind).set("userId", u.s("id")).set("value", value));
        return value;
    }

    /** Marks the matching unused code of that kind used and returns it (null when none). */
    private static Row useCode(Portal p, String kind, String value, Row u) {
        if (value.isEmpty())
            return null;
        for (Row c : p.where("code", "value", value))
            if (c.s("kind").equals(kind) && !c.b("used") && (u == null || c.s("userId").equals(u.s("id")))) {
                c.set("used", true);
                return c;
            }
        return null;
    }

    static String newToken(Portal p, Row u) {
        String token = UUID.randomUUID().toString();
        p.insert("token", new Row().set("token", token).set("userId", u.s("id")).set("issued", System.currentTimeMillis()));
        return token;
    }

    private static Row userByPhone(Portal p, String phone) {
        String want = last10(phone);
        if (want.isEmpty())
            return null;
        for (Row u : p.table("user"))
            if (last10(u.s("phone")).equals(want))
                return u;
        return null;
    }

    private static Row recordByPhone(Portal p, String propertyId, String phone) {
        String want = last10(phone);
        for (Row c : p.where("residentRecord", "propertyId", propertyId))
            if (!want.isEmpty() && last10(c.s("phone")).equals(want) && !c.b("registered"))
                return c;
        return null;
    }

    private static String digits(String s) {
        return s.replaceAll("\\D", "");
    }

    private static String last10(String s) {
        String d = digits(s);
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    private static String sixDigits() {
        return String.format("%06d", RANDOM.nextInt(1_000_000));
    }

    /** yyyy-MM-dd as M/d/yyyy ("" stays ""). */
    static String mdy(String iso) {
        return iso.isEmpty() ? "" : LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("M/d/yyyy"));
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** The codes "sent" for SSO sign-ins, for a provider page stand-in: issues one for a user. */
    static String ssoToken(Portal p, String username) {
        Row u = p.find("user", "username", username);
        return u == null ? "" : issue(p, "sso", u, UUID.randomUUID().toString());
    }
}
