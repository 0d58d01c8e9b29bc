package cz.obrirel.anuc.frpc;

import static cz.obrirel.anuc.frpc.FrpcInternals.*;

import cz.obrirel.anuc.MapAnucStruct;
import cz.obrirel.anuc.ResponseData;
import cz.obrirel.anuc.exceptions.AnucCancelException;
import cz.obrirel.anuc.exceptions.AnucConnectionException;
import cz.obrirel.anuc.exceptions.AnucDataException;
import cz.obrirel.anuc.exceptions.AnucException;
import cz.obrirel.anuc.unmarschaller.AbstractDataUnmarschaller;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;

/**
 * Data unmarschaller for FastRPC responses (protocol 1.0 to 3.0). A response must hold a struct,
 * which becomes FrpcResponseData; a fault is thrown as FrpcException with its status and
 * statusMessage. Values decode to Integer or Long, Boolean, Double, String, GregorianCalendar,
 * ByteBuffer, HashMap (struct), List (array) and null.
 */
public class FrpcUnmarschaller extends AbstractDataUnmarschaller {

  private InputStream mInput;

  private int mMajorVersion;

  @Override
  public void fillRequestHeaders(Map<String, String> requestHeaders,
    Map<String, String> requestCookies) {
    requestHeaders.put("Accept", FrpcConnectionWrapper.FRPC_CONTENT_TYPE);
  }

  /**
   * Read errors become AnucConnectionException, or AnucCancelException after cancel(); a body that
   * is not FastRPC or ends too early becomes AnucDataException.
   */
  @Override
  public ResponseData unmarschallData(InputStream in, String contentEncoding)
    throws AnucException {
    mInput = in;
    try {
      if (readByte() != (MAGIC_NUMBER[0] & 0xff) || readByte() != (MAGIC_NUMBER[1] & 0xff)) {
        throw new AnucDataException("Not a FRPC response: bad magic number", null);
      }
      mMajorVersion = readByte();
      readByte();
      if (mMajorVersion < 1 || mMajorVersion > 3) {
        throw new AnucDataException("Unsupported FRPC version " + mMajorVersion, null);
      }
      int type = readByte() >> 3;
      if (type == TYPE_FAULT) {
        Object status = readValue();
        Object statusMessage = readValue();
        if (!(status instanceof Integer) || !(statusMessage instanceof String)) {
          throw new AnucDataException("Malformed FRPC fault: " + status + ", " + statusMessage, null);
        }
        HashMap<String, Object> fault = new HashMap<String, Object>();
        fault.put("status", status);
        fault.put("statusMessage", statusMessage);
        throw new FrpcException(MapAnucStruct.fromHashMap(fault));
      }
      if (type != TYPE_RESPONSE) {
        throw new AnucDataException("Not a FRPC response: message type " + type, null);
      }
      Object value = readValue();
      if (!(value instanceof HashMap)) {
        throw new AnucDataException("FRPC response is not a struct: " + value, null);
      }
      return new FrpcResponseData(MapAnucStruct.fromHashMap((HashMap<String, Object>) value));
    } catch (IOException e) {
      if (isCanceled()) {
        throw new AnucCancelException("Request canceled while data unmarschalling", e);
      }
      throw new AnucConnectionException("IO exception when reading frpc response: " + e, e);
    } finally {
      mInput = null;
    }
  }

  private Object readValue() throws IOException, AnucDataException {
    int head = readByte();
    int add = head & 7;
    switch (head >> 3) {
      case TYPE_INT:
        long value = readNumber(add + 1);
        int shift = 64 - 8 * (add + 1);
        // version 3 zigzag-encodes, older versions send two's complement of 1 to 8 bytes
        return box(mMajorVersion >= 3 ? (value >>> 1) ^ -(value & 1) : value << shift >> shift);
      case TYPE_BOOL:
        return (add & 1) != 0;
      case TYPE_DOUBLE:
        return Double.longBitsToDouble(readNumber(8));
      case TYPE_STRING:
        return new String(readBytes(readLength(add)), StandardCharsets.UTF_8);
      case TYPE_DATETIME:
        return readDateTime();
      case TYPE_BINARY:
        return ByteBuffer.wrap(readBytes(readLength(add)));
      case TYPE_INT8P:
        return box(readNumber(add + 1));
      case TYPE_INT8N:
        return box(-readNumber(add + 1));
      case TYPE_STRUCT:
        int members = readLength(add);
        HashMap<String, Object> struct = new LinkedHashMap<String, Object>();
        for (int i = 0; i < members; ++i) {
          String name = new String(readBytes(readByte()), StandardCharsets.UTF_8);
          struct.put(name, readValue());
        }
        return struct;
      case TYPE_ARRAY:
        int items = readLength(add);
        List<Object> array = new ArrayList<Object>();
        for (int i = 0; i < items; ++i) {
          array.add(readValue());
        }
        return array;
      case TYPE_NULL:
        return null;
      default:
        throw new AnucDataException("Unknown FRPC type: " + head, null);
    }
  }

  /**
   * Zone (signed quarter hours, as the encoder writes them), unix time, then weekday 3, second 6,
   * minute 6, hour 5, day 5, month 4 and year-1600 11 bits. The fields are used only when the
   * time is -1.
   */
  private GregorianCalendar readDateTime() throws IOException, AnucDataException {
    int zone = (byte) readByte();
    long timeStamp = mMajorVersion >= 3 ? readNumber(8) : (int) readNumber(4);
    long bits = readNumber(5);
    GregorianCalendar calendar = new GregorianCalendar(new SimpleTimeZone(zone * 15 * 60000, "FRPC"));
    if (timeStamp != -1) {
      calendar.setTimeInMillis(timeStamp * 1000);
    } else {
      calendar.clear();
      calendar.set((int) (bits >> 29) + 1600, (int) (bits >> 25 & 0xf) - 1, (int) (bits >> 20 & 0x1f),
        (int) (bits >> 15 & 0x1f), (int) (bits >> 9 & 0x3f), (int) (bits >> 3 & 0x3f));
    }
    return calendar;
  }

  private static Object box(long value) {
    return value == (int) value ? (Object) (int) value : (Object) value;
  }

  private int readLength(int add) throws IOException, AnucDataException {
    long length = readNumber(add + 1);
    if (length < 0 || length > Integer.MAX_VALUE) {
      throw new AnucDataException("Bad FRPC length: " + length, null);
    }
    return (int) length;
  }

  /** Little-endian unsigned number of the given byte count */
  private long readNumber(int bytes) throws IOException, AnucDataException {
    long value = 0;
    for (int i = 0; i < bytes; ++i) {
      value |= (long) readByte() << (i << 3);
    }
    return value;
  }

  private byte[] readBytes(int length) throws IOException, AnucDataException {
    byte[] data = new byte[length];
    for (int read = 0; read < length; ) {
      int count = mInput.read(data, read, length - read);
      if (count < 0) {
        throw new AnucDataException("FRPC response ends too early", null);
      }
      read += count;
    }
    return data;
  }

  private int readByte() throws IOException, AnucDataException {
    int value = mInput.read();
    if (value < 0) {
      throw new AnucDataException("FRPC response ends too early", null);
    }
    return value;
  }
}
