package com.renlelia.qixin.service;

parcelable TopContact;
