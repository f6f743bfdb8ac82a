/*
 * Hands out lines of an asset text file as incentive items, one per crowdsourcing event.
 * initialize must run first and only once: it stores the callback and loads every line of the file
 * into a list, adding a single fallback message if loading fails. Each newCrowdsourcingInfo call
 * wraps the next line in a FunIncentiveItem, gives it to the callback, then moves to the next
 * line, returning to the first after the last.
 */
package com.dalrebex.incentive.core;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FunIncentiveManager implements IncentiveManager {

    private Context context;
    private IncentiveCallback mIncentiveCallback = null;
    private List<String> mJokeList = new ArrayList<String>();
    private String FILE_PATH = "jokes.txt";
    /**
     * Index of the line handed out next; newCrowdsourcingInfo keeps it between 0 and the list size
     * minus one.
     */
    private int mNextJokeId = 0;

    /**
     * Constructor
     *
     * @param context
     */
    public FunIncentiveManager(final Context context) {
        this.context = context;
    }

    @Override
    public void initialize(final IncentiveCallback callBack) throws IncentiveException {
        // A non-null callback means initialize already ran, so a second call throws before any
        // lines are added again.
        if (mIncentiveCallback != null) {
            throw new IncentiveException(
                "Callback already specified; are you calling initialize() a second time?");
        }
        mIncentiveCallback = callBack;

        try {
            setUpArray(FILE_PATH);
        } catch (IOException e) {
            // The fallback line is appended after any lines read before the failure, and later
            // calls cycle over all of them.
            mJokeList.add("Error while loading jokes, keep contributing");
        }
    }

    @Override
    public void newCrowdsourcingInfo() {
        mIncentiveCallback
            .handleNewIncentive(new FunIncentiveItem(mJokeList.get(mNextJokeId)));

        // Wraps around: with three lines the index goes 0, 1, 2, then back to 0.
        if (mNextJokeId == mJokeList.size() - 1) {
            mNextJokeId = 0;
        } else {
            mNextJokeId++;
        }

    }

    /**
     * Initialize the jokes array
     *
     * @param filePath
     *            details the path of the file
     * @throws IOException
     */
    private void setUpArray(final String filePath) throws IOException {
        try {
            AssetManager assets = context.getAssets();
            InputStream is = assets.open(filePath);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            String line;
            while ((line = br.readLine()) != null) {
                mJokeList.add(line);
            }
            is.close();
        } catch (final Exception e) {
            // Any failure while opening or reading, not only an I/O error, is rethrown as an
            // IOException naming the path, which initialize catches.
            throw new IOException("cannot process file " + filePath + " : " + e.getMessage());
        }
    }

}
