package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.Avatar;

interface IAvatarListener {
    void onAvatarChange(String avatarPath, String uid);
    void onAvatarChange2(in Avatar avatar);
}
