/*
 * Wraps a list of Temperature readings, returned as held; no setter exists.
 */
package cn.belvatix.be.model;

import java.util.List;

public class TemperatureReport {
    private List<Temperature> reportData;

    public List<Temperature> getReportData() {
        return reportData;
    }
}
