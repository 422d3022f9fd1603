/*
 * Holds one annotation record as strings plus a numeric start position. Instances sort by creation
 * time, then modification time, then start position, while equals and hashCode use only
 * annotationId.
 */
package org.jallavex.books;

public class Annotation implements Comparable<Annotation> {


    public String creationTime = "";

    /**
     * Kept as the raw string read from the record, unlike the numeric startPosition.
     */
    public String endPosition = ""; //  "1664321"

    public String lastModificationTime = "";
    public String annotationId = "";
    public String text = "";
    public String type = "";
    public String note = "", title = ""; // user note and title of a clip, "" when none

    /**
     * Treated as milliseconds by startString, which formats it through
     * AnnotationUtils.durationString.
     */
    public long startPosition = 0L;



    public String startString() {
        return AnnotationUtils.instance.durationString(startPosition);
    }

    /**
     * The time fields compare as plain strings; start position is consulted only when both time
     * strings match, and equal positions give 0.
     */
    public int compareTo(Annotation o) {
        int result = creationTime.compareTo(o.creationTime);
        if (result != 0)
            return result;
        result = lastModificationTime.compareTo(o.lastModificationTime);

        if (result == 0)
        {
            if (startPosition<o.startPosition)
                return -1;
            if (startPosition>o.startPosition)
                return 1;
        }
        return result;
    }

    @Override
    public String toString() {
        return "Annotation{" +
                "creationTime='" + creationTime + '\'' +
                ", endPosition='" + endPosition + '\'' +
                ", lastModificationTime='" + lastModificationTime + '\'' +
                ", annotationId='" + annotationId + '\'' +
                ", text='" + text + '\'' +
                ", type='" + type + '\'' +
                ", startPosition=" + startPosition +
                '}';
    }

    /**
     * Two annotations are equal whenever their annotationId strings match, whatever their times,
     * text or positions.
     */
    public boolean equals(Object other) {
        if (other == null)
            return false;
        if (other instanceof Annotation) {
            Annotation note = (Annotation) other;
            return note.annotationId.equals(this.annotationId);
        }
        return false;
    }

    public int hashCode() {
        return annotationId.hashCode();
    }
}
