package com.renlelia.qixin.service;

parcelable LocalContact;
