/*
 * Tests ModelsDialog's static helpers and its download button. downloadUrl joins the OA_MODELS_URL
 * system property with a model's file name, and entries lists every known model plus any files
 * placed by hand. The second test serves a model from a local HttpServer, opens the dialog without
 * blocking, selects a row and fires the download, then checks the file on disk and the dialog's
 * state. The property is cleared after each test so it does not leak into others.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.desktop.swt.prefs.TranscribePrefs;
import org.jallavex.transcribe.Models;

import org.jallavex.transcribe.WhisperModel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Model downloads follow the address setting; models placed by hand are listed too. */
class ModelsDialogTest {

    @AfterEach
    void clearSetting() {
        // Runs even when a test fails, so the next test starts without the setting.
        System.clearProperty("OA_MODELS_URL");
    }

    @Test
    void downloadAddressAndList() {
        System.setProperty("OA_MODELS_URL", "http://127.0.0.1:8010/models/");
        // This setting ends in a slash, and the file name is appended directly after it.
        assertEquals("http://127.0.0.1:8010/models/ggml-small.en.bin", ModelsDialog.downloadUrl(WhisperModel.small_en.fileName));

        List<ModelsDialog.Entry> list = ModelsDialog.entries(List.of(new File("ggml-small.en.bin"), new File("ggml-custom-q5.bin")));
        // One entry per known model plus one for the unknown file; the known file adds no entry of
        // its own.
        assertEquals(WhisperModel.values().length + 1, list.size());
        ModelsDialog.Entry last = list.get(list.size() - 1);
        // The id of ggml-custom-q5.bin is custom-q5: the ggml- prefix and the .bin suffix are
        // dropped.
        assertEquals("custom-q5", last.id());
        assertNull(last.model()); // a hand-placed model that cannot be downloaded again
    }

    /** Download in the dialog: from the address setting into the models folder, then listed as installed. */
    @Test
    void downloadsIntoTheModelsFolder() throws Exception {
        File dir = Files.createTempDirectory("models").toFile();
        // The folder is set up before Translate and the dialog are used.
        Directories.init(dir, false);
        Translate.instance.init("en");
        byte[] model = "placeholder model".getBytes();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/models/", x -> {
            // Only the tiny_en path returns the bytes; any other path gets a 404, where a length
            // of -1 means no body.
            boolean known = x.getRequestURI().getPath().equals("/models/" + WhisperModel.tiny_en.fileName);
            x.sendResponseHeaders(known ? 200 : 404, known ? model.length : -1);
            if (known) x.getResponseBody().write(model);
            x.close();
        });
        server.start();
        try {
            // No trailing slash this time, unlike the first test, so the URL is built without one
            // here.
            System.setProperty("OA_MODELS_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/models");
            TranscribePrefs prefs = new TranscribePrefs();
            prefs.modelDir = dir.getAbsolutePath();
            Theme.preInit();
            Display display = Display.getDefault();
            Theme.init(display);
            new FontShop(display);
            PaintShop.initIcons(display);
            ModelsDialog d = new ModelsDialog(null, prefs);
            // JFace's setBlockOnOpen(false) makes open return at once, so the test can work the
            // dialog.
            d.setBlockOnOpen(false);
            d.open();
            Table table = find(d.getShell(), Table.class, null);
            // The row index is taken to be the enum ordinal.
            table.setSelection(WhisperModel.tiny_en.ordinal());
            // Fires the Selection listeners, which enable or disable the download button for the
            // chosen row.
            table.notifyListeners(SWT.Selection, null);
            Button download = find(d.getShell(), Button.class, Translate.instance.buttonName("DOWNLOAD_MODEL"));
            assertTrue(download.isEnabled());
            download.notifyListeners(SWT.Selection, null);
            // Dispatches events until none are waiting; the download has to be complete by the
            // time the loop ends.
            while (display.readAndDispatch()) {
            }

            assertEquals(WhisperModel.tiny_en.fileName, d.installed);
            assertEquals(List.of(new File(dir, WhisperModel.tiny_en.fileName)), Models.installed(prefs));
            assertArrayEquals(model, Files.readAllBytes(new File(dir, WhisperModel.tiny_en.fileName).toPath()));
            // Once installed, the model's download button stays disabled.
            assertFalse(download.isEnabled(), "an installed model is not downloaded again");
            d.close();
        } finally {
            server.stop(0);
        }
    }

    static <T extends Control> T find(Control c, Class<T> type, String text) {
        // Texts are compared with every & removed, since mnemonics are written with &; a non-null
        // text assumes the matched control is a Button.
        if (type.isInstance(c) && (text == null || ((Button) c).getText().replace("&", "").equals(text.replace("&", "")))) return type.cast(c);
        if (c instanceof Composite comp) {
            for (Control child : comp.getChildren()) {
                T t = find(child, type, text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
