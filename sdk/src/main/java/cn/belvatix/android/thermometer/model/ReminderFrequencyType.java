/*
 * Maps reminder frequencies to the integer codes stored with reminders, and maps codes back.
 */
package cn.belvatix.android.thermometer.model;

public enum ReminderFrequencyType {
    EVERY_DAY(0),
    EVERY_WEEK(1),
    TAKE_FOLIC_ACID(99),
    NEXT_MENSTRUATION(100),
    NEXT_FERTILE_PHASE(101);


    private int type;

    ReminderFrequencyType(int type){
        this.type = type;
    }

    public int getType(){
        return type;
    }

    public static ReminderFrequencyType fromInt(int type){

        for (ReminderFrequencyType t : values()) {
            if(type == t.getType()){
                return t;
            }
        }

        // Unknown codes never yield null: for example, fromInt(5) matches no constant and falls
        // back to EVERY_DAY.
        return EVERY_DAY;
    }
}
