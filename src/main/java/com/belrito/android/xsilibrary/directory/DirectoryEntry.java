package com.belrito.android.xsilibrary.directory;

/**
 * A row of the calling module's contact picker; it carries nothing the module reads yet.
 */
public class DirectoryEntry {
}
