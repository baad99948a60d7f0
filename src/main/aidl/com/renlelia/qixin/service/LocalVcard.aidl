package com.renlelia.qixin.service;

parcelable LocalVcard;
