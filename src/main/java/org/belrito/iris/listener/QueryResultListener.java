package org.belrito.iris.listener;

import java.util.List;

/**
 * Gets the rows of a database query, on the thread that ran it.
 */
public interface QueryResultListener {

    void onResult(List<?> results);
}
