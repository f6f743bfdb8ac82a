package fr.inria.mimove.quantifiedself.commons.sensing.helpers;

import android.location.Location;

import fr.inria.mimove.quantifiedself.commons.sensing.models.LocationObject;

public class LocationObjectHelper {

    /**
     * This converter handles the case of a null input since this is possible in some devices.
     * @param location - object to be transformed
     * @return null if input is null, otherwise the converted location object
     */
    public static LocationObject convertToLocationObject(Location location) {
        LocationObject locObj = null;
        if (location == null) {
            locObj = null;
        } else {
            locObj = new LocationObject();
            locObj.setProvider(location.getProvider());
            locObj.setLatitude(location.getLatitude());
            locObj.setLongitude(location.getLongitude());
            locObj.setAccuracy(location.getAccuracy());
            locObj.setAltitude(location.getAltitude());
            locObj.setHasBearing(location.hasBearing());
            locObj.setHasSpeed(location.hasSpeed());
            locObj.setBearing(location.getBearing());
            locObj.setSpeed(location.getSpeed());
            locObj.setTime(location.getTime());
            if (location.getExtras() != null) {
                locObj.setSatellites(location.getExtras().getInt("satellites"));
                locObj.setNetwork_type(location.getExtras().getString("networkLocationType"));
            }
        }
        return locObj;
    }
}
