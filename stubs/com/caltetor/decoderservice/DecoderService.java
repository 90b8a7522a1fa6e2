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
		public int getLength(int value) {
			exposure = value;
			return 0;
		}

		@Override
		public int getFrameCount(int value) {
			lightMode = value;
			return 0;
		}

		@Override
		public int getPlaneSize(int symbologyId) {
			enabledSymbologies.add(symbologyId);
			return symbologyId >= 0 ? 0 : -1;
		}

		@Override
		public int getStride(int symbologyId) {
			enabledSymbologies.remove(symbologyId);
			return symbologyId >= 0 ? 0 : -1;
		}

		@Override
		public int getFormat(int symbologyId) {
			return 0;
		}

		@Override
		public int getBitDepth(int symbologyId) {
			return 0;
		}

		@Override
		public int getChannels(int symbologyId) {
			return 0;
		}

		@Override
		public void getRenderParams(RenderParams params) {
		}

		@Override
		public int getQuality(int templateId) {
			return 0;
		}

		@Override
		public int feedData(int templateId, byte[] data) {
			return 0;
		}

		@Override
		public int decodeFrame(InputData config, boolean single) {
			return 0;
		}

		@Override
		public int decodeInput(InputData config) {
			return 0;
		}

		@Override
		public int submitImage(ImageData configs) {
			return configs.entries.size();
		}

		@Override
		public int getVersion() {
			return MAX_MESSAGE_SIZE;
		}

		@Override
		public int getWidth() {
			return ENGINE_ID;
		}

		@Override
		public String getVendor() {
			return REVISION;
		}

		@Override
		public String getSerial() {
			return REVISION;
		}

		@Override
		public String getPath() {
			return REVISION;
		}

		@Override
		public String getLabel() {
			return REVISION;
		}

		@Override
		public String getTag() {
			return REVISION;
		}

		@Override
		public int getMode() {
			return 1;
		}

		@Override
		public int getState() {
			return 0;
		}

		@Override
		public int fetchStreamInfo(StreamInfo out) {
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
		public int setDecodeWindow(FrameInfo frame) {
			window = frame;
			return 0;
		}

		@Override
		public int setEnabled(boolean enabled) {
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
