/*
 * Reads named properties from the MIDlet's descriptor and returns them as trimmed strings, as
 * comma separated field arrays of a fixed length, or as a billing mode number. Every getter goes
 * through get, which turns an absent property into an empty string, so callers can compare the
 * strings and index the arrays without null checks.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The game's settings, read from the MIDlet's app properties (the jar's manifest or the JAD).
 * A missing property reads as "" (or as the default mode), so no getter returns null.
 */
public class AppSettings {
    private MIDlet midlet;

    public AppSettings(MIDlet midlet) {
        this.midlet = midlet;
    }

    private String get(String key) {
        String value = this.midlet.getAppProperty(key);
        // Because of the trim, a value made only of spaces reads the same as a missing property.
        return value == null ? "" : value.trim();
    }

    /**
     * Fields of a comma separated property, padded with "" to n entries.
     */
    private String[] getFields(String key, int n) {
        String[] parts = MonsterAi.splitString(get(key), ',');
        String[] out = new String[n];
        for (int i = 0; i < n; i++) {
            // Fields past n are dropped and missing ones become "", so the result always has
            // exactly n entries whatever the property holds.
            out[i] = i < parts.length ? parts[i].trim() : "";
        }
        return out;
    }

    /**
     * 0 is the remote billing mode, 1 the local one (the default).
     */
    public int getMode() {
        try {
            // An absent property reads as "", which fails to parse, so the default 1 applies. Any
            // other integer is returned without a range check.
            return Integer.parseInt(get("Billing-Mode"));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * The caption of the title menu's link row.
     */
    public String getLinkTitle() {
        return get("Link-Title");
    }

    /**
     * The address the title menu's link row opens.
     */
    public String getLinkUrl() {
        return get("Link-Url");
    }

    /**
     * Channel code and service number of the remote billing mode.
     */
    public String[] getChannelInfo(int n) {
        return getFields("Channel-Info", n);
    }

    public String getChannelA() {
        return get("Channel-Region");
    }

    public String getChannelB() {
        return get("Channel-Segment");
    }

    public String getChannelC() {
        return get("Channel-Partner");
    }

    public String getChannelD() {
        return get("Channel-Label");
    }

    public String getChannelE() {
        return get("Channel-Extra");
    }

    /**
     * Price row 1 to 4 of the local billing mode: the SMS text, then the number it goes to.
     */
    public String[] getPriceRow(int row, int n) {
        return getFields("Price-" + row, n);
    }
}
