package com.cylerix.client.objects;

/**
 * <Temp Shade="0" Sun="0" F="28" C="-2" Windchill="1" Warm="1" Type="Low" Trail="Trail" PP="N" PR="N"/>
 * <Sky Conditions="Partly Cloudy" Snow="Unknown" Open="Open" SnowDepth="cm" Base="-1"></Sky>
 * <Status for="12/18/2018 14:13:31"></Status>
 * <IconNum>110</IconNum>
 */
/**
 * A data structure containing weather data fir a site
 */
public class WeatherData {

    /**
     * Temparature as string representation.
     * units are specified in tempType variable
     */
    public String temparature;

    /**
     * Temparature type, represented by "F" (for fahrenheit) or "C" (for celsius)
     */
    public String tempType;

    /**
     * Current sky status as written literaly in weather report.
     * This variable will be used to show a weather section
     * on google time line
     */
    public String skyStatus;

    /**
     * Icon number, as defined by weatherscan
     */
    public String iconNum;

    /**
     * Date for which the temperature is
     */
    public String forDate;
}
