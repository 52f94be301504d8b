package org.belrito.iris.fragment;

/**
 * Marks a content fragment that sets the activity toolbar itself, so HomeScreenActivity leaves
 * the toolbar as the fragment left it.
 */
public interface ToolbarExemptFragment {
}
