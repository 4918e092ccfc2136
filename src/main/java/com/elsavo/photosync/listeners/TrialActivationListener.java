/*
 * Callback contract with one hook for trial activation success and one for failure with a message.
 */
package com.elsavo.photosync.listeners;

public abstract class TrialActivationListener {
    public abstract void onTrialActivationSuccess();

    public abstract void onTrialActivationFailure(String message);
}
