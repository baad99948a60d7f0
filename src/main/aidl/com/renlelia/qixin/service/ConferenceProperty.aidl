package com.renlelia.qixin.service;

parcelable ConferenceProperty;
