package com.android.update.prefs;

/**
 * Errors of the A/B update engine.
 */
public class EngineErrors {

    /**
     * Thrown when an A/B update can't be prepared or applied.
     */
    public static class EngineException extends Exception {

        public EngineException(String message) {
            super(message);
        }

        public EngineException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
