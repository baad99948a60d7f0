package com.renlelia.qixin.service;

parcelable NonTextImage;
