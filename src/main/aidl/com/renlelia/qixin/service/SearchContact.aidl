package com.renlelia.qixin.service;

parcelable SearchContact;
