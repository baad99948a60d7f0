package com.renlelia.qixin.service;

parcelable NewsMessage;
