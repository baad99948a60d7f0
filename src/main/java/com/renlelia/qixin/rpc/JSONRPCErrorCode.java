/*
 * Integer constants for the codes a JSON-RPC call can report. The negative ones are the JSON-RPC
 * 2.0 reserved errors, 200 to 504 match HTTP statuses, and the 6xx values are further codes. A
 * failure's error code is compared against these.
 */
package com.renlelia.qixin.rpc;

public class JSONRPCErrorCode {
    
    public static final int ERROR_JSON = -32700;
    public static final int BAD_JSONRPC_REQUEST = -32600;
    public static final int METHOD_NOT_FOUND = -32601;
    public static final int MISS_NECESSARY_ARGUMENT = -32602;
    public static final int JSON_INTERNAL_SERVER_ERROR = -32603;

    /**
     * Numerically OTHER_ERROR_MAX (-32099) is below OTHER_ERROR_MIN (-32000), so a code c lies in
     * this range when -32099 <= c <= -32000, whatever the names suggest.
     */
    public static final int OTHER_ERROR_MAX = -32099;
    public static final int OTHER_ERROR_MIN = -32000; //以上两个错误代码之间，用于定义其它的错误
    
    
    public static final int OK = 200;

    public static final int BADREQUEST = 400;
    public static final int UNAUTHORIZED = 401;
    public static final int FORBIDDEN = 403;
    public static final int NOT_FOUND = 404;
    public static final int METHOD_NOT_ALLOWED = 405;
    public static final int REQUEST_TIMEOUT = 408;
    public static final int CONFLICT = 409;

    public static final int INTERNAL_SERVER_ERROR = 500;
    public static final int NOT_IMPLEMENTED = 501;
    public static final int SERVICE_UNAVAILABLE = 503;
    public static final int GATEWAY_TIMEOUT = 504;

    public static final int ARGUMENT_ILLEAGAL = 601;
    public static final int POLICY_VIOLATION = 602;
    public static final int NOT_ALLOWED = 603;

    public static final int NOT_ACCEPTABLE = 605;
    public static final int RESOURCE_MODIFIED = 608;
    public static final int RESOURCE_NOT_EXISTS = 612;
    public static final int RESOURCE_EXISTS = 614;
    public static final int SPACE_NOT_ENOUGH = 630;
    /**
     * 419 is a 4xx value, although it is listed after the 6xx group.
     */
    public static final int AUTHENTICATION_TIMEOUT = 419;
    

}
