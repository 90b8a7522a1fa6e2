package com.decoder.model.types;

parcelable InputData;
