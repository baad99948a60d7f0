/*
 * Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge), which is not served: the
 * handler for messages sent without a handler name; it answers with an empty reply.
 */
package com.github.lzyzsd.jsbridge;

public class DefaultHandler implements BridgeHandler {

    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            // JsBridge's DefaultHandler replies with a fixed text; this one replies with an empty
            // string.
            function.onCallBack("");
        }
    }
}
