/*
 * Tracks which feature guides still need to be shown. A guide counts as seen once a string is
 * stored in ACache under its enum name. initialize loads that state for every type into a map, and
 * showUserGuide reads from that map.
 */
package cn.belvatix.android.thermometer.user.controller;

import android.content.Context;
import android.text.TextUtils;

import com.basic.util.ACache;

import java.util.HashMap;
import java.util.Map;

/**
 * 新功能导航 Manager
 */
public class UserGuideManager {

    private static UserGuideManager instance = new UserGuideManager();

    /**
     * The constant names are used as cache keys, so renaming one makes its guide show again.
     */
    public static enum UserGuideType {
        HOW_TO_USE, MEASURE, REPORT, HORIZONTAL_CHART, VERTICAL_CHART, TEM_METER, BINDING, RE_CONNECT
    }

    private final Map<UserGuideType, Boolean> showUserGuides = new HashMap<>();

    private UserGuideManager() {
    }

    public static UserGuideManager getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        putToMap(context, UserGuideType.MEASURE);
        putToMap(context, UserGuideType.REPORT);
        putToMap(context, UserGuideType.HORIZONTAL_CHART);
        putToMap(context, UserGuideType.VERTICAL_CHART);
        putToMap(context, UserGuideType.HOW_TO_USE);
        putToMap(context, UserGuideType.TEM_METER);
        putToMap(context, UserGuideType.BINDING);
        putToMap(context, UserGuideType.RE_CONNECT);
    }

    private void putToMap(Context context, final UserGuideType userGuideType) {
        // read from cache
        String typeCache = ACache.get(context).getAsString(userGuideType.toString());
        showUserGuides.put(userGuideType, TextUtils.isEmpty(typeCache));
    }

    public boolean showUserGuide(final UserGuideType userGuideType) {
        // Requires initialize to have run first. For a type missing from the map, get returns null
        // and unboxing it throws NullPointerException.
        return showUserGuides.get(userGuideType);
    }

    public void setUserGuide(Context context, final UserGuideType userGuideType) {
        // Updates both the cache and the map, so the change takes effect now and is still there
        // after the next initialize.
        ACache.get(context).put(userGuideType.toString(), "showed");
        showUserGuides.put(userGuideType, false);
    }
}
