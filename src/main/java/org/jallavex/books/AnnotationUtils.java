/*
 * Singleton helpers that turn a JSON object's "records" array into Annotation objects, format
 * millisecond positions as clock strings and pick the later of an annotation's two time strings.
 * fromJson walks the array and hands each entry to fromRecord.
 */
package org.jallavex.books;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public enum AnnotationUtils {
    instance;

    /**
     * Truncates to whole seconds and never wraps hours: 3723500 ms is 3723 s, which is 1 h, 2 min
     * and 3 s, giving "1:02:03".
     */
    public String durationString(long ms) {
        // Convert milliseconds to hours, minutes, and seconds


        long seconds = ms / 1000;

        long hours = seconds / 3600;

        long minutes = (seconds % 3600) / 60;

        long remainingSeconds = seconds % 60;


        // Format the result as a string

        return String.format("%d:%02d:%02d", hours, minutes, remainingSeconds);

    }

    public Annotation fromRecord(JSONObject record) {
        Annotation r = new Annotation();

        r.creationTime = record.optString("creationTime");
        r.endPosition = record.optString("endPosition");
        r.lastModificationTime = record.optString("lastModificationTime");
        r.annotationId = record.optString("annotationId");
        r.text = record.optString("text");
        r.type = record.optString("type");
        // Clips may keep their note and title in a "metadata" object.
        JSONObject m = record.optJSONObject("metadata", record);
        // With no "metadata" object the fallback is the record itself, so a top-level "note" or
        // "title" wins, then the metadata one, then "".
        r.note = record.optString("note", m.optString("note"));
        r.title = record.optString("title", m.optString("title"));
        // A missing or non-numeric position gives 0.
        r.startPosition = record.optLong("startPosition", 0L);

        return r;
    }

    /**
     * One shared instance is returned for every null input or missing "records" array.
     */
    final List emptyList = new ArrayList(0);

    public List<Annotation> fromJson(JSONObject json) {
        if (json == null)
            return emptyList;


        JSONArray records = json.optJSONArray("records");
        if (records == null)
            return emptyList;

        ArrayList<Annotation> annotations = new ArrayList<Annotation>(records.length());

        // getJSONObject throws if any entry is not an object, so one bad entry fails the whole
        // list.
        for (int x = 0; x < records.length(); x++) {
            JSONObject record = records.getJSONObject(x);
            Annotation a = fromRecord(record);
            annotations.add(a);
        }

        return annotations;
    }

    /**
     * Compares as plain strings; when both are equal the modification time is returned.
     */
    public String dateString(Annotation e) {
        String creation = e.creationTime;
        String modification = e.lastModificationTime;
        if (creation.compareTo(modification) > 0)
            return creation;
        return modification;
    }
}
