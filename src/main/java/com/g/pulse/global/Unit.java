/*
 * Converts values between the stored metric form and the user's display unit, and gives the
 * matching unit labels. Each call reads UserSettingINI.getNumberUnit() again, so a change applies
 * on the next call. DisplayUnitType multiplies by a fixed factor when the setting is not METRIC.
 * SystemUnitType divides by the same factor when the setting is IMPERIAL. Both round a converted
 * value to two decimals with HALF_UP.
 */
package com.g.pulse.global;

import com.g.pulse.setting.UserSettingINI;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Stored values are metric, and UserSettingINI.getNumberUnit() decides whether they are shown in
 * imperial units.
 */
public class Unit {

	public static String M(){
		
		if(UserSettingINI.getNumberUnit() == UserSettingINI.NumberUnit.METRIC){
			return "m";
		}else{
			return "ft"; 
		}
	}
	
	public static String KM(){
		
		if(UserSettingINI.getNumberUnit() == UserSettingINI.NumberUnit.METRIC){
			return "km";
		}else{
			return "mi";
		}
		
	}
	
	public static String KMH(){
		
		if(UserSettingINI.getNumberUnit() == UserSettingINI.NumberUnit.METRIC){
			return "km/h";
		}else{
			return "mph";
		}
	}
	
	public static String CM(){
		
		if(UserSettingINI.getNumberUnit() == UserSettingINI.NumberUnit.METRIC){
			return "cm";
		}else{
			return "in";
		}
	}
	
	public static String KG(){
		
		if(UserSettingINI.getNumberUnit() == UserSettingINI.NumberUnit.METRIC){
			return "kg";
		}else{
			return "lb";
		}
	}
	
	public static double DisplayUnitType(int n, UnitType type){ 
		
		switch(type){
		case M:
		     
		    if(UserSettingINI.getNumberUnit() == UserSettingINI.NumberUnit.METRIC){
		    	return n;
		    }else{
		    	// new BigDecimal(double) keeps the exact binary value of the product before
		    	// rounding. For example, 100 m becomes 328.08 ft.
		    	return (new BigDecimal(n * (3.2808))).setScale(2, RoundingMode.HALF_UP).doubleValue();
		    } 
		case KM:
			
			if(UserSettingINI.getNumberUnit() == UserSettingINI.NumberUnit.METRIC){				
		    	return n;
			}else{
				 return (new BigDecimal(n  * (0.6214))).setScale(2, RoundingMode.HALF_UP).doubleValue();
			}
		 
		case KMH:
			
			if(UserSettingINI.getNumberUnit() == UserSettingINI.NumberUnit.METRIC){				
		    	return n;
			}else{
				 return (new BigDecimal(n * (0.6214))).setScale(2, RoundingMode.HALF_UP).doubleValue();
			} 
			
		case CM:
			
			if(UserSettingINI.getNumberUnit() == UserSettingINI.NumberUnit.METRIC){				
		    	return n;
			}else{
				 return (new BigDecimal(n  * (0.3937))).setScale(2, RoundingMode.HALF_UP).doubleValue();
			} 
			
		case KG:
			
			if(UserSettingINI.getNumberUnit() == UserSettingINI.NumberUnit.METRIC){				
		    	return n;
			}else{
				 return (new BigDecimal(n * (2.2046))).setScale(2, RoundingMode.HALF_UP).doubleValue();
			} 
			
		// Any other UnitType is returned unconverted.
		default:
			return n;
		 
		}
	 
	}
	
