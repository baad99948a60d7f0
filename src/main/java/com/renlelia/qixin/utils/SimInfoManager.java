/*
 * Works out whether the device has two usable SIM cards by probing vendor-specific telephony APIs
 * through reflection and extra named system services, and keeps the outcome in public static
 * fields. initDoubleSimTelephone is the entry point. It reads getSimStateGemini for slots 0 to 3,
 * then hasIccCard(int), and runs the other probes in a fixed order only when that second lookup
 * throws, stopping at the first probe that answers something other than -1. Each probe catches its
 * own exceptions and answers -1 when it cannot tell. htcDoubleTelephone5 and htcDoubleTelephone2
 * read per-slot subscriber, serial, state and device values through reflection and return nothing.
 */
package com.renlelia.qixin.utils;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.IPhoneSubInfo;
import com.renlelia.qixin.service.JeLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 通过反射等方式检测不同机型是否为双卡手机
 */
public class SimInfoManager {

  /**
   * Tag for the JeLog result line and for the android.util.Log calls in the HTC reading methods.
   */
  private static String TAG = SimInfoManager.class.getSimpleName();
  /**
   * 双卡类型缓存，-1 表示不是双卡或未能检测到
   */
  static public int doubleSimType = -1;
  /**
   * 双卡状态，-1 表示未知，4 表示仅检测到卡1可用
   */
  static public int doubleSimStatu = -1;

  /**
   * 依次尝试多种机型的检测方式判断是否为双卡手机
   * 
   * @param context
   * @return -1:不是双卡或未检测到，其他值为检测到双卡的方式
   */
  static public int initDoubleSimTelephone(Context context) {
    // The same TelephonyManager instance receives both reflective probes below, and method is
    // reused for each lookup.
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    Method method = null;
    try {
      /* 获取SIM卡的状态 */
      method = TelephonyManager.class.getMethod("getSimStateGemini", new Class[] { int.class });
      // Each result is a boxed value compared through toString, so a state of 5, the value the
      // branches below treat as usable, matches "5" whatever its boxed type.
      Object result_0 = method.invoke(tm, new Object[] { 0 });
      Object result_1 = method.invoke(tm, new Object[] { 1 });
      Object result_2 = method.invoke(tm, new Object[] { 2 });
      // The slot 3 result is not kept, but if this call throws, the catch below resets both fields
      // just as a missing method would.
      method.invoke(tm, new Object[] { 3 });
      // 卡1和卡2都可用
      if (result_0 != null && result_0.toString().equals("5") &&
          result_1 != null && result_1.toString().equals("5")) {
        // When slots 0 and 1 are both at "5", the result is type 0 and the method returns at once,
        // so neither the hasIccCard probe nor the fallback chain runs.
        doubleSimType = 0;
        return doubleSimType;
      }
      // 卡1和卡3都可用
      else if (result_0 != null && result_0.toString().equals("5") &&
          result_2 != null && result_2.toString().equals("5")) {
        // Slots 0 and 2 both usable give type 4. This is checked only after the slot 0 and 1 pair
        // failed, so a device with three usable slots reports 0.
        doubleSimType = 4;
        return doubleSimType;
      }
      // 只有卡1可用
      else if (result_0 != null && result_0.toString().equals("5")) {
        // Only the status is recorded here. There is no return, so control continues to the
        // hasIccCard probe, which overwrites doubleSimType.
        doubleSimStatu = 4;
      }
    } catch (Exception e) {
      // Reached when getSimStateGemini does not exist or any of the four calls fails; both fields
      // go back to -1 before the second probe.
      doubleSimStatu = -1;
      doubleSimType = -1;
      e.printStackTrace();
    }

    try {

      method = TelephonyManager.class
          .getMethod("hasIccCard", new Class[] { int.class });

      // hasIccCard(int) is asked about slots 0 and 1, and the boxed results are compared as text
      // ignoring case, so only two "true" answers count.
      Object hasIccCard0 = method.invoke(tm, new Object[] { 0 });
      Object hasIccCard1 = method.invoke(tm, new Object[] { 1 });
      if (hasIccCard0 != null && hasIccCard1 != null
          && hasIccCard0.toString().equalsIgnoreCase("true")
          && hasIccCard1.toString().equalsIgnoreCase("true")) {
        doubleSimType = 1;
      } else {
        doubleSimType = -1;
      }
      // This return is taken whenever hasIccCard(int) exists and both calls succeed, so on such
      // devices the answer is 1 or -1 and none of the fallback probes is tried.
      return doubleSimType;
    } catch (Exception e) {
      e.printStackTrace();
      doubleSimType = -1;
      // Fallback order is the phone1/phone2 services (2), the iphonesubinfo binders (2), the
      // phone/phone2 services (3), getSubscriberId(int) (5), the phone/phone0 services (6), then
      // the HTC check. Each runs only while the result is still -1, so the first probe that
      // recognises the device decides; a device offering only "phone" and "phone0" ends with 6.
      doubleSimType = sumDoubleTelephone(context);
      if (doubleSimType == -1) {
        doubleSimType = sumDoubleTelephone2(context);
      }
      if (doubleSimType == -1) {
        doubleSimType = motoDoubleTelephone(context);
      }
      if (doubleSimType == -1) {
        doubleSimType = lenovoA530DoubleTelephone(context);
      }
      if (doubleSimType == -1) {
        doubleSimType = nC600DoubleTelephone(context);
      }
      if (doubleSimType == -1) {
        doubleSimType = htcDoubleTelephone(context);
      }
      // Logs the final value from whichever probe produced it, including -1.
      JeLog.d(TAG, "isDouble: " + doubleSimType);
      return doubleSimType;
    }
  }

