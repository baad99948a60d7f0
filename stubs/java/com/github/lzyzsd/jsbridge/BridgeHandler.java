/*
 * Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge), which is not served: handles
 * the calls the page makes to one handler name.
 */
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {

    void handler(String data, CallBackFunction function);
}
