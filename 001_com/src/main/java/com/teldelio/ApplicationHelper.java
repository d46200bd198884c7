/*
 * Holds one StandardEnvironment, created at class initialization and shared through a public
 * static final field.
 */
package com.teldelio;

import com.teldelio.env.StandardEnvironment;

public class ApplicationHelper {

    public final static StandardEnvironment environment = new StandardEnvironment();

}
