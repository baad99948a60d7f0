package com.renlelia.qixin.utils;

/**
 * Conference status for the member of conference
 *
 */
public class ConferenceStatusType
{
	 /**
	  * NORMAL is 0x30, which equals DIALING | LEAVE, so testing one bit cannot tell NORMAL apart
	  * from either.
	  */
	 public static final int STATUS_DIALING = 0x20;
	 public static final int STATUS_LEAVE = 0x10;
	 public static final int STATUS_MUTE = 0x40;
	 public static final int STATUS_NORMAL = 0x30;
}
