/*
 * Shares a local file as a mail attachment. The file path is turned into a content URI through the
 * app's FileProvider, then one ACTION_SEND intent carries the recipient, subject, body and URI to
 * the system chooser.
 */
package it.welbenix.mail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import it.welbenix.qrcodereader.QrCodeReaderApplication;

import java.io.File;

/**
 * Starts an e-mail to the default share address with the export file (Check reads) or the out
 * file (History) attached.
 */
public class SheepieMail {

    public static void sendMail(Activity activity, String subject, String body, boolean exportFile) {
        QrCodeReaderApplication app = (QrCodeReaderApplication) activity.getApplication();
        File file = new File(exportFile ? app.getExportFilePath() : app.getOutFilePath());
        // The authority must match the provider declared for this package. getUriForFile throws if
        // the file lies outside the provider's configured paths.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);

        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{app.getDefaultShareEmail()});
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, body);
        email.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this grant the chosen mail app could not open the content URI, because the file
        // stays private to this app.
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(email, subject));
    }
}
