/*
 * Static helpers that build and show AlertDialogs. Alert shows a message with a single dismiss
 * button. The AlertExec variants offer one, two or three buttons and run caller-supplied Callables
 * for "yes" and, in the three-button form, "no". Each callback runs after the dialog is dismissed,
 * its return value is ignored and any exception it throws is discarded. AlertExec dialogs can be
 * cancelled with back but not by touching outside. A button with an empty listener still closes
 * the dialog, because AlertDialog buttons dismiss on click.
 */
package it.welbenix.qrcodereader.message;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.Callable;

public class MsgBox {
    public static void Alert(final Context context, final String message, final String title, final String button) {
        AlertDialog ad = new AlertDialog.Builder(context).create();
        // Unlike the AlertExec dialogs, this one closes when the user taps outside it.
        ad.setCanceledOnTouchOutside(true);
        ad.setMessage(message);
        ad.setTitle(title);
        ad.setButton(AlertDialog.BUTTON_POSITIVE, button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // A failure to show this dialog is ignored. The AlertExec variants call show unguarded, so
        // their exceptions reach the caller.
        try {
            ad.show();
        } catch (Exception e) {
        }
    }

    /**
     * Three-way choice: yes runs exec_yes, no runs exec_no, and abort runs nothing. "No" takes the
     * neutral slot so that abort can use the negative one.
     */
    public static void AlertExec(final Context context, final String message, final String title, final String yes, final Callable<String> exec_yes,
                                 final String no, final Callable<String> exec_no, final String abort) {

        final AlertDialog ad = new AlertDialog.Builder(context).create();
        ad.setCancelable(true);
        // Back still cancels the dialog without running either callback. A tap outside does
        // nothing.
        ad.setCanceledOnTouchOutside(false);
        ad.setMessage(message);
        ad.setTitle(title);
        ad.setButton(AlertDialog.BUTTON_POSITIVE, yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes first. If the callback then throws, the caller gets no sign of
                // it.
                dialog.dismiss();

                try {
                    exec_yes.call();
                } catch (Exception e) {

                }
            }
        });

        ad.setButton(AlertDialog.BUTTON_NEUTRAL, no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                try {
                    exec_no.call();
                } catch (Exception e) {

                }
            }
        });

        // The click still closes the dialog.
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, abort, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // runs nothing:
            }
        });
        ad.show();
    }

    // I trigger an action only if "yes" is selected
    public static void AlertExec(final Context context, final String message, final String title, final String yes, final String no,
                                 final Callable<String> exec_yes) {
        final AlertDialog ad = new AlertDialog.Builder(context).create();
        ad.setCancelable(true);
        ad.setCanceledOnTouchOutside(false);
        ad.setMessage(message);
        ad.setTitle(title);
        ad.setButton(AlertDialog.BUTTON_POSITIVE, yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    exec_yes.call();
                } catch (Exception e) {
                }
            }
        });

        // This button and the back key both close the dialog without running exec_yes.
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // runs nothing:
            }
        });
        ad.show();
    }

    /**
     * Single-button form: exec_yes runs only on an explicit tap. Back cancels silently.
     */
    public static void AlertExec(final Context context, final String message, final String title, final String yes, final Callable<String> exec_yes) {
        final AlertDialog ad = new AlertDialog.Builder(context).create();
        ad.setCancelable(true);
        ad.setCanceledOnTouchOutside(false);
        ad.setMessage(message);
        ad.setTitle(title);
        ad.setButton(AlertDialog.BUTTON_POSITIVE, yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    exec_yes.call();
                } catch (Exception e) {
                }
            }
        });
        ad.show();
    }

    public static void toast(final Context context, final String text) {
    }
}
