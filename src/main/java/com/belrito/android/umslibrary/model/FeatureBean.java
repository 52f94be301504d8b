/*
 * Holds two lists of named features, each with an enabled and an available flag. There are no
 * setters or constructors, so the lists and flags are filled only by reflection and stay null or
 * false until then.
 */
package com.belrito.android.umslibrary.model;

import java.util.ArrayList;

/**
 * Features a server offers, system-wide and for the user's domain.
 */
public class FeatureBean {

    private ArrayList<Feature> system;
    private ArrayList<Feature> domain;

    /**
     * Returns the held list itself, not a copy, so changes a caller makes alter this bean; it is
     * null when never filled.
     */
    public ArrayList<Feature> getSystem() {
        return system;
    }

    public ArrayList<Feature> getDomain() {
        return domain;
    }

    public static class Feature {

        private String name;
        private boolean enabled;
        private boolean available;

        public String getName() {
            return name;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isAvailable() {
            return available;
        }
    }
}
