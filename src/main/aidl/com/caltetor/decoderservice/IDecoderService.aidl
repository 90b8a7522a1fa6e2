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
    int setExposureMode(int exposureSetting);
    int setLightMode(int lightMode);
    int enableSymbology(int symbologyId);
    int disableSymbology(int symbologyId);
    int setSymbologyDefaults(int symbologyId);
    int getSymbologyMinRange(int symbologyId);
    int getSymbologyMaxRange(int symbologyId);
    void getImagerProperties(out RenderParams params);
    int setOCRTemplates(int templateId);
    int setOCRUserTemplate(int templateId, in byte[] data);
    int getSymbologyConfig(in InputData config, boolean single);
    int setSymbologyConfig(in InputData config);
    int setSymbologyConfigs(in ImageData configs);
    int getMaxMessageSize();
    int getEngineID();
    String getDecoderRevision();
    String getSecondaryDecoderRevision();
    String getControlLogicRevision();
    String getDecThreadsRevision();
    String getScanDriverRevision();
    int getPSOCMajorRev();
    int getPSOCMinorRev();
    int getCenteringWindowLimits(out StreamInfo limits);
    int setDecodeCenteringWindow(in FrameInfo frame);
    int enableDecodeCenteringWindow(boolean enabled);
    byte[] getPayload();
}
