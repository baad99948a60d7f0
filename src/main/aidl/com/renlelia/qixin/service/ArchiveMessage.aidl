package com.renlelia.qixin.service;

parcelable ArchiveMessage;
