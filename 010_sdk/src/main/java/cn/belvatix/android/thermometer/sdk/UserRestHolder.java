/*
 * Holds one user REST server implementation, created together with the holder.
 */
package cn.belvatix.android.thermometer.sdk;

import cn.belvatix.android.thermometer.user.network.IUserRestServer;
import cn.belvatix.android.thermometer.user.network.UserRestServerImpl;

class UserRestHolder {
    private final IUserRestServer userRestServer = new UserRestServerImpl();
}
