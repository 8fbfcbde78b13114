package it.welbenix.qrcodereader.fs;

import android.content.Context;
import android.util.Log;

import it.welbenix.date.SheepieDate;
import it.welbenix.qrcodereader.QrCodeReaderApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Class to interact with the persistent file system
 */
public class QrCodeReaderFS {
    private static final String TAG = QrCodeReaderFS.class.getName();

    /**
     * Detects existence of a path (directory) and creates it if not
     */
    public static boolean createDirIfNotExists(String path) {
        boolean ret = true;

        File file = new File(path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Detects existence of a file
     */
    public static boolean existsFile(String filepath) {
        File f = new File(filepath);
        return f.exists();
    }

    /**
     * Deletes a file
     */
    public static boolean deleteFile(String filepath) {
        File f = new File(filepath);
        boolean exists = f.exists();
        if (exists) {
            return f.delete();
        } else {
            // A missing file returns false, the same as a failed delete.
            return exists; // == false
        }
    }

    /**
     * Writes out a file into a directory (export track). It also create the dir if not exists
     */
    public static boolean writeOutFile(QrCodeReaderApplication myApp, String msg) {
        boolean ret = true;
        try {
            File file = new File(myApp.getInternalOutPath());
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    ret = false;
                }
            }
            File fileOut = new File(myApp.getOutFilePath());
            // Append mode: each call adds one line to the existing file.
            FileWriter fWriter = new FileWriter(fileOut, true);
            PrintWriter printWriter = new PrintWriter(fWriter);

            // Layout: optional date, optional time and optional tag, each followed by "; ", then
            // msg. Example with all three enabled: "<date>; <time>; <tag>; <msg>".
            String line = "";
            if (myApp.getTimestampEnable()) {
                line += SheepieDate.getDate() + "; ";
            }
            if (myApp.getTimestampWithTimeEnable()) {
                line += SheepieDate.getTime() + "; ";
            }
            // An empty tag is skipped. A null tag is not skipped and is written as "null; ".
            if (!"".equals(myApp.getTag())) {
                line += myApp.getTag() + "; ";
            }
            line += msg;

            printWriter.println(line);
            fWriter.close();
            printWriter.close();
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
            ret = false;
        }
        return ret;
    }

    /**
     * Deletes a out file
     */
    public static boolean deleteOutFile(QrCodeReaderApplication myApp) {
        // false when the file is missing or can't be deleted. Any exception also gives false.
        boolean ret = false;
        File f = new File(myApp.getOutFilePath());
        try {
            ret = f.delete();
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Writes out a file into a directory (export stats). It also create the dir if not exists
     */
    public static boolean writeExportFile(QrCodeReaderApplication myApp, String msg) {
        boolean ret = true;
        try {
            File file = new File(myApp.getInternalOutPath());
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    ret = false;
                }
            }
            File fileOut = new File(myApp.getExportFilePath());
            FileWriter fWriter = new FileWriter(fileOut, true);
            PrintWriter printWriter = new PrintWriter(fWriter);
            printWriter.println(msg);
            fWriter.close();
            printWriter.close();
        } catch (IOException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Deletes an export file
     */
    public static boolean deleteExportFile(QrCodeReaderApplication myApp) {
        boolean ret = false;
        File f = new File(myApp.getExportFilePath());
        try {
            ret = f.delete();
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Log file writing is disabled: always returns true
     */
    public static boolean writeLogFile(Context context, String msg) {
        return true;
    }
}
