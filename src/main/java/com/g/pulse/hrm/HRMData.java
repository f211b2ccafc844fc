/*
 * Keeps non-zero heart-rate readings in memory. It gives them back either as one comma-joined
 * string or as a truncated integer average.
 */
package com.g.pulse.hrm;

import java.util.ArrayList;
import java.util.List;

public class HRMData {

    private List<Integer> mHRM = new ArrayList<>();

    public void add(int hrm) {
        if(hrm != 0) {
            mHRM.add(hrm);
        }
    }

    /**
     * An empty list yields "0" and otherwise the readings are comma-joined, for example
     * "72,75,80". HRMLineChartActivity treats "0" as no data.
     */
    public String getAllHRM(){
        String data = "0";
        for(int i = 0; i<mHRM.size(); i++ ){
            if(i == 0){
                data =""+ String.valueOf(mHRM.get(i));
            }else {
                data += ","+String.valueOf(mHRM.get(i));
            }

        }
        return data;
    }

    /**
     * The average is truncated. An empty list divides 0.0 by 0, giving NaN, whose intValue is 0.
     */
    public Integer GetAvgHR(){
        double TotalHR = 0.0;
        Double Result = 0.0;
        for(Integer hr : mHRM){
            TotalHR += hr;
        }

        Result = TotalHR/mHRM.size();

        return Result.intValue();
    }

}
