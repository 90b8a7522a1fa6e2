/*
 * Reads a scanned NFC tag into a flat hex string and carries it between components as a Parcelable
 * event. The constructor reads the first recognised technology in the tag's list, either Mifare
 * Classic or NfcV. It fills DATA with sector contents separated by ';' and sets the layout counts
 * and TYPE. Tags of any other kind keep only their ID, with DATA empty and TYPE Unknown. Only ID,
 * DATA and TYPE pass through the parcel.
 */
package rs.core.hw;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcV;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

import rs.core.Utils;

public class NfcTag implements Parcelable, DeviceData {

    public final byte[] ID;

    public String       DATA = "";
    public String TYPE = "Unknown";
    public int          SECTORS;
    public int          BLOCKS;
    public int          BLOCK_SIZE;

    public static final Parcelable.Creator<NfcTag> CREATOR = new Parcelable.Creator<NfcTag>() {
        public NfcTag createFromParcel(Parcel in) {
            return new NfcTag(in);
        }

        public NfcTag[] newArray(int size) {
            return new NfcTag[size];
        }
    };

    public NfcTag(Tag nfc, byte[][] keys) throws IOException {
        ID = nfc.getId();
        for (String tech : nfc.getTechList()) {
            if (MifareClassic.class.getName().equals(tech)) {
                readMifareClassic(nfc, keys);
                break;
            } else if (NfcV.class.getName().equals(tech)) {
                readNfcV(nfc);
                break;
            }
        }
    }

    public NfcTag(Parcel p) {
        ID = new byte[p.readInt()];
        p.readByteArray(ID);
        DATA = p.readString();
        TYPE = p.readString();
    }

    public void readNfcV(Tag tag) throws IOException {
        NfcV nfcv = NfcV.get(tag);
        try {
            nfcv.connect();
            byte[] userdata;
            SECTORS = 28;
            BLOCKS = 1;
            BLOCK_SIZE = -1;

            // Before each transceive, bytes 2 to 9 receive the tag ID and byte 10 the block
            // number.
            byte[] cmd = new byte[] { (byte) 0x20, (byte) 0x20, 0, 0, 0, 0, 0, 0, 0, 0, 0x00 };
            DATA = "";
            System.arraycopy(tag.getId(), 0, cmd, 2, 8);
            for (int i = 0; i < SECTORS; i++) {
                cmd[10] = (byte) i;
                userdata = nfcv.transceive(cmd);
                // A reply whose first byte is 0 counts as success, and the rest of it is data. The
                // first reply that starts with any other byte ends the loop, and SECTORS becomes
                // the number of blocks read. BLOCK_SIZE comes from the first reply, so a 5-byte
                // reply gives 4.
                if (userdata[0] == (byte) 0) {
                    if (!DATA.isEmpty()) DATA += ";";
                    if (BLOCK_SIZE == -1) BLOCK_SIZE = userdata.length - 1;
                    String d = Utils.dump(Arrays.copyOfRange(userdata,1, BLOCK_SIZE + 1));
                    DATA += d;
                } else {
                    SECTORS = i;
                    break;
                }
            }
            TYPE = NfcV.class.getSimpleName();
        } catch (IOException ioe) {
            Log.e("RSCore", "Error reading NfcV", ioe);
            throw ioe;
        } finally {
            nfcv.close();
        }
    }

    public void readMifareClassic(Tag tag, byte[][] keys) throws IOException {
        MifareClassic mfc = null;
        SECTORS = 16;
        BLOCKS = 4;
        BLOCK_SIZE = 16;
        mfc = MifareClassic.get(tag);
        try {
            mfc.connect();
            Log.d("RSCore", "Auth this key " + ((keys == null) ? " null " : keys.toString()));
            for (int i = 0; i < SECTORS; i++) {
                byte[] key = MifareClassic.KEY_DEFAULT;
                // Sector i uses keys[i] when it is present, otherwise MifareClassic.KEY_DEFAULT.
                if (keys != null && keys.length > i && keys[i] != null) key = keys[i];
                if (mfc.authenticateSectorWithKeyA(i, key)) {
                    for (int j = 0; j < BLOCKS; j++) {
                        // Block index is sector × 4 + block, so sector 2 covers blocks 8 to 11.
                        // Each readable sector adds 4 × 16 bytes, which is 128 hex characters.
                        int blockIndex = BLOCKS * i + j;
                        byte[] data = mfc.readBlock(blockIndex);
                        for (int k = 0; k < BLOCK_SIZE; k++) {
                            if (data == null) {
                                DATA += "00";
                            } else {
                                DATA += String.format("%02X", data[k]);
                            }
                        }
                    }
                } else {
                    Log.d("RSCore", "Sector " + i + " auth with " + key + " fail");
                }
                // The separator follows every sector once DATA is non-empty. A failed sector after
                // a readable one therefore adds an empty field, while a failed sector before any
                // data adds nothing.
                if (!DATA.isEmpty()) DATA += ";";

            }
            TYPE = MifareClassic.class.getSimpleName();
        } catch (IOException e) {
            throw e;
        } finally {
            if (mfc != null) {
                try {
                    mfc.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public String tagId() {
        String result = "";
        // Upper-case hex, two digits per byte, so {0x04, 0xA1} gives "04A1".
        for (byte b : ID) {
            result += String.format("%02X", b);
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The length is written before the bytes so that the Parcel constructor can size ID before
        // calling readByteArray.
        dest.writeInt(ID.length);
        dest.writeByteArray(ID);
        dest.writeString(DATA);
        dest.writeString(TYPE);
    }

}
