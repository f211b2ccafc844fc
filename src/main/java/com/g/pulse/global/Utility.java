/*
 * Static helpers that format dates, compute age from a birth date, and convert between
 * centimetres, inches and feet and between kilograms and pounds. Several heart-rate helpers
 * estimate a maximum heart rate as 208 minus 0.7 times age. They then derive training targets, a
 * drawable for one reading and zone counts for a list of readings from that maximum.
 * getHeartStateBar and getHeartRateZones use the same percentage cut-offs, so a reading's drawable
 * and its zone bucket agree. The only shared state is the static logoImg view.
 */
package com.g.pulse.global;

import android.widget.ImageView;

import com.g.pulse.R;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class Utility {

    /**
     * Static view slot that starts null; no method in this class reads or assigns it.
     */
    public static ImageView logoImg = null;

    /**
     * Joins the numbers with slashes and no zero padding, as given. For example, (2015, 3, 7)
     * gives "2015/3/7", with no month offset applied.
     */
    public static String getDateString(int y, int m, int d) {
        String date = String.format("%s/%s/%s",y, m, d);

        return date;

    }

    /**
     * Produces exactly the same "y/m/d" text as getDateString.
     */
    public static   String  getBTDateString(int y, int m, int d) {
        String date = String.format("%s/%s/%s",y, m, d);

        return date;
    }

    /**
     * Formats a millisecond timestamp in the default time zone. An English default locale gives
     * "MMM dd, yyyy", and any other locale gives "yyyy-MM-dd". If formatting throws, the result
     * stays an empty string.
     */
    public static String getDateBirthday(long _bt){
        String BirthDay = new String();
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd, yyyy");

            if (Locale.getDefault().getLanguage().equalsIgnoreCase("en") )
            {
                try {
                    BirthDay = sdf2.format(new Date(_bt));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                BirthDay = sdf.format(new Date(_bt));
            }
        }catch (Exception e){
            if(e!=null)e.printStackTrace();
        }
        return BirthDay;
    }


    /**
     * Level 0 gives 55 to 65 percent of the estimate, and level 1 gives 65 to 85 percent; any
     * other level returns 0. For example, age 30 gives 187, so level 1 with max true gives 158.95.
     */
    public static float getGoalHeartRate(boolean max, int level, int age) {
        float _return = 0;
        // estimated maximum heart rate for the given age
        float MHR = 208 - (0.7f * age);
        if(level == 0){
            _return = max? MHR * 0.65f : MHR * 0.55f;
        }else if (level == 1){
            _return = max? MHR * 0.85f : MHR * 0.65f;
        }

        return  _return;
    }

    public static int getHeartStateBar(int heartRate, int age) {
        float MHR = 208 - (0.7f * age);
        // Thresholds must stay equal to the bucket limits in getHeartRateZones. Age 40 gives MHR 180, so 90
        // bpm or less gives health_under55.
        return heartRate <= 0.50f*MHR ? R.drawable.health_under55: heartRate<=0.54f*MHR?R.drawable.health_up55:
                      heartRate <= 0.60f*MHR ? R.drawable.health_under65: heartRate<=0.64f*MHR?R.drawable.health_up65:
                      heartRate <= 0.75f*MHR ? R.drawable.health_under85: heartRate<=0.84f*MHR?R.drawable.health_up85:
                                    R.drawable.health_up90;

    }

    /**
     * Counts readings into four buckets: index 0 up to 54 percent, 1 up to 64, 2 up to 84, and 3
     * above. Zero readings are skipped, and a non-numeric string throws NumberFormatException. For
     * example, at age 40 (180), 100 bpm is at most 108 and lands in index 1.
     */
    public static List<Integer> getHeartRateZones(String[] data, int age) {
        float MHR = 208 - (0.7f * age);
        List<Integer> heart = new ArrayList<Integer>();
            // The four counters must exist before the loop, because it reads and replaces them by
            // index.
            heart.add(0,0);
            heart.add(1,0);
            heart.add(2,0);
            heart.add(3,0);

        for(String bpm : data){
            int heartRate = Integer.parseInt(bpm);
                if(heartRate != 0){
                  if(heartRate <= 0.50f*MHR){
                        int h = heart.get(0);
                        heart.set(0,h+1);
                  }else if(heartRate <=0.54f*MHR){
                        int h = heart.get(0);
                        heart.set(0,h+1);
                 }else if(heartRate <= 0.60f*MHR){
                        int h = heart.get(1);
                        heart.set(1,h+1);
                  }else if(heartRate <=0.64f*MHR){
                        int h = heart.get(1);
                        heart.set(1,h+1);
                 }else if(heartRate <= 0.75f*MHR){
                        int h = heart.get(2);
                        heart.set(2,h+1);
                  }else if(heartRate <=0.84f*MHR){
                        int h = heart.get(2);
                        heart.set(2,h+1);
                  }else{
                        int h = heart.get(3);
                        heart.set(3,h+1);
                 }
                     }
           }

        return heart;

    }

    /**
     * Takes a birth date with a zero-based month, like Calendar.MONTH. It subtracts one year when
     * this year's birthday has not yet come, so month 5 day 10 checked on month 5 day 9 counts one
     * year less. A future date throws.
     */
    public static int getAge(int _year, int _month, int _day) {

        GregorianCalendar cal = new GregorianCalendar();
        int y, m, d, a;

        // Today's fields are read first because cal.set below overwrites the same calendar.
        y = cal.get(Calendar.YEAR);
        m = cal.get(Calendar.MONTH);
        d = cal.get(Calendar.DAY_OF_MONTH);
        cal.set(_year, _month, _day);
        a = y - cal.get(Calendar.YEAR);
        if ((m < cal.get(Calendar.MONTH))
                || ((m == cal.get(Calendar.MONTH)) && (d < cal
                .get(Calendar.DAY_OF_MONTH)))) {
            --a;
        }
        if (a < 0)
            throw new IllegalArgumentException("Age < 0");
        return a;

    }

    /**
     * Converts cm to inches, truncates, and returns whole feet. For example, 180 cm is 70.87 in,
     * truncated to 70, giving 5. Unlike getFeet, it never rolls over.
     */
    public static Integer getFeet3(float val) {
        float measurement = val*0.3937f;
        int measurementInt = (int)measurement;
        int feet = measurementInt/12;
        return feet;
    }

    /**
     * Returns the leftover inches to two decimals. For 180 cm, the fraction of 70/12 gives 10,
     * plus 0.87 from truncation, so 10.87.
     */
    public static Float getInch3(float val) {
        float measurement = val*0.3937f;
        int measurementInt = (int)measurement;
        int feet = measurementInt/12;
        float exactFeet = measurementInt/12.0f;
        float footFraction = exactFeet-feet;
        float inches = footFraction*12 + measurement - measurementInt;
        return new BigDecimal(inches).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * Rounds the leftover inches to a whole number and adds a foot when they reach 12. For
     * example, 182.5 cm is 71.85 in, which is 11.85 leftover, rounds to 12, and gives 6 ft.
     */
    public static Integer getFeet(float val) {
        float measurement = val*0.3937f;
        int measurementInt = (int)measurement;
        int feet = measurementInt/12;
        float exactFeet = measurementInt/12.0f;
        float footFraction = exactFeet-feet;
        float inches = footFraction*12 + measurement - measurementInt;
        float roundedInches =  new BigDecimal(inches).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
        if(roundedInches > 11){
            feet++;
        }
        return feet;
    }

    /**
     * Paired with getFeet: a rounded 12 becomes 0, so 182.5 cm reads as 6 ft 0 in rather than 5 ft
     * 12 in.
     */
    public static Float getInch(float val) {
        float measurement = val*0.3937f;
        int measurementInt = (int)measurement;
        int feet = measurementInt/12;
        float exactFeet = measurementInt/12.0f;
        float footFraction = exactFeet-feet;
        float inches = footFraction*12 + measurement - measurementInt;
        float roundedInches =  new BigDecimal(inches).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
        if(roundedInches > 11){
            roundedInches= 0;
        }
        return roundedInches;
    }
    /**
     * Converts inches to whole centimetres, for example 70 to 177.8 to 178. The BigDecimal rounds
     * the float's exact binary value.
     */
    public static float ItoCM(float val) {
        float cm = val*2.54f;
        return new BigDecimal(cm).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * Converts kilograms to pounds at three decimals, for example 70 to 154.322.
     */
    public static float getPound(float kg) {
        float pounds= kg * 2.2046f;
        return new BigDecimal(pounds).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * Converts pounds to kilograms at three decimals, for example 154 to 69.839.
     */
    public static float getKG(float val) {
        float kg=  val * 0.4535f;
        return  new BigDecimal(kg).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
    }
}
