package com.zentetix.miacore.components.exceptions;

/**
 * A "$mia" expression that cannot be resolved.
 */
public class MIASquidException extends Exception {

    private final String exp;

    public MIASquidException(String exp, String message) {
        super(message + ": " + exp);
        this.exp = exp;
    }

    public String getExp() {
        return exp;
    }
}
