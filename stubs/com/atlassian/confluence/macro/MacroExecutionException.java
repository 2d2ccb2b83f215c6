// Stands in for the host's macro failure.
package com.atlassian.confluence.macro;

public class MacroExecutionException extends Exception {
}
