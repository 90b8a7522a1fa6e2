package com.decoder.model.types;

parcelable DecodedFrame;
