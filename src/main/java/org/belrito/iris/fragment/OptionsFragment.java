package org.belrito.iris.fragment;

/**
 * The location option of the menu (1033, deep link "location"): the published-location dialog.
 */
public class OptionsFragment extends MoodDialogFragment {

    public static final String TAG = "OptionsFragment";
}
