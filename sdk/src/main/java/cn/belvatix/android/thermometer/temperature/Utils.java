/*
 * Converts Celsius readings to the unit stored as the user's preference and rounds them by
 * formatting to one or two decimals and parsing back. It also gives the normal-range limits per
 * unit and reduces a reading list to one chosen reading per local day for the chart. Every list
 * helper first runs calibrateTime, which rewrites calTimeStamp into the device's default time
 * zone; the day grouping, filters and sort then work only on that field. It also maps a Bluetooth
 * reading into the server model.
 */
package cn.belvatix.android.thermometer.temperature;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.utils.UnitServiceUtil;
import cn.belvatix.android.thermometer.temperature.storage.TemperatureModel;
import cn.belvatix.android.thermometer.temperature.storage.UnitType;

import com.basic.util.CommonUtil;
import com.basic.util.TimeUtil;
import com.orhanobut.logger.Logger;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class Utils {

    /**
     * A pattern of "#.#" keeps one decimal, and any other round value keeps two. For example, 36.5
     * Celsius in Fahrenheit is 36.5 * 1.8 + 32 = 97.7. If the rounded text cannot be parsed, the
     * input is returned unrounded.
     */
    public static float showTemperatureByUnit(Context context, float tempCentigrade,int round) {
        String pattern = "#.##";
        if (round == 1) {
        	pattern = "#.#";
        }
        DecimalFormat df = new DecimalFormat(pattern);
        if (isUnitCentigrade(context)) {
        	try {
        		return df.parse(df.format(tempCentigrade)).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
        	return tempCentigrade;
        } else {
        	try {
				return df.parse(df.format(tempCentigrade * 1.8 + 32)).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
        	return tempCentigrade;
        }
    }

    /**
     * The Fahrenheit path works in whole tenths with integer arithmetic. For example, 36.68
     * becomes 366, then 366 * 9 / 5 = 658 (truncated from 658.8), plus 320 gives 978, which is
     * 97.8. The Celsius path only rounds.
     */
    public static float showTemperatureByDevice(Context context, float temp,int round) {
        int tempAsInt = (int) (temp * 10);
        String pattern = "#.##";
        if (round == 1) {
        	pattern = "#.#";
        }
        DecimalFormat df = new DecimalFormat(pattern);

        if (isUnitCentigrade(context)) {
        	try {
        		return df.parse(df.format(temp)).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
        	return temp;
        } else {
        	try {
        		return df.parse(df.format((tempAsInt * 9 / 5 + 320) / (float) 10)).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
        	return temp;
        }
    }
    
    /**
     * This is the inverse of the * 1.8 + 32 conversion above: 98.6 becomes 37.0.
     */
    public static double convertFahrToCesius(double fahr) {
    	return (fahr - 32) / 1.8;
    }

    /**
     * Picks the min or max bound for the current unit from Constants and rounds it like a reading.
     * It returns 0f if parsing fails.
     */
    public static float getTemperatureLimit(Context context, boolean min,int round) {
        String pattern = "#.##";
        if (round == 1) {
        	pattern = "#.#";
        }
        DecimalFormat df = new DecimalFormat(pattern);
        if (isUnitCentigrade(context)) {
            try {
                if (min) {
                    return df.parse(df.format(Constants.MIN_TEMPERATURE_IN_CENT)).floatValue();
                } else {
                    return df.parse(df.format(Constants.MAX_TEMPERATURE_IN_CENT)).floatValue();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return 0f;
        } else {
            try {
            if (min) {
                return df.parse(df.format(Constants.MIN_TEMPERATURE_IN_FAHR)).floatValue();
            } else {
                return df.parse(df.format(Constants.MAX_TEMPERATURE_IN_FAHR)).floatValue();
            }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return 0f;
        }
    }
    
    
    /**
     * Calibrates the timestamps in place, then walks the list in order and groups consecutive
     * readings that fall in the same local day, from midnight up to the next midnight. Each group
     * yields one reading. If the day has a user-selected reading, the last such reading is used.
     * Otherwise it uses the lowest reading that lies within the unit's normal range, or failing
     * that the lowest reading of the day. A reading from another day closes the current group, so
     * unsorted input can give more than one entry for the same day.
     */
    public static List<TemperatureModel> getChartShow(Context context,List<TemperatureModel> bbtList) {
    	
    	Utils.calibrateTime(bbtList);
    	
    	long startTime = System.currentTimeMillis();
        
        Logger.d("getChartSHow start time: " + startTime);
        
    	List<TemperatureModel> retList = new ArrayList<TemperatureModel>();
    	
    	if(bbtList==null || bbtList.size()==0){
    		return retList;
    	}
    	
    	int timeBegin = 0;
    	int timeEnd = 0;
    	
    	TemperatureModel tempBBT = null;
    	
    	// This holds a placeholder with a huge real result. Later checks treat getTemperature() <
    	// 10000 as meaning a real in-range reading has replaced it.
    	TemperatureModel tempMinBBTRanged = new TemperatureModel();
    	boolean ignoreNormals = false;
    	tempMinBBTRanged.setRealResult(100000000);
    	
    	for(TemperatureModel bbt : bbtList){
    		
    		// The first reading opens the first day window. It then falls through, so it is also
    		// checked for user selection and range below.
    		if(timeBegin==0){
    			Calendar calendar =Calendar.getInstance();
    			calendar.setTimeInMillis(TimeUtil.getDateBeginTimeInMillis(TimeUtil.getTimeInMillis(bbt.getCalTimeStamp())));
    			timeBegin = TimeUtil.getTimestamp(calendar.getTimeInMillis());
    			calendar.add(Calendar.DATE, 1);
    			timeEnd = TimeUtil.getTimestamp(calendar.getTimeInMillis());
    			tempBBT = bbt;
    		}
    		
    		// In the display unit, matching the limits picked below.
    		float bbtInDisplayUnit = showTemperatureByUnit(context,bbt.getTemperature(),2);
    		
    		// The reading lies outside the current day. The finished day's choice is stored, and
    		// this reading opens a new window, with its own selection flag and in-range candidate
    		// set from it alone.
    		if(bbt.getCalTimeStamp()<timeBegin ||
    				bbt.getCalTimeStamp()>=timeEnd
    				){
    			if(!tempBBT.isUserSelected() && tempMinBBTRanged.getTemperature()<10000){
    				tempBBT = tempMinBBTRanged;
    			}
    			retList.add(tempBBT);
    			
    			Calendar calendar =Calendar.getInstance();
    			calendar.setTimeInMillis(TimeUtil.getDateBeginTimeInMillis(TimeUtil.getTimeInMillis(bbt.getCalTimeStamp())));
    			timeBegin = TimeUtil.getTimestamp(calendar.getTimeInMillis());
    			calendar.add(Calendar.DATE, 1);
    			timeEnd = TimeUtil.getTimestamp(calendar.getTimeInMillis());
    			
    			tempBBT = bbt;
    			ignoreNormals = false;
    			if(tempBBT.isUserSelected()){
    				ignoreNormals = true;
    			}
    			tempMinBBTRanged = new TemperatureModel();
    			tempMinBBTRanged.setRealResult(100000000);
    			
    			float minBBT = Constants.MIN_TEMPERATURE_IN_FAHR;
    			float maxBBT = Constants.MAX_TEMPERATURE_IN_FAHR;
    			if(isUnitCentigrade(context)){
    				minBBT = Constants.MIN_TEMPERATURE_IN_CENT;
    				maxBBT = Constants.MAX_TEMPERATURE_IN_CENT;
    			}
    			
    			if (bbtInDisplayUnit >= minBBT && bbtInDisplayUnit <= maxBBT) {
            		 tempMinBBTRanged = bbt;
            	}

    			
    			
    			continue;
    		}
    		
    		// Once a day has a user-selected reading, later readings that are not selected are
    		// skipped, and a later selected reading replaces the earlier one.
    		if (bbt.isUserSelected()) {
    			ignoreNormals = true;
            	tempBBT = bbt;
            	continue;
            }
    		
    		if(ignoreNormals){
    			continue;
    		}
    		
    		// The overall lowest reading is the fallback when no reading of the day is in range.
    		if (bbt.getTemperature() < tempBBT.getTemperature()) {
    			tempBBT = bbt;
            }	
    		
    		
    		// Only readings lower than the current in-range candidate are range-checked. The check
    		// compares display-unit values against that unit's bounds.
    		if (tempMinBBTRanged.getTemperature() > bbt.getTemperature()) {
        		
        		if(isUnitCentigrade(context)){
        			if (bbtInDisplayUnit >= Constants.MIN_TEMPERATURE_IN_CENT
            				&& bbtInDisplayUnit <= Constants.MAX_TEMPERATURE_IN_CENT) {
                		 tempMinBBTRanged = bbt;
                	}
        		}else{
        			if (bbtInDisplayUnit >= Constants.MIN_TEMPERATURE_IN_FAHR
            				&& bbtInDisplayUnit <= Constants.MAX_TEMPERATURE_IN_FAHR) {
                		tempMinBBTRanged = bbt;
                	}
        		}

            }
    	}
    	
    	
    	// Closes the last day. tempBBT is non-null here because the list had at least one reading.
    	if(tempBBT!=null && !tempBBT.isUserSelected() && tempMinBBTRanged.getTemperature()<10000){
    		tempBBT = tempMinBBTRanged;
    	}
    	
    	retList.add(tempBBT);
    	
    	long endTime = System.currentTimeMillis();
    	
        Logger.d("getChartSHow end time: " + endTime);
        
        Logger.d("getChartSHow consumed time " + (endTime - startTime));
        
    	System.gc();
    	
    	return retList;
    }

    /**
     * Reads the stored unit. When the unit is UNKNOWN, it falls back to CommonUtil.isChinese(), so
     * Celsius is chosen in that case.
     */
    public static boolean isUnitCentigrade(Context context) {
        int result = UnitServiceUtil.getData(context);
        if (result == UnitType.UNKNOWN.getType()) {
            return CommonUtil.isChinese();
        }
        return result == UnitType.CENTIGRADE.getType();
    }

    /**
     * Any type other than CENTIGRADE, UNKNOWN included, is saved as Fahrenheit.
     */
    public static void saveTemperatureUnit(Context context, UnitType type) {
        if (type == UnitType.CENTIGRADE) {
            UnitServiceUtil.setCentigrade(context);
        } else {
            UnitServiceUtil.setFahrenheit(context);
        }
    }
    
    /**
     * convert ble temperature model to service
     *
     * @param temperature ble temperature
     */
    public static cn.belvatix.be.model.Temperature generateServerTemperature(cn.belvatix.android.thermometer.ble.model.Temperature temperature) {
        // Calculated readings go into the accurate result and others into the real result. The int
        // value is cast to short, so values outside the short range wrap.
        cn.belvatix.be.model.Temperature serverTemperature = new cn.belvatix.be.model.Temperature();
        serverTemperature.setTimestamp(temperature.getMeasureTimestamp());
        if (temperature.isCalculate()) {
            serverTemperature.setAccurateResult((short) temperature.getTemperatureInt());
        } else {
            serverTemperature.setRealResult((short) temperature.getTemperatureInt());
        }
        return serverTemperature;
    }
    
    /**
     * Mutates each model and returns the same list. A null list throws at the for-each loop.
     */
    public static  List<TemperatureModel> calibrateTime(List<TemperatureModel> temperatureModels) {
    	for(TemperatureModel temperatureModel : temperatureModels) {
    		calibrateTime(temperatureModel);
    	}
		return temperatureModels;
    	
    }
    
    /**
     * Converts the stored timestamp from the reading's own zone, stored as an int, into the device
     * default zone and keeps the result in calTimeStamp. The original timestamp is left unchanged.
     */
    public static TemperatureModel calibrateTime(TemperatureModel temperatureModel) {
    	if (temperatureModel == null) {
			return temperatureModel;
		}
    	String orgTimeZoneId= TimeUtil.getTimeZoneIdFromInt(temperatureModel.getTimeZone());
    	String destTimeZoneId=TimeUtil.getDefaultTimeZoneId();
    	int calTime = TimeUtil.getTimeByTimeZone(orgTimeZoneId, destTimeZoneId, temperatureModel.getTimestamp());
    	temperatureModel.setCalTimeStamp(calTime);
    	return temperatureModel;
    }
    
    /**
     * Returns the first reading whose calibrated time equals timestamp exactly, or null.
     */
    public static TemperatureModel getSingleFromListByTime(int timestamp, List<TemperatureModel>models) {
    	Utils.calibrateTime(models);
		for (TemperatureModel temperatureModel : models) {
			if (temperatureModel.getCalTimeStamp() == timestamp) {
				return temperatureModel;
			}
		}
		return null;
    }
    
    /**
     * Collects every reading with exactly that calibrated time. The result is empty when there is
     * no match.
     */
    public static List<TemperatureModel> getFromListByTime(int timestamp, List<TemperatureModel>models){
    	Utils.calibrateTime(models);
    	List<TemperatureModel> trimList = new LinkedList<TemperatureModel>();
    	for(TemperatureModel temperatureModel:models) {
    		if (temperatureModel.getCalTimeStamp() == timestamp) {
				trimList.add(temperatureModel);
			}
    	}
    	return trimList;
    }
    
    /**
     * Both ends are inclusive, so readings exactly at startTime or endTime are kept.
     */
    public static  List<TemperatureModel> getFromListByTime(int startTime, int endTime, List<TemperatureModel>models) {
    	Utils.calibrateTime(models);
    	List<TemperatureModel> trimList = new LinkedList<TemperatureModel>();
    	for(TemperatureModel temperatureModel:models) {
    		if (temperatureModel.getCalTimeStamp() >= startTime && temperatureModel.getCalTimeStamp() <= endTime) {
				trimList.add(temperatureModel);
			}
    	}
    	return trimList;
    }
    
    /**
     * Sorts the given list in place by calTimeStamp. Collections.sort is stable, so equal
     * timestamps keep their input order in both directions.
     */
    public static List<TemperatureModel> sortList(List<TemperatureModel> list, final boolean descending) {
    	Collections.sort(list, new Comparator<TemperatureModel>() {  
            @Override  
            public int compare(TemperatureModel lhs, TemperatureModel rhs) {  
                if (descending) {
                	return lhs.getCalTimeStamp() > rhs.getCalTimeStamp() ? -1 : (lhs.getCalTimeStamp() < rhs.getCalTimeStamp() ? 1 : 0);  
				}
                return lhs.getCalTimeStamp() > rhs.getCalTimeStamp() ? 1 : (lhs.getCalTimeStamp() < rhs.getCalTimeStamp() ? -1 : 0);  
            }  
        }); // Collections.sort
    	
    	return list;
    }


}
