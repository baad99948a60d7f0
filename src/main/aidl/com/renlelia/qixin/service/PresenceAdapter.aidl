package com.renlelia.qixin.service;

parcelable PresenceAdapter;
