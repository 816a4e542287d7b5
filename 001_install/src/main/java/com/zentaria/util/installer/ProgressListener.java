package com.zentaria.util.installer;

/**
 * Receives the progress of a running task. Listeners override the calls they show; the others fall
 * back to the plainer ones.
 */
public interface ProgressListener {

    default void setMessage(String message) {
        setDetail(message);
    }

    default void setMessage(String localName, String architecture, String message) {
        setMessage(message);
    }

    default String getMessage() {
        return "";
    }

    default void setDetail(String detail) {
    }

    default void setProgress(String title, String task, String detail) {
        setDetail(detail);
    }

    default String getProgressTitle() {
        return "";
    }

    /** The share done, from 0 to 1, or a negative value when it is not known. */
    default double getProgress() {
        return -1;
    }

    default void update(double progress, String task, String detail) {
        setProgress(getProgressTitle(), task, detail);
    }

    default void setStatus(String status) {
        setMessage(status);
    }

    default void setStatusKey(String statusKey) {
    }

    default String getStatusKey() {
        return getProgressTitle();
    }

    default void showStatus(String title, String task, String detail) {
        setProgress(title, task, detail);
    }
}
