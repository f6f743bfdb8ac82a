package com.dalrebex.incentive.core;

/**
 * Receives the incentives given by an {@link IncentiveManager}
 */
public interface IncentiveCallback {

    void handleNewIncentive(FunIncentiveItem item);
}
