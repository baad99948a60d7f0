/*
 * Bridges schedule data between the XMPP server, the local schedule store and remote listeners.
 * The constructor attaches a packet listener, so incoming schedule messages are applied to
 * ScheduleHelper (and, on modification, to ScheduleAlarm) and then broadcast through
 * fireScheduleChangedListeners to every registered IScheduleListener. createSchedule,
 * modifySchedule and delSchedule only send IQ requests and change nothing locally; the local store
 * is changed only by incoming schedule messages and by queryAllSchedule. queryAllSchedule pulls
 * the schedules since the last login synchronously and stores them before a single broadcast. The
 * connection must be usable when the constructor runs, because the listener is attached right
 * away.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.renlelia.qixin.pktextension.ScheduleCreate;
import com.renlelia.qixin.pktextension.ScheduleDelete;
import com.renlelia.qixin.pktextension.ScheduleEvent;
import com.renlelia.qixin.pktextension.ScheduleModify;
import com.renlelia.qixin.pktextension.ScheduleQuery;
import com.renlelia.qixin.providers.ScheduleHelper;
import com.renlelia.qixin.schedule.ui.ScheduleAlarm;
import com.renlelia.qixin.service.aidl.IScheduleListener;
import com.renlelia.qixin.service.aidl.IScheduleManager;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

public class ScheduleManager extends IScheduleManager.Stub {
    private static final String TAG = ScheduleManager.class.getSimpleName();

    /**
     * The Context passed in; it is used to build ScheduleHelper and ScheduleAlarm and to read the
     * last login time from PrefUtils.
     */
    private Context mService;
    private XMPPConnection mConnection;
    private ScheduleHelper mScheduleHelper;
    /**
     * RemoteCallbackList keeps listeners from other processes and drops those whose process dies,
     * so callbacks need no manual cleanup here.
     */
    private final RemoteCallbackList<IScheduleListener> mScheduleListeners = new RemoteCallbackList<IScheduleListener>();

    /**
     * mConnection and mScheduleHelper are assigned before initPacketListener, because the listener
     * uses both and may fire as soon as it is added.
     */
    public ScheduleManager(Context mService, XMPPConnection connection) {
        super();
        this.mService = mService;
        this.mConnection = connection;
        mScheduleHelper = new ScheduleHelper(mService);
        initPacketListener();
    }


    /**
     * Smack calls processPacket only for packets the filter accepts, so the cast to ScheduleEvent
     * below relies on the filter already having found the schedule extension and on that extension
     * having been parsed as ScheduleEvent.
     */
    private void initPacketListener(){
        PacketFilter packetFilter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                // Only Message packets that carry the schedule extension namespace pass, so IQ
                // replies to the requests sent below never reach this listener.
                if ((packet instanceof Message) && (packet.getExtension("http://ejiahe.com/eim/schedule") != null)) {
                    return true;
                }
                return false;
            }
        };

        mConnection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                PacketExtension extension = packet.getExtension("http://ejiahe.com/eim/schedule");
                ScheduleEvent event = (ScheduleEvent) extension;
                JeLog.d(TAG, "ScheduleEvent, schedule id: " + event.getId());
                JeLog.d(TAG, "ScheduleEvent, schedule action type: " + event.getActionType());
                JeLog.d(TAG, "ScheduleEvent, schedule operato                                                                                                                                                                                                                                                                                                         r: " + event.getOperator());
                JeLog.d(TAG, "ScheduleEvent, schedule content: " + event.getContent());
                JeLog.d(TAG, "ScheduleEvent, schedule receivers: " + event.getReceivers());
                JeLog.d(TAG, "ScheduleEvent, schedule time: " + event.getTime());

                // The event time is treated as epoch milliseconds, and the formatted string is
                // only logged.
                DateFormat df = new SimpleDateFormat("yyyy-M-d HH:mm:ss");
                String tmp = df.format(new Date(event.getTime()));
                JeLog.d(TAG, "ScheduleEvent, schedule time: " + tmp);

                JeLog.d(TAG, "ScheduleEvent, schedule remindPreTime: " + event.getRemindPreTime());

                JeLog.d(TAG, "ScheduleEvent, schedule isRemind: " + event.isRemind());

                // 100: add, 102: delete, 101: modify
                if(event.getActionType() == 100) {
                    // Add builds a full Schedule from every event field. The remind code maps to
                    // flags as follows: 0 means no alarm, 1 ring only, 2 vibrate only, 3 ring and
                    // vibrate. Any other code leaves the alarm flags untouched by this code.
                    Schedule sch = new Schedule(event.getId());
                    sch.setOperator(event.getOperator());
                    sch.setContent(event.getContent());
                    sch.setReceivers(event.getReceivers());
                    sch.setTime(event.getTime());
                    sch.setAlarmTime(event.getRemindPreTime());

                    if(event.isRemind() == 0) {
                        sch.setAlarmYes(false);
                    } else if(event.isRemind() == 1) {
                        sch.setAlarmYes(true);
                        sch.setAlarmRing(true);
                        sch.setAlarmVibrate(false);
                    } else if(event.isRemind() == 2) {
                        sch.setAlarmYes(true);
                        sch.setAlarmRing(false);
                        sch.setAlarmVibrate(true);
                    } else if(event.isRemind() == 3) {
                        sch.setAlarmYes(true);
                        sch.setAlarmRing(true);
                        sch.setAlarmVibrate(true);
                    }

                    // On this path the schedule is only stored, and ScheduleAlarm is not called.
                    mScheduleHelper.addSchedule(sch);

                } else if(event.getActionType() == 102) {
                    // Delete passes only the id, and no other event field is read on this path.
                    mScheduleHelper.deleteSchedule(event.getId());
                } else if(event.getActionType() == 101) {
                    // Modify copies only the content, time and alarm settings, so operator and
                    // receivers are not copied onto this Schedule.
                    Schedule sch = new Schedule(event.getId());
                    sch.setContent(event.getContent());
                    sch.setTime(event.getTime());
                    sch.setAlarmTime(event.getRemindPreTime());
                    if(event.isRemind() == 0) {
                        sch.setAlarmYes(false);
                    } else if(event.isRemind() == 1) {
                        sch.setAlarmYes(true);
                        sch.setAlarmRing(true);
                        sch.setAlarmVibrate(false);
                    } else if(event.isRemind() == 2) {
                        sch.setAlarmYes(true);
                        sch.setAlarmRing(false);
                        sch.setAlarmVibrate(true);
                    } else if(event.isRemind() == 3) {
                        sch.setAlarmYes(true);
                        sch.setAlarmRing(true);
                        sch.setAlarmVibrate(true);
                    }
                    mScheduleHelper.updateSchedule(sch);
                    // The store is updated first and alarms are then rebuilt from sch. The alarm
                    // is always closed first, so a changed time or lead time cannot leave the old
                    // alarm running. Remind code 0 only closes it.
                    ScheduleAlarm scheduleAlarm = new ScheduleAlarm(mService);
                    if(event.isRemind() == 0) {
                        // 取消所有闹钟
                        scheduleAlarm.closeAlarm(sch.getId());
                    } else {
                        // 取消所有闹钟，重新添加
                        scheduleAlarm.closeAlarm(sch.getId());
                        scheduleAlarm.openAlarm(sch.getId(), sch.getTime(), sch.getAlarmTime());
                    }
                } else {
                    // Unknown action types return here, so no listener is notified for them.
                    return;
                }

                // Listeners get the raw event id and action code (100, 101 or 102) only after the
                // local store has been changed.
                fireScheduleChangedListeners(event.getId(), event.getActionType());
            }
        }, packetFilter);
    }

    @Override
    public void addScheduleListener(IScheduleListener listener) {
        if (listener != null)
            mScheduleListeners.register(listener);
    }

    @Override
    public void removeListener(IScheduleListener listener) {
        if (listener != null)
            mScheduleListeners.unregister(listener);
    }

    @Override
    public void createSchedule(String time, String remindPreTime, String content, String receivers) throws RemoteException {
        ScheduleCreate packet = new ScheduleCreate();
        packet.setTime(time);
        packet.setContent(content);
        packet.setReceivers(receivers);
        packet.setType(IQ.Type.SET);
        packet.setTo("jeprivacy." + mConnection.getServiceName());
        Log.d(TAG, packet.toXML());
        mConnection.sendPacket(packet);
    }

    @Override
    public void modifySchedule(String id, String remindPreTime, int remindType, String content) throws RemoteException {
        ScheduleModify packet = new ScheduleModify();
        packet.setId(id);
        packet.setAlarmTime(remindPreTime);
        packet.setRemindType(remindType);
        packet.setContent(content);
        packet.setType(IQ.Type.SET);
        packet.setTo("jeprivacy." + mConnection.getServiceName());
        Log.d(TAG, packet.toXML());
        mConnection.sendPacket(packet);
    }

    @Override
    public void delSchedule(String id) throws RemoteException {
        // Only the id is sent. The local row and any alarm stay until a matching delete message
        // arrives through the packet listener.
        ScheduleDelete packet = new ScheduleDelete();
        packet.setId(id);
        packet.setType(IQ.Type.SET);
        packet.setTo("jeprivacy." + mConnection.getServiceName());
        Log.d(TAG, packet.toXML());
        mConnection.sendPacket(packet);
    }

    /**
     * Blocks in Utils.syncSendIQ. It asks for schedules from the stored last login time up to now.
     * For example, a last login at 1,000,000 ms and a current time of 1,060,000 ms request a
     * 60,000 ms window.
     */
    void queryAllSchedule(){
        ScheduleQuery packet = new ScheduleQuery();
        long lastUpdateTime = PrefUtils.getLastLoginTime(mService);
        packet.setBeginTime(lastUpdateTime);
        packet.setEndTime((new Date()).getTime());
        packet.setTo("jeprivacy." + mConnection.getServiceName());

        IQ result = Utils.syncSendIQ(mConnection, packet, IQ.Type.GET);
        // A null result ends the call without storing anything or notifying listeners.
        if (result == null) {
            return;
        }
        Log.d(TAG, "response type: " + result.getType());
        // The cast assumes the reply was parsed into a ScheduleQuery. Each returned schedule goes
        // through addSchedule, the same path as a pushed add, and no alarms are set here.
        ScheduleQuery scheduleQuery = (ScheduleQuery) result;
        for (Schedule sch : scheduleQuery.getSchedules()) {
            mScheduleHelper.addSchedule(sch);
        }

        // One broadcast covers the whole batch, using a null id and action code 110 instead of one
        // call per schedule.
        fireScheduleChangedListeners(null, 110);
    }

    /**
     * Marked synchronized because RemoteCallbackList allows only one broadcast at a time.
     * beginBroadcast takes a snapshot of the listeners, and finishBroadcast must follow it before
     * the next beginBroadcast.
     */
    public synchronized void fireScheduleChangedListeners(String schedule_id, int actionType) {
        final int N = mScheduleListeners.beginBroadcast();
        for (int i = 0; i < N; i++) {
            IScheduleListener l = mScheduleListeners.getBroadcastItem(i);
            if (l != null) {
                try {
                    // Each callback runs in turn on this thread, so a slow listener delays the
                    // ones after it.
                    l.onScheduleChanged(schedule_id, actionType);

                } catch (RemoteException e) {
                    // The RemoteCallbackList will take care of removing
                    // the dead listeners.
                    e.printStackTrace();
                }
            }
        }
        mScheduleListeners.finishBroadcast();
    }
}
