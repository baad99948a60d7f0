package com.renlelia.qixin.service;

parcelable Room;
