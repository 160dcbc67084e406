/*
 * Static helpers for validating user input (email lists, passwords, routing numbers, URLs) and for
 * converting between strings and booleans, numbers, calendars, currency formatters and localized
 * labels. The class keeps no state. The isValidEmails check delegates to isValidEmail, and the
 * fromCalendarToString overloads all end in the four-argument version. Many converters catch
 * failures and return a fallback (""、0, null or a default enum value) instead of throwing. Each
 * enum/string pair uses the same resource-array position in both directions, so reordering one of
 * those arrays changes both mappings at once.
 */
package com.evremex.systems.rentcafe.resident.thompson.utils;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.evremex.systems.rentcafe.resident.thompson.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Formatter {

    public static boolean isValidEmails(CharSequence target) {
        // Handle multiple emails
        boolean allAreValidEmails = false;
        if (target.toString().contains(",")) {
            String[] emails = target.toString().split(",");

            boolean foundInvalidEmail = false;
            for (String email : emails) {
                // The loop stops at the first failing piece, because one bad address already makes
                // the whole list invalid.
                if (!isValidEmail(email)) {
                    foundInvalidEmail = true;
                    break;
                }
            }

            allAreValidEmails = !foundInvalidEmail;
        } else {
            allAreValidEmails = isValidEmail(target);
        }

        return allAreValidEmails;
    }

    /**
     * Null or empty text is rejected before the platform email pattern runs. matches() requires
     * the entire text to be a single address, with nothing before or after it.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Accepts only strings of 10 or more characters taken from letters, digits and the listed
     * punctuation, including space. Each lookahead requires at least one digit, one lowercase
     * letter, one uppercase letter and one punctuation character. For example, "Abcdefgh1!"
     * passes, while "abcdefgh1!" fails for lack of an uppercase letter. Null or empty input
     * returns false.
     */
    public static boolean isValidPassword(String pass) {
        boolean b = false;
        if (pass != null && pass.length() > 0) {
            Pattern pattern;
            Matcher matcher;
            String PASSWORD_PATTERN =
                    "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[`~!@#$%^&*+'\"=._?|:;, \\\\/\\-\\(\\)\\[\\]\\{\\}<>])([a-zA-Z0-9`~!@#$%^&*+'\"=._?|:;, \\\\/\\-\\(\\)\\[\\]\\{\\}<>]){10,}$";

            // The pattern is compiled again on every call.
            pattern = Pattern.compile(PASSWORD_PATTERN);
            matcher = pattern.matcher(pass);
            b = matcher.matches();
        }
        return b;
    }

    /**
     * Weights the nine digits 3, 7, 1, 3, 7, 1, 3, 7, 1, and the number is accepted only when the
     * weighted sum is a multiple of 10. For example, "111000025" gives 3+7+1+0+0+0+0+14+5 = 30,
     * which is valid.
     */
    public static boolean isValidRoutingNumber(String str) {
        boolean validRouting = false;

        int routing1;
        int routing2;
        int routing3;
        int routing4;
        int routing5;
        int routing6;
        int routing7;
        int routing8;
        int routing9;
        long total;
        // make sure routing number contains only numbers, and nothing else
        if (str != null && str.length() == 9 && str.matches("[0-9]+")) {

            // The length and digits-only test above ensures getNumericValue only ever sees 0–9.
            // Null input, a wrong length or any non-digit skips straight to false.
            routing1 = 3 * Character.getNumericValue(str.charAt(0));
            routing2 = 7 * Character.getNumericValue(str.charAt(1));
            routing3 = Character.getNumericValue(str.charAt(2));
            routing4 = 3 * Character.getNumericValue(str.charAt(3));
            routing5 = 7 * Character.getNumericValue(str.charAt(4));
            routing6 = Character.getNumericValue(str.charAt(5));
            routing7 = 3 * Character.getNumericValue(str.charAt(6));
            routing8 = 7 * Character.getNumericValue(str.charAt(7));
            routing9 = Character.getNumericValue(str.charAt(8));

            // The largest possible sum is 9 × 33 = 297, so the int terms cannot overflow before
            // the modulo.
            total = (routing1 + routing2 + routing3 + routing4 + routing5 + routing6 + routing7 + routing8 + routing9) % 10;

            validRouting = total == 0;
        }

        return validRouting;
    }

    static String validateUrl(String url) {
        // an invalid url without a protocol gets "http://" prepended, any other invalid url becomes empty
        String tempUrl = url;
        if (!URLUtil.isValidUrl(url)) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                tempUrl = "http://" + url;
            } else {
                tempUrl = "";
            }
        }

        return tempUrl;
    }

    /**
     * Parses the markup into styled text and keeps only its characters, so tags disappear and
     * entities such as &amp; become the characters they stand for. API 24 and later need the mode
     * flag; older versions use the one-argument form.
     */
    public static String stripHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            return Html.fromHtml(html).toString();
        }
    }

    /**
     * Builds "city, state postal" and adds each separator only when the parts after it are
     * non-empty. For example, ("Austin", "TX", "78701") gives "Austin, TX 78701", and ("Austin",
     * "", "") gives "Austin". All three arguments must be non-null.
     */
    public static String buildAddressCityLine(String city, String state, String postalCode) {
        StringBuilder builder = new StringBuilder(city);

        if ((state.length() > 0) || (postalCode.length() > 0))
            builder.append(", ");

        builder.append(state);
        if (postalCode.length() > 0)
            builder.append(" ");

        builder.append(postalCode);

        return builder.toString();
    }

    /**
     * Multiplies by the screen density and adds 0.5 before the int cast truncates, which rounds
     * non-negative results to the nearest pixel. For example, 15 dp at density 1.5 is 22.5 + 0.5,
     * giving 23 px. A null context gives 0.
     */
    public static int fromDipToPixel(Context ctx, int value) {
        int pixel = 0;
        if (ctx != null) {
            final float scale = ctx.getResources().getDisplayMetrics().density;
            pixel = (int) (value * scale + 0.5f);
        }

        return pixel;
    }

    /**
     * Null and empty input both return "". For other text, "Pets allowed" becomes "• Pets allowed"
     * followed by two newlines.
     */
    public static String formatCustomNarrative(String q) {
        String narr = q;
        if (narr == null) {
            narr = "";
        }

        if (!narr.isEmpty()) {
            // bullet the text with a blank line below
            narr = new StringBuilder().append("\u2022").append(" ").append(q).append("\n\n").toString();
        }

        return narr;
    }

    /**
     * Splits on single spaces, upper-cases the first character of each piece and lower-cases the
     * rest, then rejoins with spaces and trims the ends. For example, "hELLO wORLD" becomes "Hello
     * World". Inner runs of spaces survive because each empty piece still appends a space. Case
     * changes follow the default locale.
     */
    public static String capitalizeFirstLetter(String original) {
        String word = "";

        try {
            String[] elements = original.split(" ");
            StringBuilder builder = new StringBuilder();

            for (String element : elements) {
                String capPart = "";
                String lowerPart = "";

                // first letter
                if (element.length() > 0) {
                    capPart = element.substring(0, 1).toUpperCase();

                    if (element.length() > 1 && element.substring(1) != null)
                        lowerPart = element.substring(1).toLowerCase();
                }

                builder.append(capPart).append(lowerPart).append(" ");
            }

            word = builder.toString();
        } catch (Exception ex) {
            // A null input throws at split and ends up here, so the method returns "".
            word = original != null ? original : "";
        }

        if (word == null)
            word = "";

        return word.trim();
    }

    /**
     * Returns true for "true" or "yes" in any letter case, or for text that parses as a non-zero
     * integer, such as "1" or "-5". Everything else is false, including "no", "0", " 1" with a
     * leading space, null and "".
     */
    public static boolean fromStringToBoolean(String v) {
        boolean b = false;
        if ((v != null) && (v.length() > 0)) {
            b = v.compareToIgnoreCase("true") == 0;
            if (!b)
                b = v.compareToIgnoreCase("yes") == 0;

            if (!b) {
                try {
                    // Text that is not a whole integer throws, the exception is ignored, and b
                    // stays false.
                    int w = Integer.parseInt(v);
                    b = w != 0;
                } catch (Exception e) {

                }
            }
        }

        return b;
    }

    /**
     * Uses the default locale's number pattern, so grouping separators appear. For example,
     * (1234.5, 2, 2) gives "1,234.50" in a US locale. Extra digits are rounded with
     * DecimalFormat's default half-even mode.
     */
    public static String fromDoubleToString(double value, int minFractionDigits, int maxFractionDigits) {
        DecimalFormat df = new DecimalFormat();
        df.setMinimumFractionDigits(minFractionDigits);
        df.setMaximumFractionDigits(maxFractionDigits);

        String v = "";

        try {
            v = df.format(value);
        } catch (NumberFormatException nfe) {
        }

        return v;
    }

    public static double fromStringToDouble(String value) {
        if (value != null) {
            // For example, "$1,234.56" becomes "1234.56" and parses to 1234.56. If nothing
            // remains, the text is treated as "0". A leftover that is still not a number, such as
            // "1.2.3", is logged and gives 0.
            value = value.replaceAll("[^\\d.-]", ""); // strip any formatting such as currency symbols and grouping
            if (value.length() == 0) {
                value = "0";
            }

            try {
                return Double.parseDouble(value);
            } catch (Throwable e) {
                Common.logException(e);
            }
        }

        return 0;
    }

    public static boolean useDMYForDateFormat(Context context) {
        // to allow us to know if we should use {day month year} versus {month day year}
        // for a date entry field, if we gets a 'd' first then we use {day month year}, else {month day year}

        String datePattern = ((SimpleDateFormat) DateFormat.getDateFormat(context)).toLocalizedPattern();

        if ((datePattern != null) && (datePattern.length() > 0)) {
            // Reads the device's short date pattern and removes separators and year letters, so
            // the first remaining letter decides the result. For example, "dd/MM/yyyy" reduces to
            // "ddMM" and gives true, while "yyyy-MM-dd" reduces to "MMdd" and gives false.
            datePattern = datePattern.replaceAll("[^a-zA-Z]", "");

            datePattern = datePattern.replaceAll("y", "");
            datePattern = datePattern.replaceAll("Y", "");
        }

        return ((datePattern != null) && (datePattern.length() > 0) && datePattern.startsWith("d"));
    }

    /**
     * Rebuilds the device's short date pattern with a three-letter month and a four-digit year,
     * keeping its field order and separators. For example, "M/d/yy" becomes "MMM/d/yyyy".
     */
    public static String getLocalizedLongDateFormatPattern(Context context) {
        String datePattern = ((SimpleDateFormat) DateFormat.getDateFormat(context)).toLocalizedPattern();

        String nativePattern = "";

        // strip out the 'd', 'm' and 'y' to find the order the user intended, keeping the separators
        while (datePattern != null && datePattern.length() > 0) {
            // Each pass removes at least one character, so the loop ends. A field letter removes
            // every copy of that letter at once, so each field appears at most once in the result.
            // A lowercase m is also read as the month here.
            if (datePattern.startsWith("y") || datePattern.startsWith("Y")) {
                // place 'yyyy' in the date pattern and remove all year characters from the pattern
                nativePattern = nativePattern.concat("yyyy");
                datePattern = datePattern.replaceAll("y", "");
                datePattern = datePattern.replaceAll("Y", "");
            } else if (datePattern.startsWith("m") || datePattern.startsWith("M")) {
                // place 'MMM' in the date pattern and remove all month characters from the pattern
                nativePattern = nativePattern.concat("MMM");
                datePattern = datePattern.replaceAll("m", "");
                datePattern = datePattern.replaceAll("M", "");
            } else if (datePattern.startsWith("d") || datePattern.startsWith("D")) {
                // place 'd' in the date pattern and remove all day characters from the pattern
                nativePattern = nativePattern.concat("d");
                datePattern = datePattern.replaceAll("d", "");
                datePattern = datePattern.replaceAll("D", "");
            } else {
                // Separators and any other pattern letters, such as E, are copied one character at
                // a time.
                nativePattern = nativePattern.concat(datePattern.substring(0, 1));
                datePattern = datePattern.substring(1);
            }
        }

        return nativePattern;
    }

    /**
     * The hour is not zero-padded. The 24-hour pattern shows something like 9:05 or 21:05; the
     * other pattern shows 9:05 followed by the locale's AM or PM marker.
     */
    public static String getLocalizedTimeFormatPattern(Context context) {
        if (android.text.format.DateFormat.is24HourFormat(context))
            return "H:mm";
        else
            return "h:mm a";
    }

    /**
     * Appends the date_ordinal entry at index n-1, so that array needs 31 entries. For example, 3
     * gives "3" followed by the third entry. Values outside 1–31 return "", and ctx must be
     * non-null for values in range.
     */
    public static String getOrdinalNumberForDateOfMonth(Context ctx, int n) {
        String result = "";
        if (n > 0 && n < 32) {
            String[] ordinals = ctx.getResources().getStringArray(R.array.date_ordinal);

            result = n + ordinals[n - 1];
        }

        return result;
    }

    public static int getDayOfWeekIndex(String weekdayShort) {
        // 0 - sunday, 1 - monday, .... 6 - saturday

        if (weekdayShort != null && weekdayShort.length() > 0) {
            if (weekdayShort.toLowerCase().startsWith("mon")) // {Mon,Tue,Wed,Thu,Fri,Sat,Sun}
                return 1;
            else if (weekdayShort.toLowerCase().startsWith("tue")) // {Mon,Tue,Wed,Thu,Fri,Sat,Sun}
                return 2;
            else if (weekdayShort.toLowerCase().startsWith("wed")) // {Mon,Tue,Wed,Thu,Fri,Sat,Sun}
                return 3;
            else if (weekdayShort.toLowerCase().startsWith("thu")) // {Mon,Tue,Wed,Thu,Fri,Sat,Sun}
                return 4;
            else if (weekdayShort.toLowerCase().startsWith("fri")) // {Mon,Tue,Wed,Thu,Fri,Sat,Sun}
                return 5;
            else if (weekdayShort.toLowerCase().startsWith("sat")) // {Mon,Tue,Wed,Thu,Fri,Sat,Sun}
                return 6;
            else if (weekdayShort.toLowerCase().startsWith("sun")) // {Mon,Tue,Wed,Thu,Fri,Sat,Sun}
                return 0;
        }

        return -1;
    }

    // localized full day of week name for an index, 0 - sunday ... 6 - saturday
    public static String getDayOfWeekString(Context context, int dayOfWeek) {
        String dayOfWeekStr = "";

        if (context == null)
            return "";

        // Only 0–6 have cases below; any other value returns "".
        if (dayOfWeek >= 0 && dayOfWeek < 8) {
            try {
                switch (dayOfWeek) {
                    case 0:
                        dayOfWeekStr = context.getString(R.string.day_of_week_full_sunday);
                        break;
                    case 1:
                        dayOfWeekStr = context.getString(R.string.day_of_week_full_monday);
                        break;
                    case 2:
                        dayOfWeekStr = context.getString(R.string.day_of_week_full_tuesday);
                        break;
                    case 3:
                        dayOfWeekStr = context.getString(R.string.day_of_week_full_wednesday);
                        break;
                    case 4:
                        dayOfWeekStr = context.getString(R.string.day_of_week_full_thursday);
                        break;
                    case 5:
                        dayOfWeekStr = context.getString(R.string.day_of_week_full_friday);
                        break;
                    case 6:
                        dayOfWeekStr = context.getString(R.string.day_of_week_full_saturday);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return dayOfWeekStr;
    }

    // 1 - 12 to get localized month string for 'January' - 'December'
    public static String getMonthString(Context context, int monthEvremex) {
        // {January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"}

        String monthStr = "";

        if (context == null || context.getResources() == null || monthEvremex <= 0 || monthEvremex > 12) {
            return "";
        }

        int monthIdx = monthEvremex - 1; // array starts at zero, while months are given as 1 - 12

        String[] months = context.getResources().getStringArray(R.array.month_of_year);
        try {
            // A month_of_year array with fewer than twelve entries returns "" for the months it
            // lacks.
            if (months.length > 0 && months.length > monthIdx)
                monthStr = months[monthIdx];
        } catch (Exception e) {
            e.printStackTrace();
        }

        return monthStr;
    }

    /**
     * Changes the given calendar and returns that same instance; null is returned unchanged.
     * HOUR_OF_DAY and the HOUR/AM_PM pair are both zeroed, because Calendar takes the hour from
     * whichever of them was set last. Clearing all of them gives midnight either way.
     */
    public static Calendar removeTimeInDate(Calendar dateNTime) {
        if (dateNTime != null) {
            dateNTime.set(Calendar.HOUR_OF_DAY, 0);
            dateNTime.set(Calendar.HOUR, 0);
            dateNTime.set(Calendar.AM_PM, Calendar.AM);
            dateNTime.set(Calendar.MINUTE, 0);
            dateNTime.set(Calendar.SECOND, 0);
            dateNTime.set(Calendar.MILLISECOND, 0);
        }

        return dateNTime;
    }

    /**
     * Returns the pattern from toPattern, while the two pattern methods above use
     * toLocalizedPattern. It returns "" when the platform format is not a SimpleDateFormat. A null
     * context throws inside the try, is logged, and also gives "".
     */
    public static String getLocalizedDatePattern(Context context) {
        String datePattern = "";

        try {
            java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
            if (df instanceof SimpleDateFormat)
                datePattern = ((SimpleDateFormat) df).toPattern();
        } catch (Throwable e) {
            Common.logException(e);
        }

        return datePattern;
    }

    public static String fromCalendarToString(Calendar cal, String formatPattern, TimeZone timeZone) {
        // Uses the default locale, and a null zone here still keeps the formatter's default time
        // zone.
        return fromCalendarToString(cal, formatPattern, timeZone, Locale.getDefault());
    }

    /**
     * A null calendar gives "". An empty pattern falls back to "M/d/yyyy", with no padding on
     * month or day. A null zone leaves the formatter in the default time zone. An invalid pattern
     * throws from the SimpleDateFormat constructor, which sits outside the try.
     */
    public static String fromCalendarToString(Calendar cal, String formatPattern, TimeZone timeZone, Locale locale) {
        String dateStr = "";

        if (cal == null) {
            return "";
        }

        if (formatPattern == null || formatPattern.length() == 0) {
            formatPattern = "M/d/yyyy";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(formatPattern, locale);
        if (timeZone != null) {
            sdf.setTimeZone(timeZone);
        }

        try {
            // Formatting failures are ignored and the method returns "".
            dateStr = sdf.format(cal.getTime());
        } catch (Exception e) {
        }

        return dateStr;
    }

    public static String fromCalendarToString(Calendar cal, String formatPattern) {
        // Formats in the default time zone and default locale.
        return fromCalendarToString(cal, formatPattern, null, Locale.getDefault());
    }

    public static String fromCalendarToString(Calendar cal, String formatPattern, Locale locale) {
        // Formats in the default time zone with the given locale.
        return fromCalendarToString(cal, formatPattern, null, locale);
    }

    /**
     * Parses with Locale.US, so month and day names must be in English. Empty text, unparseable
     * text and a null string all return null; the null case throws and is caught by the outer try.
     * parse(String) can stop before the end of the text, so trailing characters are ignored.
     */
    public static Calendar fromStringToCalendar(String s, String formatPattern, TimeZone tz) {
        Calendar cal = null;

        try {
            if (s.length() > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat(formatPattern, Locale.US);
                if (tz != null) {
                    sdf.setTimeZone(tz);
                }

                try {
                    Calendar c = Calendar.getInstance();
                    // The parsed instant is placed in a Calendar that uses the default zone,
                    // whatever zone was used for parsing.
                    c.setTime(sdf.parse(s));

                    cal = c;
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cal;
    }

    /**
     * Each call builds a new currency formatter for the default locale. A missing code means USD,
     * "euro" in any letter case means EUR, and other codes are upper-cased, so "usd" works. An
     * unknown code such as "XYZ" is logged and falls back to the US dollar.
     */
    public static NumberFormat getCurrencyFormatter(String currencyCode) {
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
        currencyFormatter.setMaximumFractionDigits(2);

        if (currencyCode == null || currencyCode.isEmpty()) {
            currencyCode = "USD";
        } else if (currencyCode.equalsIgnoreCase("euro")) {
            currencyCode = "EUR";
        }

        Currency currency;
        try {
            currency = Currency.getInstance(currencyCode.toUpperCase());
        } catch (Exception ex) {
            Common.logException(ex);
            currency = Currency.getInstance(Locale.US);
        }
        currencyFormatter.setCurrency(currency);

        return currencyFormatter;
    }

    public static String fromMethodOfContactToString(Context context, Common.ProfilePreferredMethodOfContact methodOfContact) {
        String methodAsStr = "";
        if (context != null) {
            // Positions in this array are fixed: 0 None, 1 Call, 2 Text, 3 Email.
            // fromStringToMethodOfContact uses the same positions, so the two methods stay inverse
            // only while the array keeps this order and at least four entries. A null context
            // returns "".
            String[] moc = context.getResources().getStringArray(R.array.profile_preferred_method_of_contact);
            switch (methodOfContact) {
                case Call: {
                    methodAsStr = moc[1];
                }
                break;
                case Text: {
                    methodAsStr = moc[2];
                }
                break;
                case Email: {
                    methodAsStr = moc[3];
                }
                break;
                case None:
                default: {
                    methodAsStr = moc[0];
                }
                break;
            }
        }

        return methodAsStr;
    }

    public static Common.ProfilePreferredMethodOfContact fromStringToMethodOfContact(Context context, String methodOfContactStr) {
        Common.ProfilePreferredMethodOfContact methodOfContact = Common.ProfilePreferredMethodOfContact.None;
        try {
            if (methodOfContactStr != null && methodOfContactStr.length() > 0) {
                methodOfContactStr = methodOfContactStr.trim();

                String[] moc = context.getResources().getStringArray(R.array.profile_preferred_method_of_contact);
                // The trimmed text must equal an entry exactly, including letter case. Unmatched,
                // empty or null text, and a null context (caught below), all give None.
                int indexOf = Arrays.asList(moc).indexOf(methodOfContactStr);

                switch (indexOf) {
                    case 0: {
                        methodOfContact = Common.ProfilePreferredMethodOfContact.None;
                    }
                    break;
                    case 1: {
                        methodOfContact = Common.ProfilePreferredMethodOfContact.Call;
                    }
                    break;
                    case 2: {
                        methodOfContact = Common.ProfilePreferredMethodOfContact.Text;
                    }
                    break;
                    case 3: {
                        methodOfContact = Common.ProfilePreferredMethodOfContact.Email;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return methodOfContact;
    }

    public static String fromUBStatementTypeToString(Context context, Common.ProfileUBStatementType ubBillType) {
        String billTypeAsStr = "";
        if (context != null) {
            // Positions 0 Unknown, 1 Paper, 2 eBillAndPaper and 3 eBill are read back the same way
            // by fromStringToUBStatementType.
            String[] billType = context.getResources().getStringArray(R.array.profile_utility_billing_statement_type);
            switch (ubBillType) {
                case Paper: {
                    billTypeAsStr = billType[1];
                }
                break;
                case eBillAndPaper: {
                    billTypeAsStr = billType[2];
                }
                break;
                case eBill: {
                    billTypeAsStr = billType[3];
                }
                break;
                case Unknown:
                default: {
                    billTypeAsStr = billType[0];
                }
                break;
            }
        }

        return billTypeAsStr;
    }

    public static Common.ProfileUBStatementType fromStringToUBStatementType(Context context, String ubBillTypeStr) {
        Common.ProfileUBStatementType ubBillType = Common.ProfileUBStatementType.Unknown;
        try {
            if (ubBillTypeStr != null && ubBillTypeStr.length() > 0) {
                ubBillTypeStr = ubBillTypeStr.trim();

                String[] uBillType = context.getResources().getStringArray(R.array.profile_utility_billing_statement_type);
                // The match must be exact and case-sensitive after trimming; anything unmatched
                // becomes Unknown.
                switch (Arrays.asList(uBillType).indexOf(ubBillTypeStr)) {
                    case 1: {
                        ubBillType = Common.ProfileUBStatementType.Paper;
                    }
                    break;
                    case 2: {
                        ubBillType = Common.ProfileUBStatementType.eBillAndPaper;
                    }
                    break;
                    case 3: {
                        ubBillType = Common.ProfileUBStatementType.eBill;
                    }
                    break;
                    default: {
                        ubBillType = Common.ProfileUBStatementType.Unknown;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ubBillType;
    }

    public static String fromUBRefundTypeToString(Context context, Common.ProfileUBRefundType ubRefundType) {
        String refundTypeAsStr = "";
        if (context != null) {
            // Position 0 is CreditToLedger and 1 is ElectronicRefund. An enum value with no case
            // here returns "".
            String[] refundType = context.getResources().getStringArray(R.array.profile_utility_billing_refund_type);
            switch (ubRefundType) {
                case CreditToLedger: {
                    refundTypeAsStr = refundType[0];
                }
                break;
                case ElectronicRefund: {
                    refundTypeAsStr = refundType[1];
                }
                break;
            }
        }

        return refundTypeAsStr;
    }

    public static Common.ProfileUBRefundType fromStringToUBRefundType(Context context, String ubRefundTypeStr) {
        Common.ProfileUBRefundType refundType = Common.ProfileUBRefundType.CreditToLedger;
        try {
            if (ubRefundTypeStr != null && ubRefundTypeStr.length() > 0) {
                ubRefundTypeStr = ubRefundTypeStr.trim();

                String[] uRefundType = context.getResources().getStringArray(R.array.profile_utility_billing_refund_type);
                // Unmatched or empty text keeps the CreditToLedger default, so it cannot be told
                // apart from a real match at index 0.
                int indexOf = Arrays.asList(uRefundType).indexOf(ubRefundTypeStr);

                switch (indexOf) {
                    case 0: {
                        refundType = Common.ProfileUBRefundType.CreditToLedger;
                    }
                    break;
                    case 1: {
                        refundType = Common.ProfileUBRefundType.ElectronicRefund;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return refundType;
    }

    public static String fromDayOfWeekToString(Context context, Common.DayOfWeek dayOfWeek) {
        if (context != null) {
            // {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"}
            String[] days = context.getResources().getStringArray(R.array.day_of_week_full);
            // The index here is Monday-first, unlike getDayOfWeekString where Sunday is 0. A null
            // context, or a value with no case, returns "".
            switch (dayOfWeek) {
                case Monday:
                    return days[0];
                case Tuesday:
                    return days[1];
                case Wednesday:
                    return days[2];
                case Thursday:
                    return days[3];
                case Friday:
                    return days[4];
                case Saturday:
                    return days[5];
                case Sunday:
                    return days[6];
            }
        }

        return "";
    }

    public static Common.DayOfWeek fromStringToDayOfWeek(Context context, String dayOfWeekStr) {
        Common.DayOfWeek dayOfWeek = Common.DayOfWeek.Sunday;
        try {
            if (dayOfWeekStr != null && dayOfWeekStr.length() > 0) {
                dayOfWeekStr = dayOfWeekStr.trim();

                // {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"}
                String[] days = context.getResources().getStringArray(R.array.day_of_week_full);
                // Text that matches no entry keeps the Sunday default, the same result as a real
                // Sunday match.
                switch (Arrays.asList(days).indexOf(dayOfWeekStr)) {
                    case 0: {
                        dayOfWeek = Common.DayOfWeek.Monday;
                    }
                    break;
                    case 1: {
                        dayOfWeek = Common.DayOfWeek.Tuesday;
                    }
                    break;
                    case 2: {
                        dayOfWeek = Common.DayOfWeek.Wednesday;
                    }
                    break;
                    case 3: {
                        dayOfWeek = Common.DayOfWeek.Thursday;
                    }
                    break;
                    case 4: {
                        dayOfWeek = Common.DayOfWeek.Friday;
                    }
                    break;
                    case 5: {
                        dayOfWeek = Common.DayOfWeek.Saturday;
                    }
                    break;
                    case 6: {
                        dayOfWeek = Common.DayOfWeek.Sunday;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dayOfWeek;
    }

    public static String fromSmartHomeThermostatScheduleTypeToString(Context context, Common.SmartHomeThermostatScheduleType scheduleType) {
        if (context != null) {
            // A null context, or a type with no case, returns "".
            switch (scheduleType) {
                case Wake:
                    return context.getString(R.string.iot_thermostat_schedule_type_wake);
                case Leave:
                    return context.getString(R.string.iot_thermostat_schedule_type_leave);
                case Return:
                    return context.getString(R.string.iot_thermostat_schedule_type_return);
                case Sleep:
                    return context.getString(R.string.iot_thermostat_schedule_type_sleep);
            }
        }

        return "";
    }

    public static Common.SmartHomeThermostatScheduleType fromStringToSmartHomeThermostatScheduleType(Context context, String scheduleTypeStr) {
        Common.SmartHomeThermostatScheduleType scheduleType = Common.SmartHomeThermostatScheduleType.Wake;
        try {
            if (scheduleTypeStr != null && scheduleTypeStr.length() > 0) {
                scheduleTypeStr = scheduleTypeStr.trim();

                // Matching ignores letter case against the localized labels. The Wake label is
                // never compared because Wake is the default, so any unmatched text also gives
                // Wake.
                if (scheduleTypeStr.equalsIgnoreCase(context.getString(R.string.iot_thermostat_schedule_type_leave)))
                    scheduleType = Common.SmartHomeThermostatScheduleType.Leave;
                else if (scheduleTypeStr.equalsIgnoreCase(context.getString(R.string.iot_thermostat_schedule_type_return)))
                    scheduleType = Common.SmartHomeThermostatScheduleType.Return;
                else if (scheduleTypeStr.equalsIgnoreCase(context.getString(R.string.iot_thermostat_schedule_type_sleep)))
                    scheduleType = Common.SmartHomeThermostatScheduleType.Sleep;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return scheduleType;
    }

    public static Common.LoginMethodType fromStringToLoginMethodType(Context context, String ssoMethodStr) {
        Common.LoginMethodType loginMethodType = Common.LoginMethodType.Password;

        try {
            if (ssoMethodStr != null && !ssoMethodStr.isEmpty()) {
                ssoMethodStr = ssoMethodStr.trim();

                // Only "google" is a prefix test, so a value like "GoogleOAuth" matches. The
                // others must equal the whole word, ignoring case. Anything else, including null
                // or empty text, stays Password.
                if (ssoMethodStr.toLowerCase().startsWith("google"))
                    loginMethodType = Common.LoginMethodType.GoogleAuth;
                else if (ssoMethodStr.equalsIgnoreCase("microsoft"))
                    loginMethodType = Common.LoginMethodType.MicrosoftAuth;
                else if (ssoMethodStr.equalsIgnoreCase("apple"))
                    loginMethodType = Common.LoginMethodType.AppleAuth;
                else if (ssoMethodStr.equalsIgnoreCase("link"))
                    loginMethodType = Common.LoginMethodType.SecureEmailLink;
                else if (ssoMethodStr.equalsIgnoreCase("otp"))
                    loginMethodType = Common.LoginMethodType.OTP;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return loginMethodType;
    }

    public static int fromLoginMethodTypeToInt(Common.LoginMethodType authType) {
        int ordinal;
        try {
            // A null type throws here and returns 1. Otherwise ordinal 3 maps to 4 below, and
            // ordinals above 7 also return 1.
            ordinal = authType.ordinal();
        } catch (Exception e) {
            e.printStackTrace();

            return 1;
        }

        // position of the type, counted from 1; anything else counts as the first
        switch (ordinal) {
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 6;
            case 6:
                return 7;
            case 7:
                return 8;
            default:
                return 1;
        }
    }

    public static double fromCelsiusToFahrenheit(double celciusTemp) {
        // For example, 20 °C gives 68 °F, and -40 gives -40 on both scales.
        return (celciusTemp * 1.8) + 32.0;
    }
}
