package com.dalrebex.incentive.core;

/**
 * Failure of an {@link IncentiveManager}
 */
public class IncentiveException extends Exception {

    public IncentiveException(String msg) {
        super(msg);
    }
}
