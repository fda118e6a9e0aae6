package com.dralavik.eds.dio;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * RingBuffer provides an in-memory, thread-safe, and circular byte buffer that
 * supports closable input and output streams.
 */

public class RingBuffer {

  // Public

  /**
   * Create an instance of RingBuffer with default size and default growth
   * factor.
   */
  public RingBuffer() {
    this(DEFAULT_BUFSIZE, DEFAULT_GROWTH);
  }

  /**
   * Create an instance of RingBuffer with given size and default growth factor.
   */
  public RingBuffer(int bufsize) {
    this(bufsize, DEFAULT_GROWTH);
  }

  /**
   * Create an instance of RingBuffer with given size and growth factor.
   */
  public RingBuffer(int bufsize, float growth) {
    if (bufsize <= 0 || growth < 1F) {
      throw new IllegalArgumentException();
    }
    // Each slot holds one byte as an int in 0..255.
    _buf = new int[bufsize];
    // _in == _out with _in >= 0 means full, so full and empty differ without a separate count.
    _in = -1; // -1 indicates empty ring;
    _out = 0;
    _growth = growth;
    // Both streams start closed so the first getInputStream and getOutputStream succeed.
    _inputStreamClosed = true;
    _outputStreamClosed = true;
  }

  /**
   * Return ring's InputStream. Using the default timeout value.
   */
  public InputStream getInputStream() {
    return getInputStream(DEFAULT_TIMEOUT);
  }

  /**
   * Return ring's InputStream with the given timeout value (in
   * milliseconds).
   */
  public synchronized InputStream getInputStream(long timeout) {
    if (timeout < 0) {
      throw new IllegalArgumentException();
    }
    // Only one input stream may be open at a time; another can be taken after the first is closed.
    if (!_inputStreamClosed) {
      throw new IllegalStateException(
        "Ring already opened for writing");
    }
    _inputStreamClosed = false;
    return new RingInputStream(this, timeout);
  }

  /**
   * Return ring's OutputStream. Using the default timeout value.
   */
  public OutputStream getOutputStream() {
    return getOutputStream(DEFAULT_TIMEOUT);
  }

  /**
   * Return ring's OuputStream with the given timeout value (in
   * milliseconds).
   */
  public synchronized OutputStream getOutputStream(long timeout) {
    if (timeout < 0) {
      throw new IllegalArgumentException();
    }
    if (!_outputStreamClosed) {
      throw new IllegalStateException(
        "Ring already opened for reading");
    }
    _outputStreamClosed = false;
    return new RingOutputStream(this, timeout);
  }

  // Private

  /**
   * Write an integer to ring. 
   */
  private synchronized void write(long timeout, int b)
    throws IOException {

    // wait if ring is full
    if (_in == _out) {
      // Measured once, so the timeout spans the whole wait, not each wait() call.
      long tic = System.currentTimeMillis();
      while (_in == _out) {
        if (_outputStreamClosed) {
          throw new IOException("Ring closed");
        }
        // With no reader left nothing will drain the ring, so waiting cannot help.
        if (_inputStreamClosed) {
          throw new IOException("Ring full");
        }
        // Once the timeout has passed the ring grows instead of failing, but only when growth is
        // above 1.
        if (System.currentTimeMillis() - tic > timeout) {
          if (_growth <= 1F) {
            throw new IOException("Ring full");
          }
          // For example, 4096 slots with growth 1.5 give 6144.
          int size = (int)(_buf.length * _growth);
          if (size < _buf.length) {
            throw new IOException("Ring overflow");
          }
          // The new element count must stay below 90% of the heap the JVM reports as free.
          long free =
            (long)(Runtime.getRuntime().freeMemory() * 0.9F);
          if (size > free) {
            throw new IOException("Ring short in memory");
          }
          int[] buf = null;
          try {
            buf = new int[size];
          } catch (OutOfMemoryError ignore) {
            throw new IOException("Ring out of memory");
          }
          // Unrolls the full ring into the new array, oldest byte first. With 8 slots and _in ==
          // _out == 3, old slots 3..7 land at 0..4 and old slots 0..2 at 5..7, then _out = 0 and
          // _in = 8.
          System.arraycopy(_buf, _out, buf, 0,
            _buf.length - _out);
          System.arraycopy(_buf, 0, buf, _buf.length - _out, _in);
          _out = 0;
          _in = _buf.length;
          _buf = buf;
          // Leaves the wait loop with free space starting at _in.
          break;
        } // if
        try {
          // Wakes on notifyAll from the reader or after the timeout; the loop then rechecks.
          wait(timeout);
        } catch (InterruptedException ignore) {
          throw new InterruptedIOException();
        }
      }
    }

    // The writer may have closed while this thread waited.
    if (_outputStreamClosed) {
      throw new IOException("Ring closed");
    }

    // write
    if (_in < 0) {
      // initialize indices if ring was zero size
      _out = 0;
      _in = 0;
    }
    // store as unsigned byte so that read() never yields -1 for data
    _buf[_in++] = b & 0xFF;
    // Wrap the write index back to slot 0.
    if (_in >= _buf.length) {
      _in = 0;
    }
    // Wakes a reader blocked on an empty ring.
    notifyAll();
  }

