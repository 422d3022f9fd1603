package org.jallavex.webserver.progress;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The bookmarks that web play clients keep, in "web_bookmarks.json" in the library folder:
 * {"USER": [{"itemId": ..., "time": SECONDS, "title": ..., "createdAt": EPOCH_MS}, ...], ...}.
 */
public class BookmarkStore {
    static final String FILE_NAME = "web_bookmarks.json";

    public static class Bookmark {
        public String userId;
        public String itemId;
        /** Position in seconds. */
        public double time;
        public String title;
        /** Epoch milliseconds; 0 when unknown. */
        public long createdAt;
    }

    private final File file;

    public BookmarkStore(File libraryDirectory) {
        this.file = new File(libraryDirectory, FILE_NAME);
    }

    /** Every user's bookmarks in one book, by position. */
    public List<Bookmark> getForItemAllUsers(String itemId) throws IOException {
        List<Bookmark> out = new ArrayList<>();
        if (!file.isFile()) return out;
        JSONObject all = new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        for (String user : all.keySet()) {
            JSONArray list = all.getJSONArray(user);
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                if (!itemId.equals(o.optString("itemId"))) continue;
                Bookmark b = new Bookmark();
                b.userId = user;
                b.itemId = itemId;
                b.time = o.optDouble("time", 0);
                b.title = o.optString("title");
                b.createdAt = o.optLong("createdAt", 0);
                out.add(b);
            }
        }
        out.sort(Comparator.comparingDouble(b -> b.time));
        return out;
    }
}
