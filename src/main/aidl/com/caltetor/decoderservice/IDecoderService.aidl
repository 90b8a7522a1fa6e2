package com.caltetor.decoderservice;

import com.caltetor.decoderservice.DecoderCallback;
import com.decoder.model.ImageData;
import com.decoder.model.types.FrameInfo;
import com.decoder.model.types.InputData;
import com.decoder.model.types.RenderParams;
import com.decoder.model.types.StreamInfo;

interface IDecoderService {
    void registerCallback(DecoderCallback callback);
    void registerCallbackWithId(DecoderCallback callback, int mode);
    int getLength(int exposure);
    int getFrameCount(int lightMode);
    int getPlaneSize(int symbologyId);
    int getStride(int symbologyId);
    int getFormat(int symbologyId);
    int getBitDepth(int symbologyId);
    int getChannels(int symbologyId);
    void getRenderParams(out RenderParams params);
    int getQuality(int templateId);
    int feedData(int templateId, in byte[] data);
    int decodeFrame(in InputData config, boolean single);
    int decodeInput(in InputData config);
    int submitImage(in ImageData configs);
    int getVersion();
    int getWidth();
    String getVendor();
    String getSerial();
    String getPath();
    String getLabel();
    String getTag();
    int getMode();
    int getState();
    int fetchStreamInfo(out StreamInfo limits);
    int setDecodeWindow(in FrameInfo frame);
    int setEnabled(boolean enabled);
    byte[] getPayload();
}