  /**
   * Write a byte array to ring.
   */
  private synchronized void write(long timeout, byte[] bbuf,
    int offset, int length) throws IOException {

    // Measured once for the whole array, so after the first timeout any later full ring in this
    // call grows at once without waiting.
    long tic = System.currentTimeMillis();
    int wlen;

    while (length > 0) {

      // wait if ring is full
      if (_in == _out) {
        while (_in == _out) {
          if (_outputStreamClosed) {
            throw new IOException("Ring closed");
          }
          if (_inputStreamClosed) {
            throw new IOException("Ring closed");
          }
          if (System.currentTimeMillis() - tic > timeout) {
            if (_growth <= 1F) {
              throw new IOException("Ring full");
            }
            // Grows enough to hold all bytes left in this call. For 4096 slots, growth 1.5 and
            // 10000 bytes left, this gives 14096.
            int size = Math.max((int)(_buf.length * _growth),
              _buf.length + length);
            if (size < _buf.length) {
              throw new IOException("Ring overflow");
            }
            long free =
              (long)(Runtime.getRuntime().freeMemory() * 0.9F);
            if (size > free) {
              throw new IOException("Ring short in memory");
            }
            int[] buf = null;
            try {
              buf = new int[size];
            } catch (OutOfMemoryError ignore) {
              throw new IOException("Ring out of memory");
            }
            System.arraycopy(_buf, _out, buf, 0,
              _buf.length - _out);
            System.arraycopy(_buf, 0, buf, _buf.length - _out, _in);
            _out = 0;
            _in = _buf.length;
            _buf = buf;
            break;
          } // if
          try {
            wait(timeout);
          } catch (InterruptedException ignore) {
            throw new InterruptedIOException();
          }
        }
      }

      if (_outputStreamClosed) {
        throw new IOException("Ring closed");
      }

      // write
      if (_in < 0) {
        // initialize indices if ring was zero length
        wlen = Math.min(_buf.length, length);
        _out = 0;
        _in = 0;
      } else if (_in > _out) {
        wlen = Math.min(_buf.length - _in, length);
      } else {
        // Free space runs from _in up to _out.
        wlen = Math.min(_out - _in, length);
      }
      // Masking stores each byte as 0..255.
      for (int i = 0; i < wlen; ++i) {
        _buf[_in++] = bbuf[offset++] & 0xFF;
      }
      length -= wlen;
      if (_in >= _buf.length) {
        _in = 0;
      }
      // Notifies after each chunk so a reader can drain while this writer later waits.
      notifyAll();

    } // while

  }

  /**
   * Read a byte from ring. Return -1 if there is no byte available.
   */
  private synchronized int read(long timeout) throws IOException {

    // wait if ring is empty
    if (_in < 0) {
      long tic = System.currentTimeMillis();
      while (_in < 0) {
        if (_inputStreamClosed) {
          throw new IOException("Ring closed");
        }
        // Writer closed and ring empty means end of stream.
        if (_outputStreamClosed) {
          return -1;
        }
        // A timeout on an empty ring also returns -1, so the caller cannot tell it from end of
        // stream.
        if (System.currentTimeMillis() - tic > timeout) {
          return -1;
        }
        try {
          wait(timeout);
        } catch (InterruptedException ignore) {
          throw new InterruptedIOException();
        }
      }
    }

    // The reader may have closed while this thread waited.
    if (_inputStreamClosed) {
      throw new IOException("Ring closed");
    }

    // read
    int b = _buf[_out++];
    if (_out >= _buf.length) {
      _out = 0;
    }
    // Drained: restore the empty marker.
    if (_in == _out) {
      // -1 indicates empty ring
      _in = -1;
      _out = 0;
    }
    // Wakes a writer blocked on a full ring.
    notifyAll();
    return b;
  }

  /**
   * Read a byte array from ring. Return -1 if there is no byte available.
   */
  private synchronized int read(long timeout, byte[] bbuf, int offset,
    int length) throws IOException {

    // A zero length returns 0 without blocking.
    if (length == 0) {
      return 0;
    }

    // try to read one byte
    int b = read(timeout);
    // Data is always 0..255, so -1 on an empty ring means end of stream or timeout.
    if (b == -1 && _in < 0) {
      return -1;
    }

    int rlen = 0;
    // Values 128..255 become negative bytes when cast.
    bbuf[offset + rlen++] = (byte)b;

    // try to read remaining bytes
    while (rlen < length && _in >= 0) {
      b = _buf[_out++];
      bbuf[offset + rlen++] = (byte)b;
      if (_out >= _buf.length) {
        _out = 0;
      }
      if (_in == _out) {
        // -1 indicates empty ring
        _in = -1;
        _out = 0;
      }
    }

    notifyAll();
    return rlen;
  }

