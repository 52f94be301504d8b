package com.belrito.android.common.feature;

import java.util.TreeMap;

/**
 * The call functions of a call screen grid: all enabled ones, and those on the first page, both
 * keyed by grid position with the function code as value.
 */
public interface CallFunctionProvider {

    TreeMap<Integer, Integer> getEnabledFunctions();

    TreeMap<Integer, Integer> getPageOne();
}
