/*
 * Stand-in for the outside file-dialog library's progress dialog factory (com.lamerman), which no
 * registry serves: the members the app calls, written from its callers.
 */
package com.lamerman;

import android.app.Dialog;
import android.content.Context;

import java.io.Serializable;

/**
 * Builds the dialog shown while the file dialog reads a folder. It travels as an intent extra, so
 * it is Serializable.
 */
public interface IProgressDialogFactory extends Serializable {
    Dialog build(Context context, String text);

    void show(Dialog dialog);
}
