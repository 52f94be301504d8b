package com.belrito.android.xsilibrary.query;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.DirectoryType;

/**
 * Builds the query of an XSI directory search, "path?key=value&...", values unencoded: "*" is a
 * wildcard and a trailing "/i" makes the match ignore case.
 */
public class XsiQueryBuilder {
    private final String path;
    private final String sortColumn;
    private final String results;

    public XsiQueryBuilder(Context context, String path, String sortColumn, String results) {
        this.path = path;
        this.sortColumn = sortColumn;
        this.results = results;
    }

    /**
     * With shortName only the first name is matched, from its start. No text (a caller's number with no
     * digits, such as "Unavailable", stripped) asks for an empty first name, which no one has.
     */
    public StringBuilder buildSearchQuery(String text, DirectoryType type, boolean shortName) {
        return buildSearchQuery(text, sortColumn, XsiRequestManager.isPhoneNumber(text), type, !shortName, false);
    }

    /**
     * Matches the text anywhere in the names (first or last name when anyName, else the first name
     * from its start), or in the numbers when it is a phone number. Two words match first and last
     * name. No text (a caller's SIP name or number with no digits, stripped) asks for an empty first name, which
     * no one has; firstEnterpriseClick, which the callers give for a caller's lookup, changes no query.
     */
    public StringBuilder buildSearchQuery(String text, String sort, boolean isPhoneNumber, DirectoryType type,
            boolean anyName, boolean firstEnterpriseClick) {
        StringBuilder query = new StringBuilder(path == null ? "" : path).append('?');
        String value = text == null ? "" : text.trim();
        if (value.isEmpty()) {
            add(query, "firstName", "/i");
        } else {
            String[] words = value.split("\\s+");
            if (type != DirectoryType.ENTERPRISE) {
                add(query, "name", "*" + value + "*/i").add(query, "number", "*" + value + "*");
                add(query, "searchCriteriaModeOr", "true");
            } else if (isPhoneNumber) {
                add(query, "number", "*" + value + "*").add(query, "extension", "*" + value + "*");
                add(query, "mobileNo", "*" + value + "*").add(query, "searchCriteriaModeOr", "true");
            } else if (words.length > 1) {
                add(query, "firstName", "*" + words[0] + "*/i").add(query, "lastName", "*" + words[words.length - 1] + "*/i");
            } else if (anyName) {
                add(query, "firstName", "*" + value + "*/i").add(query, "lastName", "*" + value + "*/i");
                add(query, "searchCriteriaModeOr", "true");
            } else {
                add(query, "firstName", value + "*/i");
            }
        }
        if (!TextUtils.isEmpty(sort)) {
            add(query, "sortColumn", sort);
        }
        if (!TextUtils.isEmpty(results)) {
            add(query, "results", results);
        }
        return query;
    }

    private XsiQueryBuilder add(StringBuilder query, String key, String value) {
        if (query.charAt(query.length() - 1) != '?') {
            query.append('&');
        }
        query.append(key).append('=').append(value);
        return this;
    }
}
