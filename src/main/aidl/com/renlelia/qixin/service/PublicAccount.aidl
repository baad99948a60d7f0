package com.renlelia.qixin.service;

parcelable PublicAccount;
