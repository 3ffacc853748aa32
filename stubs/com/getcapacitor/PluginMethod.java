/*
 * Stand-in for Capacitor's Android shell (com.getcapacitor), written for this app from its own
 * callers: only what MainActivity and PlNativePlugin use, and what carries a call from the page.
 */
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a plugin method that the page may call by name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {}
