/*
 * An empty class; nothing is declared, so it carries no data.
 */
package cn.belvatix.be.model;

public class StatisticsInfo {
}
