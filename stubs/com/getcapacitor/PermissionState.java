/*
 * Stand-in for Capacitor's Android shell (com.getcapacitor), written for this app from its own
 * callers: only what MainActivity and PlNativePlugin use, and what carries a call from the page.
 */
package com.getcapacitor;

/**
 * Capacitor's enum also has PROMPT_WITH_RATIONALE and prints its states in lower case.
 */
public enum PermissionState {
  GRANTED,
  DENIED,
  PROMPT
}
