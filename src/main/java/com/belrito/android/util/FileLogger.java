/*
 * Writes timestamped log lines to rotating files on disk and packs them into a zip archive on
 * request. appendLine collects lines in a StringBuffer. Once the buffer passes about 10,000
 * characters, or on flush, the whole buffer goes to a single worker thread that appends it through
 * writeToCurrentFile. That method starts a new file when there is none, the current one was
 * deleted, or it has grown past 10 MiB, and then prunes old files. appendLine, flush and
 * getArchiveFile are synchronized, so buffer swaps and the shared timestamp format are guarded by
 * the object lock while disk writes run on the worker.
 */
package com.belrito.android.util;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileLogger {

    /**
     * 10 MiB is 10,485,760 bytes. The limit is checked before each write, so one chunk can take a
     * file past it.
     */
    private static final long FILE_SIZE_LIMIT = 10 * 1024 * 1024;
    private static final long KEEP_BUFFER_LIMIT = 10 * 1000;
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * Seven days, or 604,800,000 ms. It is applied to the timestamp in each file name, not to the
     * file's modification time.
     */
    private static final long LOGS_MAX_AGE = 7 * DAY_MILLIS;
    public static final String osVersion = Build.VERSION.RELEASE;
    public static final String deviceModel = Build.MODEL;
    private boolean immediateWrite;
    private File currentFile;
    private String logPrefix;
    private String header;
    /**
     * SimpleDateFormat is not thread-safe, so this instance is used only inside the synchronized
     * appendLine.
     */
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
    private String appVersion;
    /**
     * One thread with a queue of ten tasks writes chunks in the order they were queued. When the
     * queue is full, execute throws and flushBuffer drops that chunk.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10));
    private File logDirectory;
    private StringBuffer logBuffer;

    /**
     * Spaces in appName become underscores in file names. With no directory given, logs go to a
     * folder under external storage named by the unchanged appName.
     */
    FileLogger(String appName, String appVersion, String header, File logDir) {
        this.logPrefix = appName.replace(' ', '_');
        this.header = header;
        this.appVersion = appVersion;
        if (logDir == null) {
            this.logDirectory = new File(Environment.getExternalStorageDirectory(), appName);
        } else {
            this.logDirectory = logDir;
        }

        logBuffer = new StringBuffer();
    }

    public synchronized void appendLine(String message) {
        Date date = new Date();
        message = timestampFormat.format(date) + " " + message + "\n";
        if (immediateWrite) {
            writeToCurrentFile(message);
        } else {
            logBuffer.append(message);
            // Lines stay in memory until the buffer passes the limit or until flush or
            // getArchiveFile runs.
            if (logBuffer.length() > KEEP_BUFFER_LIMIT) {
                flushBuffer();
            }
        }
    }

    public synchronized void flush() {
        if (logBuffer.length() > 0) {
            flushBuffer();
        }
    }

    /**
     * Flushes the buffer, waits for the worker, zips every non-zip file in the directory, then
     * deletes those files while keeping archives. The current log file is deleted too, so the next
     * write makes writeToCurrentFile start a new one. Throws FileNotFoundException when the
     * directory is empty or archiving fails.
     */
    public synchronized File getArchiveFile() throws FileNotFoundException {
        if (logBuffer.length() > 0) {
            flushBuffer();
        }
        try {
            // Waits until the worker has written every chunk queued so far.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, then goes on
            // to archive whatever is already on disk.
            Thread.currentThread().interrupt();
            Log.e("Logger", "Interrupted while waiting for pending log writes.", e);
        } catch (ExecutionException | RejectedExecutionException e) {
            Log.e("Logger", "Cannot wait for pending log writes.", e);
        }

        File[] logFiles = ensureLogDirectory().listFiles();

        if (logFiles == null || logFiles.length <= 0) {
            throw new FileNotFoundException();
        }

        try {
            File logsArchive = zipLogFiles(logFiles);
            deleteLogFiles(true);
            return logsArchive;
        } catch (IOException e) {
            Log.e("Logger", "Cannot getLogsArchiveFile.", e);
        }
        throw new FileNotFoundException();
    }

    public File ensureLogDirectory() {
        if (!logDirectory.exists()) {
            if (!logDirectory.mkdirs()) {
                Log.e("Logger", "Cannot creates directory for logs storage.");
            }
        }
        return logDirectory;
    }

    private void flushBuffer() {
        // The buffer is swapped before queuing, so later appends fill a fresh one while the worker
        // writes the captured chunk.
        final StringBuffer currentBuffer = logBuffer;
        logBuffer = new StringBuffer();
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    writeToCurrentFile(currentBuffer.toString());
                }
            });
        } catch (RejectedExecutionException e) {
        }
    }

    /**
     * @param keepArchives - keep zip archives.
     */
    private void deleteLogFiles(boolean keepArchives) {
        File logFilesDir = ensureLogDirectory();

        File[] files = logFilesDir.listFiles();
        if (files == null)
            return;

        for (File f : files) {
            if (!keepArchives || !f.getName().contains(".zip")) {
                if (!f.delete()) {
                    Log.e("Logger", "Cannot delete log file.");
                }
            }
        }
    }

    /**
     * Handles files named prefix_yyyy-MM-dd__HH-mm-ss with a .log or .zip ending. Either kind
     * whose name timestamp is older than seven days is deleted. Remaining log files go into a
     * TreeMap ordered by that timestamp for keepRecentLogs, while archives are only pruned by age.
     * Names that fail to parse are left in place.
     */
    private void cleanupOldLogs() {
        File dir = ensureLogDirectory();
        File[] matches = dir.listFiles();

        if (matches == null) {
            return;
        }

        String logFilePrefix = logPrefix + "_";
        long nowMillis = System.currentTimeMillis();
        TreeMap<Long, File> sortedFiles = new TreeMap<>();
        SimpleDateFormat sdf = createFileNameFormat();
        for (File file : matches) {
            String fileName = file.getName();

            if (fileName.contains(logFilePrefix) && fileName.endsWith(".log")) {
                String timestampString = fileName.substring(logFilePrefix.length(),
                        fileName.indexOf(".log"));
                try {
                    long timestampMillis = sdf.parse(timestampString).getTime();
                    if (nowMillis - timestampMillis > LOGS_MAX_AGE) {
                        if (!file.delete()) {
                            Log.e("Logger", "Cannot delete old file.");
                        }
                    } else {
                        sortedFiles.put(timestampMillis, file);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if (fileName.contains(logFilePrefix) && fileName.endsWith(".zip")) {
                String timestampString = fileName.substring(logFilePrefix.length(),
                        fileName.indexOf(".zip"));
                try {
                    long timestampMillis = sdf.parse(timestampString).getTime();
                    if (nowMillis - timestampMillis > LOGS_MAX_AGE) {
                        if (!file.delete()) {
                            Log.e("Logger", "Cannot delete old file.");
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        }
        keepRecentLogs(sortedFiles);
    }

    /**
     * Keeps the four newest log files. With six files, deleteCount is 2, and the two earliest in
     * the map's ascending order are removed.
     */
    private void keepRecentLogs(TreeMap<Long, File> sortedFiles) {
        int FILES_LIMIT = 4;
        if (sortedFiles.size() > FILES_LIMIT) {
            int deleteCount = sortedFiles.size() - FILES_LIMIT;
            Object[] files = sortedFiles.values().toArray();
            for (int i = 0; i < deleteCount; i++) {
                if (!((File) files[i]).delete()) {
                    Log.e("Logger", "Cannot delete obsolete file.");
                }
            }
        }
    }

    private File zipLogFiles(File[] filesToArchive) throws IOException {
        // There must be at least one file that is not an archive
        boolean hasLogFile = false;
        for (File f : filesToArchive) {
            if (!f.getName().contains(".zip")) {
                hasLogFile = true;
                break;
            }
        }
        if (!hasLogFile) {
            throw new FileNotFoundException();
        }
        SimpleDateFormat fileFormat = createFileNameFormat();
        String currentDateTime = fileFormat.format(new Date());

        File zipExportFile = new File(ensureLogDirectory(), logPrefix + "_" + currentDateTime + ".zip");
        // Names have one-second resolution. If the archive already exists, nothing is written and
        // an IOException is thrown, so the logs are kept.
        if (zipExportFile.createNewFile()) {
            try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipExportFile)))) {
                byte data[] = new byte[8192];

                for (File f : filesToArchive) {
                    if (f.getName().contains(".zip") || f.isDirectory())
                        continue;

                    try (BufferedInputStream origin = new BufferedInputStream(new FileInputStream(f), 8192)) {
                        String pathToEntry = f.getPath();
                        // Each entry is named by the part after the last '/', so entries carry no
                        // directory path.
                        ZipEntry entry = new ZipEntry(pathToEntry.substring(pathToEntry.lastIndexOf("/") + 1));
                        zos.putNextEntry(entry);
                        int count;
                        while ((count = origin.read(data, 0, 8192)) != -1) {
                            zos.write(data, 0, count);
                        }
                    }
                }
            }
        } else {
            throw new IOException("Archive already exists.");
        }
        return zipExportFile;
    }

    private void writeToCurrentFile(String data) {
        // Runs on the worker thread. The null and exists checks cover the first write and files
        // that getArchiveFile deleted. Each new file also triggers cleanupOldLogs.
        if (currentFile == null || !currentFile.exists() || currentFile.length() > FILE_SIZE_LIMIT) {
            currentFile = createLogFile();
            cleanupOldLogs();
        }
        // The file is opened in append mode on each call and closed right after, so nothing is
        // held open between chunks. Write errors go only to logcat.
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(currentFile, true), Charset.defaultCharset()))) {

            writer.write(data);
        } catch (IOException e) {
            Log.e("Logger", e.getMessage(), e);
        }
    }

    /**
     * Creates prefix_timestamp.log and writes a first line with the prefix, app version, OS
     * release and device model, then the header. If a file of that name already exists, it is
     * opened without append and so overwritten.
     */
    private File createLogFile() {
        SimpleDateFormat fileFormat = createFileNameFormat();
        String currentDateTime = fileFormat.format(new Date());

        File newFile = new File(ensureLogDirectory(), logPrefix + "_" + currentDateTime + ".log");
        try {
            if (!newFile.createNewFile()) {
                Log.e("Logger", "Cannot create a new log file");
            }
        } catch (IOException e) {
            Log.e("Logger", e.getMessage(), e);
        }
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(newFile), Charset.defaultCharset()))) {

            String versionMessage = logPrefix + " " + appVersion + " "
                    + osVersion + " " + deviceModel + "\n";
            writer.write(versionMessage);
            writer.write(header + "\n");
        } catch (IOException e) {
            Log.e("Logger", e.getMessage(), e);
        }
        return newFile;
    }

    /**
     * Returns a new instance per call, so cleanup and rotation on the worker thread share no
     * formatter with archiving on the caller's thread.
     */
    private SimpleDateFormat createFileNameFormat() {
        return new SimpleDateFormat("yyyy-MM-dd__HH-mm-ss", Locale.US);
    }
}
