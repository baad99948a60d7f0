package com.renlelia.qixin.service;

parcelable SipCallLog;
