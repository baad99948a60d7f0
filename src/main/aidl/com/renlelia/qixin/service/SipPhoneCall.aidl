package com.renlelia.qixin.service;

parcelable SipPhoneCall;
