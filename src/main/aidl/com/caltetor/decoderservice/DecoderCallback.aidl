package com.caltetor.decoderservice;

import com.decoder.model.types.DecodedFrame;

interface DecoderCallback {
    void onDecodeComplete(int errorCode, in DecodedFrame frame);
}
