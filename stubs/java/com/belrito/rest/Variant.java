package com.belrito.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the VoIP engine SDK's REST result value: a tree of named values (an XML answer
 * read as nodes), or a single text.
 */
public class Variant {

    private final String name;
    private final String value;
    private final List<Variant> children = new ArrayList<>();

    public Variant(String value) {
        this(null, value);
    }

    public Variant(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public Variant add(Variant child) {
        children.add(child);
        return this;
    }

    /** The first child of that name, or null. */
    public Variant getSubValue(String childName) {
        for (Variant child : children) {
            if (childName.equals(child.name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * A child by name; a name followed by a star and a slash gives the list of all children of
     * that name. The type (1 number, 2 text, 4 list) says what the caller reads from it.
     */
    public Variant getSubValue(String path, int type) {
        if (!path.endsWith("*/")) {
            return getSubValue(path);
        }
        String childName = path.substring(0, path.length() - 2);
        Variant list = new Variant(childName, null);
        for (Variant child : children) {
            if (childName.equals(child.name)) {
                list.add(child);
            }
        }
        return list;
    }

    public long getInt() {
        return Long.parseLong(value);
    }

    public List<Variant> getList() {
        return children;
    }

    public String getString() {
        return value;
    }

    @Override
    public String toString() {
        return value != null ? value : name + children;
    }
}
