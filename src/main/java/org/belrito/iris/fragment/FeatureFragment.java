package org.belrito.iris.fragment;

/**
 * The BroadWorks Anywhere row of the dialing service screen opens the Anywhere locations screen
 * under this name.
 */
public class FeatureFragment extends AnywhereFragment {

    public static final String TAG = "FeatureFragment";
}
