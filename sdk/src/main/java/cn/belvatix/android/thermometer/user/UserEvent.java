/*
 * Kinds of user-related events: sign-in, sign-out, reminder reset and data sync.
 */
package cn.belvatix.android.thermometer.user;

public enum UserEvent {
    UNKNOWN,
    SIGN_IN,
    SIGN_OUT,
    MyReminder_ResetSpecialDayAlarm, //重设所有的特殊日提醒
    SYNC_DATA
}
