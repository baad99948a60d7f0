/*
 * Declaration order fixes the ordinals: PJSIP_ROLE_UAC is 0, PJSIP_UAS_ROLE is 3.
 */
package com.renlelia.qixin.pjsip;

public enum PJSIP_ROLE {
    PJSIP_ROLE_UAC,
    PJSIP_ROLE_UAS,
    PJSIP_UAC_ROLE,
    PJSIP_UAS_ROLE
}
