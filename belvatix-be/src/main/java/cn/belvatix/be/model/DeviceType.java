/*
 * Device kinds; Example changes the unit to Celsius only for SMARTTHERMO.
 */
package cn.belvatix.be.model;

public enum DeviceType {
    BASAL_THERMOMETER,
    SMARTTHERMO,
    GROWP
}
