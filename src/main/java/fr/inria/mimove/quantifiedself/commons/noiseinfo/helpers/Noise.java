/*
 * Classifies decibel levels into five noise categories against three sets of thresholds (instant,
 * hourly, daily). It decides whether an instant level disturbs a user, depending on whether
 * User.isSleeping reports them asleep at that hour. It also converts between linear amplitude and
 * decibels with the 20·log10 rule.
 */
package fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers;

import android.view.View;

import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.helpers.User;

/**
 * Store utility methods usefull when dealing with acoustic measurements.
 */
public class Noise {

   /**
    * Each branch treats lower bounds as inclusive and upper bounds as exclusive, so a value equal
    * to NOISE_THRESHOLD_2_INSTANT is LOUD, not NORMAL. Any measurement type other than INSTANT or
    * HOURLY, null included, uses the day thresholds. A NaN value fails every comparison and ends
    * in EXTREME.
    */
   public static Constants.NOISE_TYPE getNoiseType(double value, Constants.AVERAGE_TYPE measurementType) {
        Constants.NOISE_TYPE noiseFeeling = Constants.NOISE_TYPE.QUIET;
        if (measurementType == Constants.AVERAGE_TYPE.INSTANT) {
            if (value < Constants.NOISE_THRESHOLD_1_INSTANT) {
                noiseFeeling = Constants.NOISE_TYPE.QUIET;
            } else if (value >= Constants.NOISE_THRESHOLD_1_INSTANT && value < Constants.NOISE_THRESHOLD_2_INSTANT) {
                noiseFeeling = Constants.NOISE_TYPE.NORMAL;
            } else if (value >= Constants.NOISE_THRESHOLD_2_INSTANT && value < Constants.NOISE_THRESHOLD_3_INSTANT) {
                noiseFeeling = Constants.NOISE_TYPE.LOUD;
            } else if (value >= Constants.NOISE_THRESHOLD_3_INSTANT && value < Constants.NOISE_THRESHOLD_4_INSTANT) {
                noiseFeeling = Constants.NOISE_TYPE.VERY_LOUD;
            } else {
                noiseFeeling = Constants.NOISE_TYPE.EXTREME;
            }
        } else if (measurementType == Constants.AVERAGE_TYPE.HOURLY) {
            if (value < Constants.NOISE_THRESHOLD_1_HOUR) {
                noiseFeeling = Constants.NOISE_TYPE.QUIET;
            } else if (value >= Constants.NOISE_THRESHOLD_1_HOUR && value < Constants.NOISE_THRESHOLD_2_HOUR) {
                noiseFeeling = Constants.NOISE_TYPE.NORMAL;
            } else if (value >= Constants.NOISE_THRESHOLD_2_HOUR && value < Constants.NOISE_THRESHOLD_3_HOUR) {
                noiseFeeling = Constants.NOISE_TYPE.LOUD;
            } else if (value >= Constants.NOISE_THRESHOLD_3_HOUR && value < Constants.NOISE_THRESHOLD_4_HOUR) {
                noiseFeeling = Constants.NOISE_TYPE.VERY_LOUD;
            } else {
                noiseFeeling = Constants.NOISE_TYPE.EXTREME;
            }
        } else {
            if (value < Constants.NOISE_THRESHOLD_1_DAY) {
                noiseFeeling = Constants.NOISE_TYPE.QUIET;
            } else if (value >= Constants.NOISE_THRESHOLD_1_DAY && value < Constants.NOISE_THRESHOLD_2_DAY) {
                noiseFeeling = Constants.NOISE_TYPE.NORMAL;
            } else if (value >= Constants.NOISE_THRESHOLD_2_DAY && value < Constants.NOISE_THRESHOLD_3_DAY) {
                noiseFeeling = Constants.NOISE_TYPE.LOUD;
            } else if (value >= Constants.NOISE_THRESHOLD_3_DAY && value < Constants.NOISE_THRESHOLD_4_DAY) {
                noiseFeeling = Constants.NOISE_TYPE.VERY_LOUD;
            } else {
                noiseFeeling = Constants.NOISE_TYPE.EXTREME;
            }
        }
        return noiseFeeling;
    }

    /**
     * Always classifies with the instant thresholds, whatever period the level came from. While
     * the user is sleeping at the given hour, LOUD, VERY_LOUD or EXTREME disturb; while awake only
     * EXTREME does, so a VERY_LOUD level disturbs at night but not during the day.
     */
    public static boolean isDisturbingNoise(View v, float noiseLevel, int hour) {
        boolean isDisturbing = false;
        Constants.NOISE_TYPE noiseType = getNoiseType(noiseLevel, Constants.AVERAGE_TYPE.INSTANT);
        boolean sleeping = User.isSleeping(v, hour);
        if (sleeping) {
            if (noiseType == Constants.NOISE_TYPE.LOUD || noiseType == Constants.NOISE_TYPE.VERY_LOUD
                    || noiseType == Constants.NOISE_TYPE.EXTREME) {
                isDisturbing = true;
            }
        } else {
            if (noiseType == Constants.NOISE_TYPE.EXTREME) {
                isDisturbing = true;
            }
        }
        return isDisturbing;
    }


    /**
     * Converts amplitude to decibels relative to a reference of 1: an amplitude of 10 gives 20 dB
     * and 1 gives 0 dB. An amplitude of 0 gives negative infinity, and a negative amplitude gives
     * NaN.
     */
    public static float pcmToDB(float pcmAmplitude) {
        return 20f * (float) Math.log10(pcmAmplitude / 1f);
    }

    /**
     * Inverse of pcmToDB: 20 dB gives 10, and 0 dB gives 1.
     */
    public static float DBToPcm(float db) {
        return (float) Math.pow(10f, db / 20f);
    }

    /**
     * Amplitude ratio between two decibel levels: 26 dB against 20 dB gives 10^0.3, about 2, and
     * equal levels give 1.
     */
    public static float getDistBetweenNoise(float dB1, float dB2){
        return (float)Math.pow(10.0, (dB1-dB2)/20.0f);
    }
}
