/*
 * Wraps one integer code, set in the constructor and only read afterward.
 */
package cn.belvatix.android.thermometer.network.basic;

public class NetworkEvent {
    // code 可以是错误 code，也可以是成功 code
    private int code;

    public NetworkEvent(int code){
        this.code = code;
    }

    public int getCode(){
        return code;
    }
}
