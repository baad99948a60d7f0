package com.renlelia.qixin.service;

parcelable LocalGroup;
