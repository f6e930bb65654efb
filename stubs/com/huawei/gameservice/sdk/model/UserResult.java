// Stand-in for the Huawei game service SDK (sign-in and billing service, not rebuilt here).
package com.huawei.gameservice.sdk.model;

public class UserResult extends Result {
    public String playerId;
    public String gameAuthSign;
    public String ts;
    public Integer isAuth;
    public Integer isChange;

    public UserResult() {
        super(0);
    }

    @Override
    public String toString() {
        return super.toString() + " playerId=" + playerId + " isAuth=" + isAuth + " isChange=" + isChange;
    }
}
