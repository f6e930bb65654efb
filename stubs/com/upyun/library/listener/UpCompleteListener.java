// Replacement for the Upyun SDK, which can't be had here.
package com.upyun.library.listener;

public interface UpCompleteListener {
    void onComplete(boolean isSuccess, String result);
}
