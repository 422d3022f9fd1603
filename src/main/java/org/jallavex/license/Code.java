/*
 * Builds and checks license codes of twelve characters, shown as three dash-separated groups of
 * four. The first three characters encode year, month and day, the next seven are random and the
 * last two are the leading hex digits of the hash of those ten. Every generated code is passed
 * back through validate, which recomputes that hash and ignores the date part.
 */
package org.jallavex.license;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/*
    Simple license code generation.
 */

public class Code {
    final static int rndLen = 7;
    /**
     * Twelve code characters plus the two dashes between the groups.
     */
    final static int expectedLen = 14;
    final static int bodyLen = expectedLen - 3;

    final static int checkSumLen = 2;

    /**
     * Index into this string gives each date character, so the alphabet order fixes the encoding.
     */
    static String charArray = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";  // 36 chars

    public static String createCode() {
        Date dt = new Date();
        return createCode(dt);
    }

    public static String createCode(Date dt) {
        // Calendar.getInstance uses the default time zone, so the day encoded depends on where
        // this runs.
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(dt);
        // Two-digit year, so 2018 gives 18.
        int yy = calendar.get(Calendar.YEAR) - 2000;
        int m = calendar.get(Calendar.MONTH) + 1;
        int d = calendar.get(Calendar.DAY_OF_MONTH);

        return createCode(yy, m, d);
    }

    static Random random = new SecureRandom();


    public static String createCode(int yy, int mm, int dd) {

        String f = "";



        if (yy > 26) {
            yy = yy % 26;
            assert (false);  // todo: make better encoding formula
        }

        // A month or day out of range is replaced by 1 rather than rejected.
        if (mm < 1 || mm > 12) {
            mm = 1;
            assert (false);
        }

        if (dd < 1 || dd > 31) {
            dd = 1;
            assert (false);
        }
        // Worked example for year 18, month 11, day 5: indexes 18, 10 and 4 give "SKE".
        f += charArray.charAt(yy % charArray.length());
        f += charArray.charAt(mm - 1);
        f += charArray.charAt(dd - 1);
        String rnd = "";
        for (int x = 0; x < rndLen; x++) {
            // Uses the shared SecureRandom, so the seven characters cannot be predicted from the
            // date.
            int i = random.nextInt(charArray.length());
            rnd += charArray.charAt(i);
        }
        f += rnd; // random 7 characters

        // toHexString reads the hash as unsigned, so a negative hash still gives digits with no
        // minus sign.
        String chk = Integer.toHexString(f.hashCode()).toUpperCase();

        f += chk.substring(0, checkSumLen);

        int i = 0;

        String dashed = "";
        // Adds a dash after every fourth character, so twelve characters end in a dash that the
        // next step strips.
        for (char c : f.toCharArray()) {
            dashed += c;
            i++;
            if (i == 4) {
                i = 0;
                dashed += "-";
            }
        }

        if (dashed.endsWith("-"))
            dashed = dashed.substring(0, dashed.length() - 1);

        // A failed self-check is only printed, and the code is still returned.
        String err = validate(dashed); // makes sure I can validate what I generate.
        if (!err.isEmpty()) {
            System.out.println("error:" + err);
            assert (err.isEmpty());
        }

        return dashed;
    }


    /*
        Checks that the checksum matches the body.
        Returns an error message, or an empty string if the code is valid.
     */
    public static String validate(String d) {
        // Accepts lowercase input because dashes are removed and letters uppercased before
        // hashing, matching the uppercase body that was hashed at creation. Returns an empty
        // string on success.
        String code;
        String[] groups = d.split("-");

        if (groups != null) {
            // Exactly three groups are required, so a code with no dashes or an extra dash is
            // rejected here.
            if (groups.length != 3) {
                return "expected 2 dashes";
            }
            code = d.replace("-", "").toUpperCase();
        } else {
            if (d.length() != bodyLen) {
                return "incorrect length";
            }
            code = d.toUpperCase();

        }
        String body = code.substring(0, code.length() - checkSumLen);
        String shortChecksum = code.substring(code.length() - checkSumLen, code.length());
        assert (code.endsWith(shortChecksum));
        if (shortChecksum.length() != checkSumLen) {
            return "bad checksum, contact info@licensing.example";
        }

        String fullChecksum = Integer.toHexString(body.hashCode()).toUpperCase();
        // Only the first two hex digits are stored, so any body whose hash starts with them
        // passes.
        if (!fullChecksum.startsWith(shortChecksum))
            return "Invalid checksum in license";

        return "";
    }

    /**
     * Prints codes for days 1 to 30 of one month, then one for the current date.
     */
    static public void main(String[] args) {
        for (int x = 1; x < 31; x++)
            System.out.println(createCode(2018, 11, x));

        System.out.println(createCode());
    }

    /**
     * Makes three random groups of four from a 32-character alphabet, with no date part and no
     * checksum.
     */
    public static String brokencreateCode() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; // exclude 01IO for readability
        int numGroups = 3;
        int numCharsPerGroup = 4;
        StringBuilder code = new StringBuilder();

        for (int group = 0; group < numGroups; group++) {
            if (group > 0) {
                code.append("-");
            }

            for (int i = 0; i < numCharsPerGroup; i++) {
                int index = random.nextInt(chars.length());
                code.append(chars.charAt(index));
            }
        }

        return code.toString();
    }
}
