package com.dalrebex.incentive.core;

/**
 * A joke given by {@link FunIncentiveManager}
 */
public class FunIncentiveItem {

    private String joke;

    public FunIncentiveItem(String joke) {
        this.joke = joke;
    }

    public String getJoke() {
        return joke;
    }
}
