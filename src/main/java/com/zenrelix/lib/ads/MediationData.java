/*
 * Holds one mediation result: a provider index and a space-separated keyword string. It can be
 * built directly or parsed from JSON with the keys pi and kw.
 */
package com.zenrelix.lib.ads;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MediationData {
    private static final String KEYWORDS = "kw";
    private static final String PROVIDER_ID = "pi";
    public String keywords;
    public int provider;

    public MediationData(int provider, String keywords) {
        this.provider = provider;
        this.keywords = keywords;
    }

    public MediationData(String jsonData) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonData);
        // getInt and getString throw JSONException when a key is missing, so both keys are
        // required.
        provider = jsonObject.getInt(PROVIDER_ID);
        keywords = jsonObject.getString(KEYWORDS);
    }

    public Set<String> getKeywords() {
        if (keywords == null || keywords.length() == 0) {
            return null;
        }

        Set<String> kws = new HashSet<String>();

        // Splitting on single spaces leaves empty strings between repeated spaces. These are
        // skipped, and the set drops repeats. For example, "a  b a" gives {a, b}.
        String[] wordList = keywords.split(" ");
        for (String s : wordList) {
            s = s.trim();
            if (s.length() == 0) continue;
            kws.add(s);
        }
        if (kws.size() == 0) {
            // A string of only spaces gives null, the same as a null or empty one.
            return null;
        }

        return kws;
    }
}
