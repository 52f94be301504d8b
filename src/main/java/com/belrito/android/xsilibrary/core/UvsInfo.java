package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.Map;

/**
 * The user's video (UVS) room: its number, extension, name, default number, user name and the
 * room's other numbers.
 */
public class UvsInfo {
    private final Map<String, String> fields;
    private final ArrayList<UvsPhoneNumber> phoneNumbers = new ArrayList<>();

    public UvsInfo(Map<String, String> fields) {
        this.fields = fields;
    }

    public String getNumber() {
        return fields.get("number");
    }

    public String getExtension() {
        return fields.get("extension");
    }

    public String getName() {
        return fields.get("name");
    }

    public String getDefaultNumber() {
        return fields.get("defaultNumber");
    }

    public String getUserName() {
        return fields.get("userName");
    }

    public ArrayList<UvsPhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }
}