  /**
   * 通过 "phone" 和 "phone2" 两个服务检测双卡
   * 
   * @param context
   * @return 3:双卡 -1:未检测到
   */
  public static int motoDoubleTelephone(Context context) {
    // Any failure lands in the catch and yields -1; for example, getSystemService returns null for
    // an unknown "phone2" name and the call on it then throws.
    try {
      TelephonyManager mTel = (TelephonyManager) context
          .getSystemService(Context.TELEPHONY_SERVICE);
      TelephonyManager mTel2 = (TelephonyManager) context
          .getSystemService("phone2");
      boolean cid1 = mTel.hasIccCard();
      boolean cid2 = mTel2.hasIccCard();
      int state1 = mTel.getSimState();
      int state2 = mTel2.getSimState();
      // Both cards must be ready; hasIccCard alone does not count.
      if (state1 == TelephonyManager.SIM_STATE_READY
          && state2 == TelephonyManager.SIM_STATE_READY) {
        // 3 is returned only when both managers report SIM_STATE_READY.
        return 3;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }

  /**
   * 通过 "phone1" 和 "phone2" 两个服务检测双卡
   * 
   * @param context
   * @return 2:双卡 -1:未检测到
   */
  public static int sumDoubleTelephone(Context context) {
    // Same check as motoDoubleTelephone, but against the "phone1" and "phone2" service names and
    // with result 2. An unknown name gives a null manager, and the exception that follows is
    // caught and turned into -1.
    try {
      TelephonyManager mTel = (TelephonyManager) context
          .getSystemService("phone1");
      TelephonyManager mTel2 = (TelephonyManager) context
          .getSystemService("phone2");
      boolean cid1 = mTel.hasIccCard();
      boolean cid2 = mTel2.hasIccCard();
      int state1 = mTel.getSimState();
      int state2 = mTel2.getSimState();
      if (state1 == TelephonyManager.SIM_STATE_READY
          && state2 == TelephonyManager.SIM_STATE_READY) {
        return 2;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }

  /**
   * 通过 iphonesubinfo1 和 iphonesubinfo2 两个系统服务检测双卡
   * 
   * @param context
   * @return 2:双卡 -1:未检测到
   */
  public static int sumDoubleTelephone2(Context context) {
    // Both binders must exist and both IPhoneSubInfo proxies must return a non-null subscriber id.
    // The two ids are not compared, so any pair of non-null values gives 2.
    try {
      IBinder ibinder1 = getServiceIBinder("iphonesubinfo1");
      IBinder ibinder2 = getServiceIBinder("iphonesubinfo2");
      if (null == ibinder1 || null == ibinder2) {
        return -1;
      }
      IPhoneSubInfo iphone1 = IPhoneSubInfo.Stub.asInterface(ibinder1);
      IPhoneSubInfo iphone2 = IPhoneSubInfo.Stub.asInterface(ibinder2);
      if (null == iphone1 || null == iphone2) {
        return -1;
      }
      // The calling app's package name is passed as the argument getSubscriberId takes here. Any
      // exception from the remote call is caught below and gives -1.
      String subscribeId1 = iphone1.getSubscriberId(context.getPackageName());
      String subscribeId2 = iphone2.getSubscriberId(context.getPackageName());
      if (null == subscribeId1 || null == subscribeId2)
        return -1;
      return 2;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }

  /**
   * Looks up a system service binder by name through the hidden android.os.ServiceManager class
   * via reflection. It returns null when the class, the method or the service is unavailable, so
   * callers must null-check.
   */
  public static IBinder getServiceIBinder(String ifaceName) {
    IBinder ibinder = null;
    try {
      Class serviceClass = Class.forName("android.os.ServiceManager");
      Method getService = serviceClass.getMethod("getService", String.class);
      // getService is static, so invoke ignores the object passed as receiver; the Class is given
      // only to fill that argument.
      ibinder = (IBinder) getService.invoke(serviceClass, ifaceName);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ibinder;
  }

  /**
   * Calls a getSubscriberId(int) overload on the manager's runtime class for slots 0 and 1 and
   * returns 5 only when both ids are non-null, non-empty and different. For example, "A" and "B"
   * give 5, while "A" and "A", or "A" and "", give -1; a missing overload throws and yields -1.
   */
  public static int lenovoA530DoubleTelephone(Context context) {
    try {
      TelephonyManager mTel = (TelephonyManager) context
          .getSystemService(Context.TELEPHONY_SERVICE);
      Method method = mTel.getClass().getMethod("getSubscriberId",
          int.class);
      Object subscribeId1 = method.invoke(mTel, 0);
      Object subscribeId2 = method.invoke(mTel, 1);
      if (subscribeId1 != null && subscribeId2 != null &&
          !subscribeId1.toString().equals(subscribeId2
              .toString())
          && subscribeId1.toString().length() > 0 && subscribeId2.toString().length() > 0) {
        return 5;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }

  /**
   * 通过 "phone" 和 "phone0" 两个服务检测双卡
   * 
   * @param context
   * @return 6:双卡 -1:未检测到
   */
  public static int nC600DoubleTelephone(Context context) {
    // Unlike the other service probes, this one null-checks both managers first, so a missing
    // "phone0" returns -1 without an exception. Both must report SIM_STATE_READY for the result 6.
    try {
      TelephonyManager mTel = (TelephonyManager) context
          .getSystemService("phone");
      TelephonyManager mTel2 = (TelephonyManager) context
          .getSystemService("phone0");
      if (mTel == null || mTel2 == null) {
        return -1;
      }
      int state2 = mTel2.getSimState();
      int state1 = mTel.getSimState();
      if (state2 == TelephonyManager.SIM_STATE_READY
          && state1 == TelephonyManager.SIM_STATE_READY) {
        return 6;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }

  /**
   * Last result of htcDoubleTelephone, kept between calls. It is returned unchanged for non-HTC
   * models or when reflection fails, so it stays -1 until an HTC check gets through.
   */
  static public int htcSimType = -1;

  /**
   * 通过反射读取各卡槽的 SIM 卡信息
   * 
   * @param context
   */
  public static void htcDoubleTelephone5(Context context) {
    Log.d(TAG, "htcDoubleTelephone: ");
    TelephonyManager tm = (TelephonyManager) context
        .getSystemService(Context.TELEPHONY_SERVICE);

    Method[] methods = tm.getClass().getDeclaredMethods();
    Method m = null;
    Class[] cls = null;
    for (int j = 0; j < methods.length; j++) {
      m = methods[j];
      cls = m.getParameterTypes();
      if (cls != null) {
        for (Class c : cls) {
        }
      }
      m.getReturnType();
    }

    // All reads share one try block, so the first missing overload or failing call skips every
    // later read and only prints the stack trace.
    try {

      Object subscriberId = tm.getSubscriberId();
      String subscriberId1 = (String) tm.getClass().getMethod("getSubscriberId", int.class)
          .invoke(tm, 1);
      String subscriberId0 = (String) tm.getClass().getMethod("getSubscriberId", int.class)
          .invoke(tm, 0);
      String subscriberId2 = (String) tm.getClass().getMethod("getSubscriberId", int.class)
          .invoke(tm, 2);
      String subscriberId3 = (String) tm.getClass().getMethod("getSubscriberId", int.class)
          .invoke(tm, 3);

      Object simSerialNumber = tm.getSimSerialNumber();
      String simSerialNumber1 = (String) tm.getClass()
          .getMethod("getSimSerialNumber", int.class)
          .invoke(tm, 1);
      String simSerialNumber0 = (String) tm.getClass()
          .getMethod("getSimSerialNumber", int.class)
          .invoke(tm, 0);
      String simSerialNumber2 = (String) tm.getClass()
          .getMethod("getSimSerialNumber", int.class)
          .invoke(tm, 2);
      String simSerialNumber3 = (String) tm.getClass()
          .getMethod("getSimSerialNumber", int.class)
          .invoke(tm, 3);

      String simState1 = (String) tm.getClass().getMethod("getSimState", int.class)
          .invoke(tm, 1);
      String simState0 = (String) tm.getClass().getMethod("getSimState", int.class)
          .invoke(tm, 0);
      String simState2 = (String) tm.getClass().getMethod("getSimState", int.class)
          .invoke(tm, 2);
      String simState3 = (String) tm.getClass().getMethod("getSimState", int.class)
          .invoke(tm, 3);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 通过反射读取各卡槽的 ICC 状态、序列号、运营商名称和设备号
   */
  public static void htcDoubleTelephone2(Context context) {
    // Both try blocks sit behind the same null check but are independent, so a failure in the ICC
    // reads does not stop the device id reads.
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      try {
        Method md = tm.getClass().getMethod("getSubscriberInfo");

        Field[] fields = md.getClass().getDeclaredFields();
        for (Field f : fields) {
          Log.d(TAG, "fieldName : " + f.getName() + " cls : " + f.getType().getName());
          Object fieldValue = f.get(tm);
          if (fieldValue != null) {
            Log.d(TAG, "fieldNameValue : " + fieldValue.toString());
          }
        }

        Object subscriberId = tm.getSubscriberId();

        // getIccState, getIccSerialNumber and getIccOperatorName are looked up on the runtime
        // class for slots 0 to 3; any missing one ends this block.
        Integer iccState0 = (Integer) tm.getClass()
            .getMethod("getIccState", int.class)
            .invoke(tm, 0);
        Integer iccState1 = (Integer) tm.getClass()
            .getMethod("getIccState", int.class)
            .invoke(tm, 1);
        Integer iccState2 = (Integer) tm.getClass()
            .getMethod("getIccState", int.class)
            .invoke(tm, 2);
        Integer iccState3 = (Integer) tm.getClass()
            .getMethod("getIccState", int.class)
            .invoke(tm, 3);

        String iccSerialNumber0 = (String) tm.getClass()
            .getMethod("getIccSerialNumber",
                int.class).invoke(tm, 0);
        String iccSerialNumber1 = (String) tm.getClass()
            .getMethod("getIccSerialNumber",
                int.class).invoke(tm, 1);
        String iccSerialNumber2 = (String) tm.getClass()
            .getMethod("getIccSerialNumber",
                int.class).invoke(tm, 2);
        String iccSerialNumber3 = (String) tm.getClass()
            .getMethod("getIccSerialNumber",
                int.class).invoke(tm, 3);

        String iccOperatorName0 = (String) tm.getClass()
            .getMethod("getIccOperatorName",
                int.class).invoke(tm, 0);
        String iccOperatorName1 = (String) tm.getClass()
            .getMethod("getIccOperatorName",
                int.class).invoke(tm, 1);
        String iccOperatorName2 = (String) tm.getClass()
            .getMethod("getIccOperatorName",
                int.class).invoke(tm, 2);
        String iccOperatorName3 = (String) tm.getClass()
            .getMethod("getIccOperatorName",
                int.class).invoke(tm, 3);

      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    if (tm != null) {
      try {
        // 获取IMEI号
        Object deviceId = tm.getDeviceId();
        // After the standard getDeviceId(), the int overload getDeviceIdExt is read for slots 0 to
        // 3.
        String deviceId0 = (String) tm.getClass()
            .getMethod("getDeviceIdExt", int.class)
            .invoke(tm, 0);
        String deviceId1 = (String) tm.getClass()
            .getMethod("getDeviceIdExt", int.class)
            .invoke(tm, 1);
        String deviceId2 = (String) tm.getClass()
            .getMethod("getDeviceIdExt", int.class)
            .invoke(tm, 2);
        String deviceId3 = (String) tm.getClass()
            .getMethod("getDeviceIdExt", int.class)
            .invoke(tm, 3);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 仅对 HTC 机型通过 getIccState 检测卡槽1和卡槽3的状态
   * 
   * @param context
   * @return 0:两张卡都可用 -1:只有卡1可用 1:只有卡2可用 2:两张卡都不可用
   */
  public static int htcDoubleTelephone(Context context) {
    // Applies only when Build.MODEL starts with "HTC" ignoring case, and reads getIccState for
    // slots 1 and 3, treating 5 as usable. Both usable give 0, only slot 1 gives -1, only slot 3
    // gives 1 and neither gives 2. Because the "only slot 1" case is -1, initDoubleSimTelephone
    // treats it the same as no detection.
    try {
      if (Build.MODEL == null || !Build.MODEL.toUpperCase().startsWith("HTC")) {
        return htcSimType;
      }
      TelephonyManager tm = (TelephonyManager) context
          .getSystemService(Context.TELEPHONY_SERVICE);
      // The Integer result is unboxed. A null result or a missing method throws, and the catch
      // leaves htcSimType at its previous value.
      final int sim1Statu = (Integer) tm.getClass()
          .getMethod("getIccState", int.class)
          .invoke(tm, 1);
      final int sim2Statu = (Integer) tm.getClass()
          .getMethod("getIccState", int.class)
          .invoke(tm, 3);
      if (sim1Statu == 5) {
        if (sim2Statu == 5) {
          // 两个卡都可用
          htcSimType = 0;
        } else {
          // 只有sim1可用
          htcSimType = -1;
        }
      } else {
        if (sim2Statu == 5) {
          // 只有sim2可用
          htcSimType = 1;
        } else {
          // 两个卡都不可用
          htcSimType = 2;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return htcSimType;
  }
}
