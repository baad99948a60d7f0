package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.Avatar;

interface IHeadImgListener {
    void onReciveResult(in Avatar avatar);
}