	/**
	 * In metric the value is returned unrounded. In imperial, 12.345 km gives 0.6214 × 12.345 =
	 * 7.671183, which rounds to 7.67 mi.
	 */
	public static double DisplayUnitType(double n, UnitType type){ 
		
		switch(type){
		case M:
		     
		    if(UserSettingINI.getNumberUnit() == UserSettingINI.NumberUnit.METRIC){
		    	return n;
		    }else{
		    	 n = (new BigDecimal(3.2808 * n)).setScale(2, RoundingMode.HALF_UP).doubleValue();
		    } 
		    break;
		case KM:
			
			if(UserSettingINI.getNumberUnit() == UserSettingINI.NumberUnit.METRIC){				
		    	return n;
			}else{
				 n = (new BigDecimal(0.6214 * n)).setScale(2, RoundingMode.HALF_UP).doubleValue();
			}
			break;
		 
		case KMH:
			
			if(UserSettingINI.getNumberUnit() == UserSettingINI.NumberUnit.METRIC){				
		    	return n;
			}else{
				n = (new BigDecimal(0.6214 * n)).setScale(2, RoundingMode.HALF_UP).doubleValue();
			} 
			break;
			
		case CM:
			
			if(UserSettingINI.getNumberUnit() == UserSettingINI.NumberUnit.METRIC){				
		    	return n;
			}else{
				n = (new BigDecimal(0.3937 * n)).setScale(2, RoundingMode.HALF_UP).doubleValue();
			} 
			break;
			
		case KG:
			
			if(UserSettingINI.getNumberUnit() == UserSettingINI.NumberUnit.METRIC){				
		    	return n;
			}else{
				n = (new BigDecimal(2.2046 * n)).setScale(2, RoundingMode.HALF_UP).doubleValue();
			} 
			break;
			
		default:
			break;
		 
		}
		
		return n;
	}
	
	/**
	 * The inverse of DisplayUnitType. A round trip can drift: 10 km/h is shown as 6.21 mph, and
	 * 6.21 / 0.6214 = 9.9936 comes back as 9.99.
	 */
	public static double SystemUnitType(double n, UnitType type){   
		 
		if(UserSettingINI.getNumberUnit() == UserSettingINI.NumberUnit.IMPERIAL){		
			
			switch(type){
			case M:
			     
				n = (new BigDecimal(n / 3.2808)).setScale(2, RoundingMode.HALF_UP).doubleValue();
			    break;
			    
			case KM: 
				n = (new BigDecimal(n / 0.6214)).setScale(2, RoundingMode.HALF_UP).doubleValue();
			    break; 
			case KMH:
				 
					n = (new BigDecimal(n / 0.6214)).setScale(2, RoundingMode.HALF_UP).doubleValue();
					break;
					
			case CM:
				 
					n = (new BigDecimal(n / 0.3937)).setScale(2, RoundingMode.HALF_UP).doubleValue();;
					break;
					
			case KG:
				 
					n = (new BigDecimal(n / 2.2046)).setScale(2, RoundingMode.HALF_UP).doubleValue();;
					break;
					
			default:
				break;
				 
			}
		} else{
			 // Unlike DisplayUnitType, the metric branch still rounds to two decimals. For
			 // example, 1.005 is stored in binary just below 1.005 and comes back as 1.0.
			 n =  (new BigDecimal(n).setScale(2, RoundingMode.HALF_UP).doubleValue()) ;
		}
		
		return n;
		
	}
	
	public static double SystemUnitType(int n, UnitType type){  
		
		if(UserSettingINI.getNumberUnit() == UserSettingINI.NumberUnit.IMPERIAL){		
			
			switch(type){
			case M:
			     
				// int divided by double is floating-point division, so nothing is truncated. For
				// example, 10 ft gives 3.048…, which rounds to 3.05 m.
				return (new BigDecimal(n / 3.2808)).setScale(2, RoundingMode.HALF_UP).doubleValue();
			case KM: 
				
				 return (new BigDecimal(n / 0.6214)).setScale(2, RoundingMode.HALF_UP).doubleValue();
				
			case KMH:
				 
				 return (new BigDecimal(n / 0.6214)).setScale(2, RoundingMode.HALF_UP).doubleValue();
					
			case CM:
				 
				 return (new BigDecimal(n / 0.3937)).setScale(2, RoundingMode.HALF_UP).doubleValue(); 
					
			case KG:
				 
				 return (new BigDecimal(n / 2.2046)).setScale(2, RoundingMode.HALF_UP).doubleValue(); 
					
			default:
				return n;
				 
			}
		} else{
			
			// Metric int values are returned exactly, with no rounding.
			return n;
		}
	}
	
	/**
	 * Rounds HALF_UP to the given number of places. For example, MathRound(7.6, 0) returns 8.0.
	 */
	public static double MathRound(double n, int decimals ){  
		
		return (new BigDecimal(n).setScale(decimals, RoundingMode.HALF_UP).doubleValue());
		
	}
	
}
