// Stand-in for the Huawei game service SDK (sign-in and billing service, not rebuilt here).
package com.huawei.gameservice.sdk.model;

import java.util.Map;

public class PayResult extends Result {
    private final Map<String, String> resultMap;

    public PayResult(Map<String, String> resultMap) {
        super(0);
        this.resultMap = resultMap;
    }

    public Map<String, String> getResultMap() {
        return resultMap;
    }
}
