package com.renlelia.qixin.service;

parcelable Session;
