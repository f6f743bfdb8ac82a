package com.dalrebex.crowdsource.core;

/**
 * Incentive types that can be given to {@link GoFlowInterface#initCrowdsourcing(Object[], boolean)}
 */
public class Incentives {

	/**
	 * Jokes, see {@link com.dalrebex.incentive.core.FunIncentiveManager}
	 */
	public static final int FUN = 1;
}
