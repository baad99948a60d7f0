package com.renlelia.qixin.service;

parcelable NonTextMessage;
