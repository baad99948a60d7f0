package com.renlelia.qixin.service;

parcelable TextMessage;
