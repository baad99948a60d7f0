package com.renlelia.qixin.utils;

import android.text.TextUtils;

/**
 * Maps client platform names to the bit flags 1, 2 and 4 so several can be combined in one int.
 * getTypeFromStr needs an exact lowercase match and returns error (0) otherwise, and
 * isAndroidAvailable tests the Android bit.
 */
public class ClientType
{
   public static final int error = 0x00;
   public static final int Android = 0x01;
   public static final int IOS = 0x02; 
   public static final int Windows = 0x04;
   public static int getTypeFromStr(String stype)
   {
       int type = error;
       if(!TextUtils.isEmpty(stype))
       {
           if (stype.equals("android"))
               type = Android;
           else if (stype.equals("ios"))
               type = IOS;
           else if (stype.equals("windows"))
               type = Windows;
       }
       return type;
   }
   
   public boolean isAndroidAvailable (int type) 
   {
       return (type & Android) != 0;  
   }
}
