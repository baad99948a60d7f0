package com.renlelia.qixin.service.aidl;

import android.net.Uri;
import com.renlelia.qixin.service.aidl.IAvatarListener;

interface IUserManager {
    void addAvatarListener(IAvatarListener listener);
    void removeAvatarListener(IAvatarListener listener);
    String getStatusMessage();
    void changeStatus(int status, String statusMessage);
    void publishAvatar(in Uri avatarUri);
}
