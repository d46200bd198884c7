package com.teldelio.env;

/**
 * Provides access to configuration properties.
 */
public interface ConfigurableEnvironment {

    /**
     * Return whether the environment contains a property with the given name.
     *
     * @param key the property to check
     * @return {@code true} if the property is present
     */
    boolean containsProperty(String key);

    /**
     * Return the property value associated with the given key, or
     * {@code null} if the key cannot be resolved.
     *
     * @param key the property name to resolve
     */
    String getProperty(String key);

    /**
     * Resolve any property placeholders found in the given text.
     *
     * @param value to resolve
     * @return the resolved text
     */
    String resolvePlaceholders(String value);

}
