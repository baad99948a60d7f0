/*
 * Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge), which is not served: answers
 * one call from the page.
 */
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {

    void onCallBack(String data);
}
