package com.renlelia.qixin.service;

parcelable PickList;
