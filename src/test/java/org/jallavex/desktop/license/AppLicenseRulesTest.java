package org.jallavex.desktop.license;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import org.apache.commons.io.FileUtils;
import org.jallavex.Directories;
import org.jallavex.license.Code;
import org.jallavex.license.LicenseData;
import org.jallavex.license.State;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The licence rules that hold without the licence server's signature: code checks, licence data
 * checks, the dates of a licence that does not verify, and the requests refused before any call.
 */
class AppLicenseRulesTest {
    static File meta;

    @BeforeAll
    static void directories() throws Exception {
        meta = Files.createTempDirectory("jallavex_license_test").toFile();
        Directories.ignoreEnvBase = true;
        Directories.init(meta, false);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        FileUtils.forceDeleteOnExit(meta);
    }

    @Test
    void codesAreCheckedForFormAndChecksum() {
        assertEquals("expected 2 dashes", Code.validate("ABCDEFGHIJKL"));
        assertEquals("expected 2 dashes", Code.validate("AB-CD-EF-GH"));
        assertEquals("Invalid checksum in license", Code.validate("ABCD-EFGH-IJKL"));
        assertEquals("Invalid checksum in license", Code.validate("wxyz-1234-abcd"));

        assertTrue(AppLicense.validLicenseFormat("WXYZ-1234-ABCD"));
        assertFalse(AppLicense.validLicenseFormat("wxyz-1234-abcd"));
        assertFalse(AppLicense.validLicenseFormat("WXYZ-1234-ABCDE"));
        Exception e = assertThrows(Exception.class, () -> AppLicense.instance.createOrUpdateLicense("WXYZ-1234"));
        assertEquals("Invalid license code", e.getMessage());
    }

    @Test
    void licenceDataNeedsItsFieldsAndAGoodCode() {
        JSONObject d = new JSONObject().put("license", "ABCD-EFGH-IJKL").put("state", "valid").put("source", "purchase")
                .put("email", "a@b.c").put("account_list", new org.json.JSONArray());
        assertEquals("Missing required field:account_max", new LicenseData(d).validate());
        d.put("account_max", "10");
        assertEquals("Invalid checksum in license", new LicenseData(d).validate());
        d.put("created", "not a date");
        assertEquals("date failed:created", new LicenseData(d).validate());
    }

    @Test
    void unverifiedLicenceIsInvalidWhateverItsDates() throws Exception {
        // Created 2030-01-01 with no expiry: the free updates run one year from creation.
        write("\"created\":1893456000000");
        AppLicense.instance.load();
        assertEquals(State.invalid, AppLicense.instance.getState());
        assertTrue(AppLicense.instance.isDemo());
        assertEquals(LocalDate.of(2031, 1, 1), AppLicense.instance.getExpireLocalDate());

        // Expired long ago, or never: still invalid, not expired_ok or valid.
        write("\"expires\":1000000000000");
        AppLicense.instance.load();
        assertEquals(State.invalid, AppLicense.instance.getState());
        write("\"expires\":4200000000000");
        AppLicense.instance.load();
        assertEquals(State.invalid, AppLicense.instance.getState());
        assertEquals("Lifetime updates", AppLicense.instance.getFreeUpdatesUntilDateString());

        // A server reply that does not verify is never taken; an error reply gives its message.
        JSONObject reply = new JSONObject(FileUtils.readFileToString(Directories.META.getFile("license.json"), StandardCharsets.UTF_8));
        assertThrows(Exception.class, () -> AppLicense.instance.setLicense(reply));
        Exception e = assertThrows(Exception.class, () -> AppLicense.instance.setLicense(new JSONObject().put("error", "License not found")));
        assertEquals("License not found", e.getMessage());
        assertTrue(AppLicense.instance.isDemo());

        AppLicense.instance.delete();
        assertEquals(State.demo, AppLicense.instance.getState());
    }

    @Test
    void withoutAValidLicenceRefundAndAccountRequestsAreNotSent() {
        assertEquals("Unable to request refund with invalid license.", AppLicense.instance.requestRefund(3));
        Exception e = assertThrows(Exception.class, () -> AppLicense.instance.addUserAccountToLicense("12345678"));
        assertEquals("Invalid license code", e.getMessage());
    }

    static void write(String dates) throws Exception {
        FileUtils.writeStringToFile(Directories.META.getFile("license.json"),
                "{\"license_data\":{\"license\":\"ABCD-EFGH-IJKL\",\"state\":\"valid\",\"source\":\"purchase\",\"email\":\"a@b.c\","
                        + "\"account_max\":\"10\",\"account_list\":[]," + dates + "},\"license_hash\":\"AAAA\"}", StandardCharsets.UTF_8);
    }
}
