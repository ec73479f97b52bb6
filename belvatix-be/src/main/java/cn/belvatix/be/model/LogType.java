package cn.belvatix.be.model;

/**
 * Holds one type string, readable, but with no setter or constructor.
 */
public class LogType {
    private String type;

    public String getType() {
        return type;
    }
}
