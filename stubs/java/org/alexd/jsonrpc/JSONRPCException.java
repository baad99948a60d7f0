/*
 * Stand-in for the android-json-rpc library (org.alexd.jsonrpc), which is not served: the error
 * of a failed call. For a JSON-RPC error reply the message is the reply's "error" value as JSON
 * text, e.g. {"code":612,"message":"..."}.
 */
package org.alexd.jsonrpc;

public class JSONRPCException extends Exception {

    private static final long serialVersionUID = 1L;

    public JSONRPCException(Object error) {
        super(String.valueOf(error));
    }

    public JSONRPCException(String message, Throwable cause) {
        super(message, cause);
    }
}
