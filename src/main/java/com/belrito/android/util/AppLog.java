/*
 * A static logging front end that sends each message to logcat and to a FileLogger, each behind
 * its own switch. Both switches start off, so nothing is recorded until enableLogcat or
 * enableFileLogging is called. initFileLogger must run before file logging is enabled or the
 * archive and directory methods are used, since they all go through fileLogger. Every level ends
 * in writeToFile, which prefixes the tag and hands the line to FileLogger.appendLine.
 */
package com.belrito.android.util;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class AppLog {
    private static boolean logcatEnabled;
    private static boolean fileLoggingEnabled;
    protected static FileLogger fileLogger;

    /**
     * Gives "CC - AppVersion" for AppVersion.class. getUiTag uses "UI - " instead.
     */
    static public String getCoreTag(Class<?> cls) {
        return "CC - " + cls.getSimpleName();
    }

    static public String getUiTag(Class<?> cls) {
        return "UI - " + cls.getSimpleName();
    }

    static public void logCore(String tag, String message) {
        logInfo(tag, message);
    }

    static public void logUi(String tag, String message) {
        logInfo(tag, message);
    }

    static public void logInfo(String tag, String message) {
        if (logcatEnabled) {
            Log.i(tag, message);
        }
        writeToFile(tag, message);
    }

    static public void logDebug(String tag, String message) {
        if (logcatEnabled) {
            Log.d(tag, message);
        }
        writeToFile(tag, message);
    }

    static public void logVerbose(String tag, String message) {
        if (logcatEnabled) {
            Log.v(tag, message);
        }
        writeToFile(tag, message);
    }

    static public void logError(String tag, String message) {
        if (logcatEnabled) {
            Log.e(tag, message);
        }
        writeToFile(tag, message);
    }

    /**
     * Logcat receives the throwable itself, while the file gets the stack trace appended to the
     * message after a newline.
     */
    static public void logException(String tag, String message, Throwable th) {
        if (logcatEnabled) {
            Log.e(tag, message, th);
        }
        logWithStackTrace(tag, message, th);
    }

    static public void initFileLogger(String appName, String appVersion, String logInfo, File custonLogDirectory) {
        fileLogger = new FileLogger(appName, appVersion, logInfo, custonLogDirectory);
    }

    static public File getLogArchive() throws FileNotFoundException {
        return fileLogger.getArchiveFile();
    }

    static public void enableLogcat() {
        logcatEnabled = true;
    }

    static public void disableLogcat() {
        logcatEnabled = false;
    }

    static public void enableFileLogging() {
        fileLoggingEnabled = true;
    }

    static public void disableFileLogging() {
        fileLoggingEnabled = false;
    }

    static public File getLogDirectory() {
        return fileLogger.ensureLogDirectory();
    }

    static public void flushFileLog() {
        if (fileLoggingEnabled) {
            fileLogger.flush();
        }
    }

    /**
     * The stack trace is rendered only when file logging is on, since writeToFile discards the
     * text otherwise. With a null throwable, just the message is written.
     */
    private static void logWithStackTrace(final String tag, final String message, Throwable th) {
        String stackTrace = null;
        if (fileLoggingEnabled && th != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            th.printStackTrace(pw);
            stackTrace = sw.toString();
        }
        writeToFile(tag, stackTrace == null ? message : message + "\n" + stackTrace);
    }

    /**
     * The tag and message are joined with one space, and the line reaches the file only when file
     * logging is enabled.
     */
    private static void writeToFile(String tag, String message) {
        StringBuffer sb = new StringBuffer(tag);
        sb.append(" ");
        sb.append(message);
        if (fileLoggingEnabled) {
            fileLogger.appendLine(sb.toString());
        }
    }
}
