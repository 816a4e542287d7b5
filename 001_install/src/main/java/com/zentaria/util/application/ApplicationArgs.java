package com.zentaria.util.application;

import java.util.ArrayList;
import java.util.List;

/**
 * Command line arguments of an application: "-Dkey=value" sets a system property, every other
 * argument is positional.
 */
public final class ApplicationArgs {

    private ApplicationArgs() {
    }

    /**
     * Sets the system properties given as "-Dkey=value" ("-Dkey" alone sets the empty string) and
     * returns the other arguments in their order.
     */
    public static List<String> processArgs(String[] args) {
        List<String> positional = new ArrayList<>();
        if (args == null) {
            return positional;
        }
        for (String arg : args) {
            if (arg != null && arg.startsWith("-D") && arg.length() > 2) {
                String definition = arg.substring(2);
                int eq = definition.indexOf('=');
                if (eq == 0) {
                    // "-D=value" names no property: keep it as an argument.
                    positional.add(arg);
                } else if (eq < 0) {
                    System.setProperty(definition, "");
                } else {
                    System.setProperty(definition.substring(0, eq), definition.substring(eq + 1));
                }
            } else {
                positional.add(arg);
            }
        }
        return positional;
    }
}
