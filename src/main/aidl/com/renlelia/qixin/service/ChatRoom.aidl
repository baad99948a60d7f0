package com.renlelia.qixin.service;

parcelable ChatRoom;
