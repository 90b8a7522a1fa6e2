package com.decoder.model.types;

parcelable StreamInfo;
