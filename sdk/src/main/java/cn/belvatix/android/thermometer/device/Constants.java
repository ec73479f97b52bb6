/*
 * Declares an empty public class that holds no fields or methods.
 */
package cn.belvatix.android.thermometer.device;

public class Constants {
}
