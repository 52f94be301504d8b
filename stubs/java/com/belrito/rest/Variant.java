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