  /**
   * Return the size of currently available bytes from ring (for reading).
   */
  private synchronized int available() throws IOException {
    if (_inputStreamClosed) {
      throw new IOException("Ring closed");
    }
    if (_in < 0) {
      // -1 indicates empty ring
      return 0;
    }
    // A full ring holds every slot.
    if (_in == _out) {
      return _buf.length;
    }
    if (_in > _out) {
      return _in - _out;
    }
    // Wrapped contents: with 8 slots, _out 6 and _in 2, this gives 2 + 8 - 6 = 4.
    return _in + _buf.length - _out;
  }

  /**
   * Close ring's input stream.
   */
  private synchronized void closeInputStream() throws IOException {
    // Closing twice throws an IOException.
    if (_inputStreamClosed) {
      throw new IOException("Ring already closed");
    }
    _inputStreamClosed = true;
    // Wakes a writer blocked on a full ring so it sees the reader has gone.
    notifyAll();
  }

  /**
   * Close ring's output stream.
   */
  private synchronized void closeOutputStream() throws IOException {
    if (_outputStreamClosed) {
      throw new IOException("Ring already closed");
    }
    _outputStreamClosed = true;
    // Wakes a reader blocked on an empty ring so it returns -1.
    notifyAll();
  }

  // Private class for RingInputStream

  private static class RingInputStream extends InputStream {

    RingInputStream(RingBuffer ring, long timeout) {
      _ring = ring;
      _timeout = timeout;
    }

    public int available() throws IOException {
      return _ring.available();
    }

    public void close() throws IOException {
      _ring.closeInputStream();
    }

    /**
     * Returns 0..255, or -1 on end of stream or timeout.
     */
    public int read() throws IOException {
      return _ring.read(_timeout);
    }

    public int read(byte[] bbuf, int offset, int length)
      throws IOException {
      return _ring.read(_timeout, bbuf, offset, length);
    }

    private RingBuffer _ring;
    private long _timeout;
  }

  // Private class for RingOutputStream

  private class RingOutputStream extends OutputStream {

    RingOutputStream(RingBuffer ring, long timeout) {
      _ring = ring;
      _timeout = timeout;
    }

    public void close() throws IOException {
      _ring.closeOutputStream();
    }

    public void write(int b) throws IOException {
      _ring.write(_timeout, b);
    }

    public void write(byte[] bbuf, int offset, int length)
      throws IOException {
      _ring.write(_timeout, bbuf, offset, length);
    }

    private RingBuffer _ring;
    private long _timeout;
  }

  // Private Data

  private static final int DEFAULT_BUFSIZE =
    Integer.getInteger("com.dralavik.eds.dio.RingBuffer.bufsize",
      1024 * 4).intValue();
  /**
   * The default growth of 1 means the ring never grows, and a full ring fails after the timeout.
   */
  private static final float DEFAULT_GROWTH =
    getFloatProperty("com.dralavik.eds.dio.RingBuffer.growth", 1F);

  /**
   * A missing or unparseable property falls back to the default.
   */
  private static float getFloatProperty(String name, float def) {
    String value = System.getProperty(name);
    if (value == null) {
      return def;
    }
    try {
      return Float.parseFloat(value.trim());
    } catch (NumberFormatException ignore) {
      return def;
    }
  }
  /**
   * The new property name wins over the old one. The default of 900 seconds gives 900000 ms.
   */
  private static long DEFAULT_TIMEOUT;
  static {
    // Timeout properties are in seconds.
    // Backward compatibility - old property is
    // com.dralavik.eds.dio.RingByteBuffer.timeout
    // new property is com.dralavik.eds.dio.RingBuffer.timeout
    Long ringTimeout = Long.getLong("com.dralavik.eds.dio.RingBuffer.timeout");
    if (ringTimeout != null)
      DEFAULT_TIMEOUT = ringTimeout.longValue() * 1000;
    else {
      ringTimeout =
        Long.getLong("com.dralavik.eds.dio.RingByteBuffer.timeout", 900);
      DEFAULT_TIMEOUT = ringTimeout.longValue() * 1000;
    }
  }

  private static final boolean DEBUG =
    Boolean.getBoolean("com.dralavik.eds.dio.debug");

  private int[] _buf;
  /**
   * Next slot to write, or -1 when the ring is empty.
   */
  private int _in;
  /**
   * Next slot to read.
   */
  private int _out;
  private float _growth;
  private boolean _inputStreamClosed;
  private boolean _outputStreamClosed;
}
