/*
 * Stand-in for the android-json-rpc library (org.alexd.jsonrpc), which is not served: the
 * protocol versions a client is created for.
 */
package org.alexd.jsonrpc;

public class JSONRPCParams {

    public enum Versions {
        VERSION_1,
        VERSION_2
    }
}
