// Stand-in for the Huawei game service SDK (sign-in and billing service, not rebuilt here).
package com.huawei.gameservice.sdk.control;

import com.huawei.gameservice.sdk.model.Result;

public interface GameEventHandler {
    void onResult(Result result);

    String getGameSign(String appId, String cpId, String ts);
}
