/*
 * Holds one call record's fields. It converts eight of them to and from a single
 * semicolon-separated line: name, number, date, location, state, priority, tag and count. The
 * other fields are not part of that line.
 */
package com.zenrelix.callrecorder;

import java.io.File;

public class CallRecord {
	File file;
	String path;
	int level;
	boolean active;
	boolean flagged = false;
	String title = "";
	String subtitle = "";
	String note = "";
	String name = "";
	String number = "";
	String extra = "";
	String date = "";
	String location = "";
	String label = "";
	String memo = "";
	String state = "";
	int priority = 0;
	String tag = "";
	int count = 0;
	
	public CallRecord() {
		
	}
	
	@Override
	public String toString() {

		// Each value is followed by ';' with no escaping, so a field that contains ';' shifts
		// every later field when the line is read back. Example: name "A", number "123", priority
		// 0, count 0 and the rest empty give "A;123;;;;0;;0;".
		String res = "";

		res += name;
		res += ";";

		res += number;
		res += ";";

		res += date;
		res += ";";

		res += location;
		res += ";";

		res += state;
		res += ";";

		res += priority;
		res += ";";

		res += tag;
		res += ";";

		res += count;
		res += ";";

		return res;
	}
	
	/**
	 * Parses a line in the format toString writes. Empty parts keep the field's default. A
	 * non-numeric priority or count throws; the exception is caught and printed, and that field
	 * and every later one stay at their defaults.
	 */
	public CallRecord(String str) {
		
		try {
			// split the record
			String[] values = str.split("\\;");
			// Fewer than seven parts leaves every field at its default. String.split drops
			// trailing empty parts, so the final ';' adds no extra part.
			if(values.length < 7) {
				return;
			}

			if(values[0] != null && values[0].length() > 0) {
				name = values[0];
			}

			if(values[1] != null && values[1].length() > 0) {
				number = values[1];
			}

			if(values[2] != null && values[2].length() > 0) {
				date = values[2];
			}

			if(values[3] != null && values[3].length() > 0) {
				location = values[3];
			}

			if(values[4] != null && values[4].length() > 0) {
				state = values[4];
			}

			if(values[5] != null && values[5].length() > 0) {
				String t = values[5];
				if(t != null && t.length() > 0) {
					priority = Integer.parseInt(t);
				}
			}

			if(values[6] != null && values[6].length() > 0) {
				tag = values[6];
			}

			if(values[7] != null && values[7].length() > 0) {
				String t = values[7];
				if(t != null && t.length() > 0) {
					count = Integer.parseInt(t);
				}
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
