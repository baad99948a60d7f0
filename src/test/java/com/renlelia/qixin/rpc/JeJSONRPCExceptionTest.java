/*
 * Builds JeJSONRPCException from server error text and checks the code it reads out, including
 * text that is not JSON or has no numeric code, where -1 is expected.
 */
package com.renlelia.qixin.rpc;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The error code the account screens branch on (wrong code, unknown user, weak password...). */
@RunWith(RobolectricTestRunner.class)
public class JeJSONRPCExceptionTest {

    @Test
    public void errorCodeIsReadFromTheServersErrorObjectWhereverItStands() throws Exception {
        String error = new JSONObject().put("code", JSONRPCErrorCode.RESOURCE_NOT_EXISTS).put("message", "no user").toString();
        assertEquals(612, new JeJSONRPCException(error).getErrorCode());
        // The code comes after a message that holds a comma and the word key, so reading it must
        // not depend on field order or on splitting at commas.
        String codeLast = "{\"message\":\"bad, key\",\"code\":-32602}";
        assertEquals(JSONRPCErrorCode.MISS_NECESSARY_ARGUMENT, new JeJSONRPCException(codeLast).getErrorCode());
        assertEquals(-1, new JeJSONRPCException("Empty host name.").getErrorCode());
        assertEquals(-1, new JeJSONRPCException("{\"code\":\"x\"}").getErrorCode());
        assertEquals(-1, new JeJSONRPCException((String) null).getErrorCode());
    }
}
