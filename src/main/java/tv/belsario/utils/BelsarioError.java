/*
 * Wraps an error message string; instances come only from newError, and toString shows the message
 * inside "BelsarioError{...}".
 */
package tv.belsario.utils;

import androidx.annotation.NonNull;

public class BelsarioError {

    private final String error;

    private BelsarioError(String error) {
        this.error = error;
    }

    public static BelsarioError newError(String error) {
        return new BelsarioError(error);
    }

    public String getError() {
        return error;
    }

    @NonNull
    @Override
    public String toString() {
        return "BelsarioError{" + error + "}";
    }
}
