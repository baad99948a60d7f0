package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.aidl.IScheduleListener;

interface IScheduleManager {
    void addScheduleListener(IScheduleListener listener);
    void removeListener(IScheduleListener listener);
    void createSchedule(String time, String remindPreTime, String content, String receivers);
    void modifySchedule(String id, String remindPreTime, int remindType, String content);
    void delSchedule(String id);
}
