/*
 * Holds one recording's details for list rows and after-call views, and round-trips eight of them
 * through a semicolon-separated line. toString writes Phone, type, timestamp, duration,
 * durationstring, size, format and sync_status in that order, each followed by ";". The String
 * constructor reads them back by position, so the two must change together.
 */
package com.zenrelix.callrecorder;

import java.io.File;

public class RecFileData {
    String headertitle = "";
    String filename = "";
    String fullPath = "";
    String dayDesc;
    String Phone = "";
    boolean isheader;
    String type = "";
    String name = "";
    String timestamp = "";
    String duration = "";
    String user_id = "";
    String note = "";
    String durationstring = "";
    int size = 0;
    String format = "";
    int sync_status = 0;
    boolean contactDataLoaded = false;
	int isAd;
	File file;

    public RecFileData() {
    }

    public RecFileData(String strval) {
        try {
            // String.split drops trailing empty strings, so empty fields at the end vanish. For
            // example, "555;inc;;;;;;;" splits into two entries and returns early with every
            // default kept.
            String[] datavals = strval.split("\\;");
            if (datavals.length < 7)
                return;

            // An empty field leaves the field's default ("" or 0) in place.
            if (datavals[0] != null && datavals[0].length() > 0) {
                Phone = datavals[0];
            }

            if (datavals[1] != null && datavals[1].length() > 0) {
                type = datavals[1];
            }
            if (datavals[2] != null && datavals[2].length() > 0) {
                timestamp = datavals[2];
            }

            if (datavals[3] != null && datavals[3].length() > 0) {
                duration = datavals[3];
            }

            if (datavals[4] != null && datavals[4].length() > 0) {
                durationstring = datavals[4];
            }

            if (datavals[5] != null && datavals[5].length() > 0) {
                String value = datavals[5];
                if (value != null && value.length() > 0) {
                    // A non-numeric size throws NumberFormatException, which is caught below;
                    // fields read earlier keep their values and later ones stay at their defaults.
                    size = Integer.parseInt(value);
                }
            }

            if (datavals[6] != null && datavals[6].length() > 0) {
                format = datavals[6];
            }

            if (datavals[7] != null && datavals[7].length() > 0) {
                String value = datavals[7];
                if (value != null && value.length() > 0) {
                    sync_status = Integer.parseInt(value);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String toString() {

        String straddon = "";
        straddon += Phone + ";";
        straddon += type + ";";
        straddon += timestamp + ";";
        straddon += duration + ";";
        straddon += durationstring + ";";
        straddon += size + ";";
        straddon += format + ";";
        straddon += sync_status + ";";

        return straddon;
    }
}
