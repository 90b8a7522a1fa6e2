package com.decoder.model;

parcelable ImageData;
