/*
 * Holds a latitude and longitude as public Double fields, both zero unless given to the
 * constructor.
 */
package com.g.pulse;

public class LocationEx {
    
    public LocationEx(){
    }
    
    public LocationEx(Double _LatitudeData , Double _LongitudeData){
        this.LatitudeData = _LatitudeData;
        this.LongitudeData = _LongitudeData;
    }
    
    public Double LatitudeData = 0d;
    public Double LongitudeData = 0d;
}
