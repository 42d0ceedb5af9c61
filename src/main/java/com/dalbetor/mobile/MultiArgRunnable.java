/*
 * Defers one of three MainActivity calls that each need several values, casting the untyped fields
 * to the chosen call's types when run executes. Kind 0 calls onPingSavedSessionFailed, kind 1
 * hands the loaded app picker list and its views to runAppPickerLoaded, and any other value calls
 * handleRegistrationResult.
 */
package com.dalbetor.mobile;

import android.widget.CheckBox;
import android.widget.EditText;

import java.io.Serializable;
import java.util.ArrayList;

public final class MultiArgRunnable
    implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Object first;
    public final Object second;
    /**
     * Both String and ArrayList implement Serializable, so this one field can carry the kind 0 and
     * kind 2 text or the kind 1 list.
     */
    public final Serializable third;

    public MultiArgRunnable(
        final MainActivity activity,
        final Object first,
        final Object second,
        final Serializable third,
        final int kind
    ) {
        this.kind = kind;
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Fixes kind 2 and stores the result in first, the email in second and the password in third,
     * so run passes the email, the password and then the result to handleRegistrationResult.
     */
    public MultiArgRunnable(
        final MainActivity activity,
        final String email,
        final String password,
        final ControlPlaneClient.RegistrationResult result
    ) {
        this.kind = 2;
        this.activity = activity;
        this.second = email;
        this.third = password;
        this.first = result;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainActivity.onPingSavedSessionFailed(
                    activity,
                    ((Exception) first),
                    ((String) second),
                    ((String) third));
                break;
            case 1:
                MainActivity.runAppPickerLoaded(
                    activity,
                    ((EditText) first),
                    ((CheckBox) second),
                    ((ArrayList) third));
                break;
            default:
                MainActivity.handleRegistrationResult(
                    activity,
                    ((String) second),
                    ((String) third),
                    ((ControlPlaneClient.RegistrationResult) first));
                break;
        }
    }
}
