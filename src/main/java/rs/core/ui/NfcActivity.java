/*
 * Receives NFC tags while in the foreground and either hands them to the core service or writes a
 * prepared set of blocks onto them. The write map is XML, taken from the WMap extra or from the
 * service's nfcWriteMap, and parsed into sectors of blocks of bytes, a key and an optional tag ID.
 * onIntent runs when the service connects and on every new intent. It writes MIFARE Classic blocks
 * after key A authentication, or NfcV blocks through raw ISO 15693 commands, reports the outcome
 * through nfcWriteDone and finishes.
 */
package rs.core.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.ByteArrayInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import rs.core.CoreInterface;
import rs.core.R;
import rs.core.Utils;
import rs.core.api.RSCoreLog;

public class NfcActivity extends Activity {
	public static final String	WRITE_MAP	= "WMap";
	private NfcAdapter			mAdapter;
	private PendingIntent		mPendingIntent;
	private CoreConnector		CORE_CONNECTION = new CoreConnector();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAdapter = NfcAdapter.getDefaultAdapter(this);
		// Aims the dispatch at this activity with SINGLE_TOP, so tags reach the running instance
		// through onNewIntent instead of starting a new one.
		mPendingIntent = PendingIntent.getActivity(NfcActivity.this, 0, new Intent(NfcActivity.this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		bindService(Utils.CORE_SERVICE_INTENT, CORE_CONNECTION, BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		tech.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
		// Enabled in onResume and disabled in onPause, so dispatch is active only while the
		// activity is resumed; null tech lists leave the two action filters to match.
		mAdapter.enableForegroundDispatch(this, mPendingIntent, new IntentFilter[] { tech }, null);
	}

	@Override
	protected void onPause() {
		mAdapter.disableForegroundDispatch(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unbindService(CORE_CONNECTION);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onIntent reads getIntent(), so the new intent becomes the current one.
		setIntent(intent);
		CORE_CONNECTION.onIntent();
	}


	/**
	 * Holds the service handle and the write map, shared by the connection callbacks and onIntent.
	 */
	private class CoreConnector implements ServiceConnection {
		private CoreInterface	_core;
		private WriteMap		_map;

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			_core = CoreInterface.Stub.asInterface(service);
			onIntent();
		}

		/**
		 * Returns null on success or the exception to report; the first supported entry in the
		 * tag's tech list decides the path, and a tag with none gets card_not_supported.
		 */
		private Exception writeMifare(Tag tag, WriteMap map) {
			for (String t : tag.getTechList()) {
				if (MifareClassic.class.getName().equals(t)) {
					MifareClassic mfc = MifareClassic.get(tag);
					try {
						mfc.connect();
						for (int i = 0; i < map.DATA.size(); i++) {
							int sId = map.DATA.keyAt(i);
							// Only sectors 0–15 with blocks 0–3 are written, as absolute block
							// sId*4+bId: sector 2, block 1 gives block 9.
							if (sId >= 16) continue;
							SparseArray<byte[]> data = map.DATA.valueAt(i);
							RSCoreLog.i("Writing sector " + sId + " blocks " + data.size());
							// A sector whose authentication fails is skipped without producing an
							// error.
							if (mfc.authenticateSectorWithKeyA(sId, _map.KEY)) {
								RSCoreLog.i("Authed sector " + sId);
								for (int j = 0; j < data.size(); j++) {
									int bId = data.keyAt(j);
									RSCoreLog.i("Writing block " + bId);
									if (bId < 4) {
										byte[] bdata = data.valueAt(j);
										int index = sId * 4 + bId;
										// Short data is laid over the block's current 16 bytes: 3
										// bytes replace bytes 0–2 and keep 3–15; a null read
										// starts from zeros.
										if (bdata.length < 16) {
											RSCoreLog.i("Verifing  block " + index);
											byte[] fblock = mfc.readBlock(index);
											if (fblock == null) fblock = new byte[16];
											for (int ii = 0; ii < bdata.length; ii++) {
												fblock[ii] = bdata[ii];
											}
											bdata = fblock;
										}
										mfc.writeBlock(index, bdata);
									}
								}
							}
						}
					} catch (Exception e) {
						RSCoreLog.e("Tag write error", e);
						return e;
					} finally {
						try {
							mfc.close();
						} catch (Exception e) {
							//
						}
					}
					return null;
				}
				if (NfcV.class.getName().equals(t)) {
					NfcV nfcvTag = NfcV.get(tag);
					try {
						// ISO 15693 addressed "write single block": flags, command, 8-byte UID, block number, 4 data bytes
						byte[] cmd = new byte[] { (byte) 0x20, (byte) 0x21, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
						// The tag ID fills the 8 UID bytes at offsets 2–9, so the ID must be at
						// least 8 bytes long.
						System.arraycopy(tag.getId(), 0, cmd, 2, 8);
						nfcvTag.connect();
						for (int i = 0; i < map.DATA.size(); i++) {
							int bId = map.DATA.keyAt(i);
							// Each DATA key is used as the NfcV block number, with the data taken
							// from that entry's block 0, so a sector element with id N and block
							// id 0 writes block N.
							byte[] bData = map.DATA.get(bId).get(0);
							if (bData == null) return new Exception("Размер сектора 1 блок");
							cmd[10] = (byte) (bId & 0xff);
							for (int j = 0; j < 4; j++) {
								// Pads to 4 bytes and drops the rest: {1,2} is sent as 1,2,0,0.
								if (bData.length <= j) cmd[11 + j] = 0;
								else cmd[11 + j] = bData[j];
							}
							byte[] r = nfcvTag.transceive(cmd);
							// A nonzero first response byte is the error flag, and the write stops
							// there with that code.
							if (r[0] != 0) return new Exception("Ошибка записи. Код "+r[0]);
						}
					} catch (Exception e) {
						RSCoreLog.e("NfcV write error", e);
						return e;
					} finally {
						try {
							nfcvTag.close();
						} catch (Exception e) {
							//
						}
					}
					return null;
				}
			}
			return new Exception(getString(R.string.card_not_supported));
		}

		public void onIntent() {
			// Before the service is connected the intent waits: onServiceConnected handles it.
			if (_core == null)
				return;
			if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(getIntent().getAction()) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(getIntent().getAction())) {
				try {
					Tag tag = getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
					// A map from the launching intent takes precedence; the service is asked only
					// when none was given.
					if (_map == null) {
						String map = _core.nfcWriteMap();
						if (map != null) _map = new WriteMap(map);
					}
					if (_map == null) {
						// With no map at all, the tag is handed to the service as a plain
						// discovery.
						_core.fireNfc(tag);
						finish();
					} else {
						String tagID = "";
						for (byte b : tag.getId()) {
							// Tag ID as uppercase hex, e.g. bytes 0x04,0xA1 give "04A1", matching
							// the uppercased ID from the XML.
							tagID += String.format("%02X", b);
						}
						// On a different tag this returns without finishing, so the activity waits
						// for the right tag.
						if (_map.ID != null && _map.ID.equals(tagID) == false) return;
						Exception e = writeMifare(tag, _map);
						String msg = e == null ? null : e.getLocalizedMessage();
						_core.nfcWriteDone(tagID, msg);
						if (msg == null) Toast.makeText(NfcActivity.this, R.string.nfc_wrote, Toast.LENGTH_LONG).show();
						finish();
					}
				} catch (RemoteException e) {
					RSCoreLog.e("Core service call failed", e);
					finish();
				}
			} else {
				// A non-NFC intent, such as the one that started the activity, can only supply the
				// map, which is kept for the next tag.
				if (getIntent().hasExtra(WRITE_MAP)) {
					_map = new WriteMap(getIntent().getStringExtra(WRITE_MAP));
				}
			}
		}

		/**
		 * Parses XML of the form tag(id) › sector(id) › block(id) with comma-separated byte text,
		 * plus a key element; KEY defaults to KEY_DEFAULT and a null ID accepts any tag.
		 */
		private class WriteMap {
			SparseArray<SparseArray<byte[]>>	DATA = new SparseArray<SparseArray<byte[]>>();
			byte[]								KEY	= MifareClassic.KEY_DEFAULT;
			String								ID;

			public WriteMap(String xml) {
				try {
					// 0 ignores text, 1 reads a block and 2 reads the key; it resets after each
					// TEXT event, so only the text right after a start tag counts.
					int READ_WHAT = 0;
					int BLOCK_ID = -1;
					SparseArray<byte[]> block = null;
					XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
					parser.setInput(new ByteArrayInputStream(xml.getBytes()), "utf-8");
					// 0 is START_DOCUMENT, so the first pass only advances the parser.
					int event = 0;
					while (event != XmlPullParser.END_DOCUMENT) {
						switch (event) {
						case XmlPullParser.START_TAG:
							if ("tag".equals(parser.getName())) {
								ID = parser.getAttributeValue(null, "id");
								if (ID != null) ID = ID.toUpperCase();
							} else if ("sector".equals(parser.getName())) {
								int sId = Integer.parseInt(parser.getAttributeValue(null, "id"));
								// A repeated sector id adds its blocks to the same inner array.
								block = DATA.get(sId);
								if (block == null) {
									block = new SparseArray<byte[]>();
									DATA.put(sId, block);
								}
							} else if ("key".equals(parser.getName())) {
								READ_WHAT = 2;
							} else if ("block".equals(parser.getName())) {
								READ_WHAT = 1;
								BLOCK_ID = Integer.parseInt(parser.getAttributeValue(null, "id"));
							}
							break;
						case XmlPullParser.TEXT:
							if (READ_WHAT != 0) {
								// "0x1F,32" gives 31 and 32; each value is masked to one byte, and
								// entries may not hold spaces, which parseInt rejects.
								String[] ss = parser.getText().split(",");
								byte[] b = new byte[ss.length];
								for (int i = 0; i < ss.length; i++) {
									String s = ss[i];
									int radix = 10;
									if (s.startsWith("0x")) {
										s = s.substring(2);
										radix = 16;
									}
									b[i] = (byte) (Integer.parseInt(s, radix) & 0xFF);
								}
								// A block element must sit inside a sector element, since it goes
								// into the last sector opened.
								if (READ_WHAT == 1) block.put(BLOCK_ID, b);
								else KEY = b;
							}
							READ_WHAT = 0;
							break;
						}
						event = parser.next();
					}
				} catch (Exception e) {
					// Any error ends parsing; the fields keep whatever was read before it.
					Log.d("RSCore", "Parse error", e);
				}
			}
		}
	};
}
