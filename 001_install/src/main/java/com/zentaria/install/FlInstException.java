/*
 * Installer exception carrying an untranslated message key plus optional name/value parameters;
 * wrap turns any Throwable into one. The message is translated through LocaleManager only when
 * getLocalizedMessage is read, so getErrorText and getMessage keep the raw key.
 */
package com.zentaria.install;

import com.zentaria.nativejni.FlNativeException;

import java.util.ArrayList;

public class FlInstException extends Exception {
    /**
     * Pairs in insertion order; duplicate names are kept.
     */
    private final ArrayList<String[]> parameters = new ArrayList<>();
    public FlInstException(String message) {
        super(message);
    }
    public FlInstException(String message, Throwable cause) {
        super(message, cause);
    }
    public FlInstException(Throwable cause) {
        super(cause);
    }
    /**
     * Returns an existing FlInstException unchanged, without rewrapping. A native license error
     * becomes a new exception: "#" plus the translated "License_error" text, followed by a blank
     * line and the first detail when there is one. That new exception has no cause. Anything else
     * is wrapped as the cause.
     */
    public static FlInstException wrap(Throwable ex) {
        if (ex instanceof FlInstException) {
            return ((FlInstException)ex);
        } else if (ex instanceof FlNativeException && ((FlNativeException)ex).getErrorNumberMessage().startsWith("License_error")) {
            String msg="#"+LocaleManager.translate("License_error");
            String[] details = ((FlNativeException)ex).getDetails();
            if(details.length>0) msg+="\n\n"+details[0];
            return (new FlInstException(msg));
        }
        return (new FlInstException(ex));
    }
    public String getErrorText() {
        return getMessage();
    }
    @Override
    public String getLocalizedMessage() {
        return LocaleManager.translate(getMessage());
    }
    /**
     * Joins the frames with newlines and adds no trailing newline; it is empty when there are no
     * frames.
     */
    public static String getStackTraceText(FlInstException ex) {
        StringBuilder sb=new StringBuilder();
        for (StackTraceElement ste : ex.getStackTrace()) {
            if(sb.length()>0) sb.append("\n");
            sb.append(ste.toString());
        }
        return sb.toString();
    }

    /**
     * Adds a custom name/value parameter to the exception.
     */    
    public void addParameter(String name,String value) {
        parameters.add(new String[]{name,value});
    }
    /**
     * Returns the live list, so changes made by callers show up in the exception.
     */
    public ArrayList<String[]> getParameters() {
        return parameters;
    }
    
}
