package com.renlelia.qixin.service;

parcelable PublicSubscriber;
