package com.zentetix.miacore.junctions;

/**
 * Thrown by a receptor method that its component does not implement.
 */
public class ReceptorNotImplementedException extends RuntimeException {

    public ReceptorNotImplementedException(String className, String methodName) {
        super("Receptor " + methodName + " is not implemented by " + className);
    }
}
