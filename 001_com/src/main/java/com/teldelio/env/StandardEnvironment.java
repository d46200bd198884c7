/*
 * Looks up a setting in JVM system properties first, then in environment variables, and replaces
 * ${name} placeholders using the same lookup.
 */
package com.teldelio.env;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JVM system properties first, then environment variables.
 */
public class StandardEnvironment implements ConfigurableEnvironment {

    /**
     * Captures the name between "${" and the first "}".
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

    @Override
    public boolean containsProperty(String key) {
        return getProperty(key) != null;
    }

    @Override
    public String getProperty(String key) {
        String value = System.getProperty(key);
        return value != null ? value : System.getenv(key);
    }

    /**
     * Unknown placeholders are left as they are.
     */
    @Override
    public String resolvePlaceholders(String value) {
        Matcher m = PLACEHOLDER.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String resolved = getProperty(m.group(1));
            // quoteReplacement keeps $ and \ in a value literal. E.g. "$1\v" is inserted as it
            // stands and is not read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(resolved != null ? resolved : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
