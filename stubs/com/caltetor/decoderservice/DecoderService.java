package com.caltetor.decoderservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.decoder.model.ImageData;
import com.decoder.model.types.DecodedFrame;
import com.decoder.model.types.FrameInfo;
import com.decoder.model.types.InputData;
import com.decoder.model.types.RenderParams;
import com.decoder.model.types.StreamInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN for the scanner vendor's decoder service, a device service that cannot be had here.
 * It keeps the state the SDK sets (symbologies on/off by internal id, focus window and its on/off,
 * light mode, exposure) and answers the SDK's queries from it. A scan request is answered with the
 * barcode in front of the device, which a run hands in with {@link #present(byte[])}, or with the
 * error code it hands in with {@link #fail(int)}.
 */
public class DecoderService extends Service {
	public static final int ENGINE_ID = 5;
	public static final String REVISION = "standin-1.0";
	public static final int MAX_MESSAGE_SIZE = 4096;

	public final Set<Integer> enabledSymbologies = new HashSet<Integer>();
	public final StreamInfo limits = new StreamInfo();
	public FrameInfo window;
	public boolean windowEnabled;
	public int lightMode;
	public int exposure;
	public int lastScanMode = -1;
	private byte[] payload;
	private int error;

	public DecoderService() {
		limits.maxX = 640;
		limits.maxY = 480;
		limits.minWidth = 16;
		limits.maxWidth = 640;
		limits.minHeight = 16;
		limits.maxHeight = 480;
	}

	/** The barcode in front of the device: the next scan decodes it. */
	public void present(byte[] data) {
		payload = data;
		error = 0;
	}

	/** The next scan fails with this error code. */
	public void fail(int errorCode) {
		error = errorCode;
	}

	private final IDecoderService.Stub binder = new IDecoderService.Stub() {
		@Override
		public void registerCallback(DecoderCallback callback) {
			lastScanMode = -1;
		}

		@Override
		public void registerCallbackWithId(DecoderCallback callback, int mode) throws RemoteException {
			lastScanMode = mode;
			DecodedFrame frame = new DecodedFrame();
			if (error == 0 && payload != null) {
				frame.len = payload.length;
				frame.codeid = 'b';
				frame.aimid = ']';
			}
			callback.onDecodeComplete(error, frame);
		}

		@Override
		public int setExposureMode(int value) {
			exposure = value;
			return 0;
		}

		@Override
		public int setLightMode(int value) {
			lightMode = value;
			return 0;
		}

		@Override
		public int enableSymbology(int symbologyId) {
			enabledSymbologies.add(symbologyId);
			return symbologyId >= 0 ? 0 : -1;
		}

		@Override
		public int disableSymbology(int symbologyId) {
			enabledSymbologies.remove(symbologyId);
			return symbologyId >= 0 ? 0 : -1;
		}

		@Override
		public int setSymbologyDefaults(int symbologyId) {
			return 0;
		}

		@Override
		public int getSymbologyMinRange(int symbologyId) {
			return 0;
		}

		@Override
		public int getSymbologyMaxRange(int symbologyId) {
			return 0;
		}

		@Override
		public void getImagerProperties(RenderParams params) {
		}

		@Override
		public int setOCRTemplates(int templateId) {
			return 0;
		}

		@Override
		public int setOCRUserTemplate(int templateId, byte[] data) {
			return 0;
		}

		@Override
		public int getSymbologyConfig(InputData config, boolean single) {
			return 0;
		}

		@Override
		public int setSymbologyConfig(InputData config) {
			return 0;
		}

		@Override
		public int setSymbologyConfigs(ImageData configs) {
			return configs.entries.size();
		}

		@Override
		public int getMaxMessageSize() {
			return MAX_MESSAGE_SIZE;
		}

		@Override
		public int getEngineID() {
			return ENGINE_ID;
		}

		@Override
		public String getDecoderRevision() {
			return REVISION;
		}

		@Override
		public String getSecondaryDecoderRevision() {
			return REVISION;
		}

		@Override
		public String getControlLogicRevision() {
			return REVISION;
		}

		@Override
		public String getDecThreadsRevision() {
			return REVISION;
		}

		@Override
		public String getScanDriverRevision() {
			return REVISION;
		}

		@Override
		public int getPSOCMajorRev() {
			return 1;
		}

		@Override
		public int getPSOCMinorRev() {
			return 0;
		}

		@Override
		public int getCenteringWindowLimits(StreamInfo out) {
			out.minX = limits.minX;
			out.maxX = limits.maxX;
			out.minY = limits.minY;
			out.maxY = limits.maxY;
			out.minWidth = limits.minWidth;
			out.maxWidth = limits.maxWidth;
			out.minHeight = limits.minHeight;
			out.maxHeight = limits.maxHeight;
			return 0;
		}

		@Override
		public int setDecodeCenteringWindow(FrameInfo frame) {
			window = frame;
			return 0;
		}

		@Override
		public int enableDecodeCenteringWindow(boolean enabled) {
			windowEnabled = enabled;
			return 0;
		}

		@Override
		public byte[] getPayload() {
			return payload;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
