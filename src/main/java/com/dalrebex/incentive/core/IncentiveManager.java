package com.dalrebex.incentive.core;

/**
 * Gives the user an incentive for each piece of data crowdsourced
 */
public interface IncentiveManager {

    /**
     * @param callBack
     *            the callback that receives the incentives
     * @throws IncentiveException
     *             if the manager cannot be initialized
     */
    void initialize(IncentiveCallback callBack) throws IncentiveException;

    /**
     * To be called each time a piece of data has been crowdsourced
     */
    void newCrowdsourcingInfo();
}
