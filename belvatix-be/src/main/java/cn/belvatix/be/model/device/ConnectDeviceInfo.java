/*
 * Declares nothing; an instance of it carries no values.
 */
package cn.belvatix.be.model.device;

public class ConnectDeviceInfo {
}
