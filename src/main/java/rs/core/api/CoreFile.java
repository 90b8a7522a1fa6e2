/*
 * Abstract file handle whose implementations provide raw byte reads and writes, directory
 * operations and change listening. The base class adds typed helpers that serialize an int, long
 * or float through a reused 512-byte ByteBuffer in its default big-endian order. The mode field is
 * plain state that callers set and read; the typed helpers do not check it.
 */
package rs.core.api;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class CoreFile {
    public static final int MODE_UNKNOWN = 0;
    public static final int MODE_READ = 1;
    public static final int MODE_WRITE = 2;

    private int _mode;

    public int getMode() {
        return _mode;
    }

    public void setMode(int mode){
        _mode = mode;
    }

    public abstract String path();

    public abstract void close();

    public abstract int available();

    public abstract int write(byte[] b, final int offset, final int length);

    public int write(byte[] b) {
        return write(b, 0, b.length);
    }

    public int write(byte b) {
        return write(new byte[]{b});
    }

    /**
     * Reused by every typed call. clear() resets the position, so the position after a put equals
     * the byte count: 4 for int and float, 8 for long.
     */
    private ByteBuffer _buffer = ByteBuffer.allocate(512);

    /**
     * Writes the value high byte first; for example, 1 is written as 00 00 00 01.
     */
    public int write(int i) {
        ((Buffer) _buffer).clear();
        _buffer.putInt(i);
        return write(_buffer.array(), 0, _buffer.position());
    }

    public int write(long l) {
        ((Buffer) _buffer).clear();
        _buffer.putLong(l);
        return write(_buffer.array(), 0, _buffer.position());
    }

    public int write(float f) {
        ((Buffer) _buffer).clear();
        _buffer.putFloat(f);
        return write(_buffer.array(), 0, _buffer.position());
    }

    /**
     * Encodes with the platform default charset.
     */
    public int write(String s) {
        return write(s.getBytes());
    }

    public abstract int read(byte[] b, final int offset, final int length);

    public int read(byte[] b) {
        return read(b, 0, b.length);
    }

    /**
     * Returns 0 when fewer than 4 bytes arrive, which cannot be told apart from a stored 0.
     * getInt(0) reads an absolute index, so the buffer position does not matter.
     */
    public int readInt(){
        ((Buffer) _buffer).clear();
        if(read(_buffer.array(), 0, 4) == 4){
            return _buffer.getInt(0);
        }
        return 0;
    }

    /**
     * Same as readInt for 8 bytes; a short read gives 0.
     */
    public long readLong(){
        ((Buffer) _buffer).clear();
        if(read(_buffer.array(), 0, 8) == 8){
            return _buffer.getLong(0);
        }
        return 0;
    }

    public abstract boolean isDirectory();

    public abstract boolean mkdir();

    public abstract boolean mkdirs();

    public abstract boolean exists();

    public abstract CoreFile open(String name) throws IOException;

    public String fileName() {
        return new File(path()).getName();
    }

    public abstract void startListenChanges(RSEventHandler handler);

    public abstract void stopListenChanges();
}
