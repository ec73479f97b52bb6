/*
 * Declares no fields or methods; instances of it carry no data.
 */
package cn.belvatix.be.model;

public class MobileDeviceInfo {
}
