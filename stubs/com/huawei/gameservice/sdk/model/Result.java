// Stand-in for the Huawei game service SDK (sign-in and billing service, not rebuilt here).
package com.huawei.gameservice.sdk.model;

public class Result {
    public int rtnCode;

    public Result(int rtnCode) {
        this.rtnCode = rtnCode;
    }

    @Override
    public String toString() {
        return "rtnCode=" + rtnCode;
    }
}
