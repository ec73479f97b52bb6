/*
 * Holds one event for AnalyticsModule.onEvent: a required event name plus an optional tag, count
 * and interaction type.
 */
package cn.belvatix.android.thermometer.user.module;

public class AnalyticsEvent {

    /**
     * The constant's name is what ends up in the session record saved by AnalyticsModule.onEvent.
     */
    public enum Type {
        SINGLE_CLICK,
        DOUBLE_CLICK,
        LONG_PRESS,

        SWIPE_LEFT,
        SWIPE_RIGHT,
        SCROLL_UP,
        SCROLL_DOWN,

        ENTER_APP,
        LEAVE_APP
    }

    private String tag;
    private String eventName;
    /**
     * Starts at 0, which makes the report leave out the count; only a positive value set through
     * setCount is sent.
     */
    private int count;
    private Type type;

    /**
     * Constructors without a Type default to SINGLE_CLICK, and those without a tag leave it null,
     * which sends the event untagged.
     */
    public AnalyticsEvent(String eventName) {
        this.eventName = eventName;
        type = Type.SINGLE_CLICK;
    }

    public AnalyticsEvent(String eventName, Type type) {
        this.eventName = eventName;
        this.type = type;
    }

    public AnalyticsEvent(String eventName, String tag) {
        this.tag = tag;
        this.eventName = eventName;
        type = Type.SINGLE_CLICK;
    }

    public AnalyticsEvent(String eventName, String tag, Type type) {
        this.tag = tag;
        this.eventName = eventName;
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

}
