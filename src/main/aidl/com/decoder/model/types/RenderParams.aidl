package com.decoder.model.types;

parcelable RenderParams;
