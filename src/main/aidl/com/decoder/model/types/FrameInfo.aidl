package com.decoder.model.types;

parcelable FrameInfo;
