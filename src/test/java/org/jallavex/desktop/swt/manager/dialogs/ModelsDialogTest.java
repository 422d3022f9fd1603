package org.jallavex.desktop.swt.manager.dialogs;

import java.io.File;
import java.util.List;

import org.jallavex.transcribe.WhisperModel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Model downloads follow the address setting; models placed by hand are listed too. */
class ModelsDialogTest {

    @AfterEach
    void clearSetting() {
        System.clearProperty("OA_MODELS_URL");
    }

    @Test
    void downloadAddressAndList() {
        System.setProperty("OA_MODELS_URL", "http://127.0.0.1:8010/models/");
        assertEquals("http://127.0.0.1:8010/models/ggml-small.en.bin", ModelsDialog.downloadUrl(WhisperModel.small_en.fileName));

        List<ModelsDialog.Entry> list = ModelsDialog.entries(List.of(new File("ggml-small.en.bin"), new File("ggml-custom-q5.bin")));
        assertEquals(WhisperModel.values().length + 1, list.size());
        ModelsDialog.Entry last = list.get(list.size() - 1);
        assertEquals("custom-q5", last.id());
        assertNull(last.model()); // a hand-placed model that cannot be downloaded again
    }
}
