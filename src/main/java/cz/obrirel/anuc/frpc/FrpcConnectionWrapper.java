package cz.obrirel.anuc.frpc;

import android.annotation.SuppressLint;

import cz.obrirel.anuc.MapAnucStruct;
import cz.obrirel.anuc.PlainAnucArray;
import cz.obrirel.anuc.connectionwrapper.AbstractConnectionWrapper;
import cz.obrirel.anuc.exceptions.AnucConnectionException;
import cz.obrirel.anuc.exceptions.AnucDataException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Connection wrapper for sending frpc request.
 * This connection wrapper cannot perform GET method, only POST method.
 */
public class FrpcConnectionWrapper extends AbstractConnectionWrapper  {
  final String LOGTAG = "FrpcConnectionWrapper";

  public static final String FRPC_CONTENT_TYPE = "application/x-frpc";

  /**
   * Name of requested frpc method
   */
  private String mFrpcMethod;

  /**
   * Arguments of requested method
   */
  private Object[] mParams;

  /** Stream writer for frpc writing */
  private OutputStream mWriter;

  /**
   * Creates new instance of connection wrapper for frpc calling
   * @deprecated use public FrpcConnectionWrapper(String, Object...)
   * instead
   */
  @Deprecated
  public FrpcConnectionWrapper() {
  }

  /**
   * Create FrpcConnectionWrapper
   */
  public FrpcConnectionWrapper(String method, Object... params) {
    mFrpcMethod = method;
    // The varargs array is kept by reference, not copied; changing it before flush changes what is
    // sent.
    mParams = params;
  }

  @Override
  public HttpURLConnection prepareConnection(String url, String method,
    boolean sendData) throws AnucConnectionException {

    // The comparison is case sensitive, so "post" is rejected. GET, or POST without a body, fails
    // before super is reached.
    if (!method.equals("POST") || !sendData) {
      throw new AnucConnectionException("Unsupported method type, " +
        "FrpcConnectionWrapper supports only POST, given method is " + method +
        " send data is " + sendData, null);
    }

    return super.prepareConnection(url, method, sendData);
  }

  /**
   * Send FRPC magic number
   * @throws AnucDataException Exception during data output stream
   *  initialization
   */
  public void packMagic() throws AnucDataException {
    try {
      // The magic bytes must come first in the body; flush calls this before anything else.
      mWriter.write(FrpcInternals.MAGIC_NUMBER);
    } catch (IOException e) {
      throw new AnucDataException("IO exception when sending frpc request: " +
        e, e);
    }
  }

  /**
   * Send FRPC metod call information (method name...)
   * @param methodname FRPC method name
   * @throws AnucDataException Exception during data writing
   */
  public void packMethodCall(String methodname) throws AnucDataException {
    try {
      byte[] nameBytes = methodname.getBytes("UTF-8");
      mWriter.write('h');
      // write(int) keeps only the low eight bits, so the method name must fit in 255 UTF-8 bytes.
      mWriter.write(nameBytes.length);
      mWriter.write(nameBytes);
    } catch (IOException e) {
      throw new AnucDataException("IO exception when sending frpc request: " +
        e, e);
    }
  }

  /**
   * Send information about array start and its length
   * @param numOfItems Number of array items
   * @throws AnucDataException Exception during data writing
   */
  void packArray(int numOfItems) throws AnucDataException {
    // octets is one less than the number of little-endian length bytes, capped at 7 (eight bytes).
    // Example: 300 items is 0x12C, so 300 > 0xff gives octets 1, then 300 >> 8 = 1 stops the loop.
    // That writes 'X'|1, then 0x2C, 0x01.
    int octets = 0;
    while ((numOfItems >> (octets << 3)) > 0xff
      && octets < 7) {
      ++octets;
    }

    try {
      // The low three bits of the type byte carry octets, so every base type constant here has
      // those bits zero.
      mWriter.write('X' | octets);
      for (int i=0; i<=octets; ++i) {
        mWriter.write((numOfItems >> (i << 3)) & 0xff);
      }
    } catch (IOException e) {
      throw new AnucDataException("IO exception when sending frpc request: " +
        e, e);
    }
  }

  /**
   * Send binary data
   * @param value Binary data
   * @throws AnucDataException Exception during data writing
   */
  void packBinary(final byte[] value) throws AnucDataException {
    // Same length prefix as packArray but with base '0', followed by the raw bytes.
    int size = value.length;
    int octets = 0;
    while ((size >> (octets << 3)) > 0xff
      && octets < 7) {
      ++octets;
    }

    try {
      mWriter.write('0' | octets);
      for (int i=0; i<=octets; ++i) {
        mWriter.write((size >> (i << 3)) & 0xff);
      }
      mWriter.write(value);
    } catch (IOException e) {
      throw new AnucDataException("IO exception when sending frpc request: " +
        e, e);
    }

  }

  /**
   * Send binary data.
   *
   * @param value Binary data
   * @throws AnucDataException Exception during data writing
   */
  void packBinary(final ByteBuffer value) throws AnucDataException {
    // The bytes between position and limit are sent; the buffer's own position is left as it is.
    byte[] data = new byte[value.remaining()];
    value.duplicate().get(data);
    packBinary(data);
  }

  /**
   * Send boolean value
   * @param value Boolean value
   * @throws AnucDataException Exception during data writing
   */
  void packBool(boolean value) throws AnucDataException {
    try {
      // The value sits in the low bit: true gives 0x11, false 0x10.
      mWriter.write((value ? 1 : 0) | 0x10);
    } catch (IOException e) {
      throw new AnucDataException("IO exception when sending frpc request: " +
        e, e);
    }

  }

  /**
   * Send date and time in frpc format
   * @param timeStamp Timestamp
   * @param weekDay Day of week
   * @param year Year
   * @param month Month
   * @param day Day of month
   * @param hour Hour
   * @param min Minute
   * @param sec Second
   * @param timeZone Time zone
   * @throws AnucDataException Exception during data writing
   */
  void packDateTime(int timeStamp, int weekDay, int year, int month, int day,
    int hour, int min, int sec, int timeZone) throws AnucDataException {
    // The fields are packed least significant first into 40 bits: weekday 3, second 6, minute 6,
    // hour 5, day 5, month 4, year 11. Fields can straddle byte boundaries. Example: second 37 =
    // 0b100101 puts 00101 in the top five bits of s1 and its high bit in bit 0 of s2.
    int s1 = ((sec & 0x1f) << 3) | (weekDay & 0x7);
    int s2 = ((min & 0x3f) << 1) | (sec & 0x20) >> 5 | (hour & 0x1) << 7;
    int s3 = ((hour & 0x1e) >> 1) | ((day & 0xf) << 4);
    int s4 = ((day & 0x1f) >> 4) | (month & 0xf) << 1 | (year & 0x7) << 5;
    int s5 = ((year & 0x7f8) >> 3);

    try {
      // Layout is the type byte, one zone byte, four timestamp bytes and five packed bytes: 11
      // bytes in all.
      mWriter.write(40);
      // write keeps the low eight bits, so a negative quarter-hour offset goes out as two's
      // complement, e.g. -4 as 0xFC.
      mWriter.write(timeZone);
      // little endian
      for (int i=0; i<=3; ++i) {
        mWriter.write((timeStamp >> (i << 3)) & 0xff);
      }
      mWriter.write(s1 & 0xff);
      mWriter.write(s2 & 0xff);
      mWriter.write(s3 & 0xff);
      mWriter.write(s4 & 0xff);
      mWriter.write(s5 & 0xff);
    } catch (IOException e) {
      throw new AnucDataException("IO exception when sending frpc request: " +
        e, e);
    }
  }

  /**
   * Send <code>double</code> in frpc format
   * @param value <code>double</code> value
   * @throws AnucDataException Exception during data writing
   */
  void packDouble(double value) throws AnucDataException {
    long binaryValue = Double.doubleToLongBits(value);
    try {
      // The eight IEEE 754 bytes follow, least significant first; doubleToLongBits collapses every
      // NaN into one pattern.
      mWriter.write(24);
      for (int i=0; i<8; ++i) {
        mWriter.write((int) ((binaryValue >> (i << 3)) & 0xff));
      }
    } catch (IOException e) {
      throw new AnucDataException("IO exception when sending frpc request: " +
        e, e);
    }
  }

  /**
   * Send <code>int</code> in frpc format
   * @param value <code>int</code> value
   * @throws AnucDataException Exception during data writing
   */
  void packInt(int value) throws AnucDataException {
    int octets = 0;
    // 56 is used for zero and positive values, 64 for negatives, which are sent as their
    // magnitude. Example: -5 becomes 64|0 then 0x05.
    int typeOfInt = 56;
    if (value < 0) {
      if (value != Integer.MIN_VALUE) {
        typeOfInt = 64;
        value = -value;
      } else {
        // MIN_VALUE is rejected because negating it overflows back to itself and would stay
        // negative.
        throw new AnucDataException("Exception in frpc packInt: Value is" +
          " smaller then minimal value: " + value, null);
      }
    }

    // value is non-negative here, so the loop stops once the higher bytes are zero. Example: 70000
    // = 0x11170 gives octets 2 and bytes 0x70, 0x11, 0x01.
    while ((value >> (octets << 3)) > 0xff
      && octets < 7) {
      ++octets;
    }
    try {
      mWriter.write(typeOfInt | octets);
      // little endian
      for (int i=0; i<=octets; ++i) {
        mWriter.write((value >> (i << 3)) & 0xff);
      }
    } catch (IOException e) {
      throw new AnucDataException("IO exception when sending frpc request: " +
        e, e);
    }
  }

  /**
   * Send <code>long</code> in frpc format
   * @param value <code>long</code> value
   * @throws AnucDataException Exception during data writing
   */
  void packInt(long value) throws AnucDataException {
    int octets = 0;
    int typeOfInt = 56;
    if (value < 0) {
      if (value != Long.MIN_VALUE) {
        typeOfInt = 64;
        value = -value;
      } else {
        throw new AnucDataException("Exception in frpc packInt: Value is" +
          " smaller then minimal value: " + value, null);
      }
    }

    // Up to eight magnitude bytes; octets reaches 7 only for magnitudes of 2^56 or more.
    while (((value >> (octets << 3)) > 0xff) &&
        (octets < 7 && (value >> (octets << 3)) >= 0xff)) {
      ++octets;
    }
    try {
      mWriter.write(typeOfInt | octets);
      for (int i=0; i<=octets; ++i) {
        mWriter.write((int) ((value >> (i << 3)) & 0xff));
      }
    } catch (IOException e) {
      throw new AnucDataException("IO exception when sending frpc request: " +
        e, e);
    }
  }

  /**
   * Send String value in frpc format
   * @param string String value
   * @throws AnucDataException when error during sending to http request
   *  output stream
   */
  void packString(String string) throws AnucDataException {

    byte[] decodedString;
    try {
      // The length prefix counts UTF-8 bytes, not chars; "é" is one char but two bytes.
      decodedString = string.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e1) {
      throw new AnucDataException("Error when packing string: " + string, e1);
    }
    int stringLength = decodedString.length;
    int octets = 0;
    while ((stringLength >> (octets << 3)) > 0xff
      && octets < 7) {
      ++octets;
    }

    try {
      mWriter.write(' ' | octets);
      // little endian
      for (int i=0; i<=octets; ++i) {
        mWriter.write((stringLength >> (i << 3)) & 0xff);
      }
      mWriter.write(decodedString);
    } catch (IOException e) {
      throw new AnucDataException("IO exception when sending frpc request: " +
        e, e);
    }
  }

  /**
   * Send structure in frpc format
   * @param numOfItems Number of values of structure
   * @throws AnucDataException when error during sending to http request
   *  output stream
   */
  void packStruct(int numOfItems) throws AnucDataException {
    int octets = 0;
    while ((numOfItems >> (octets << 3)) > 0xff
      && octets < 7) {
      ++octets;
    }

    try {
      // Only the member count is written here; packItem then writes each name followed by its
      // value.
      mWriter.write('P' | octets);
      // little endian
      for (int i=0; i<=octets; ++i) {
        mWriter.write((numOfItems >> (i << 3)) & 0xff);
      }
    } catch (IOException e) {
      throw new AnucDataException("IO exception when sending frpc request: " +
        e, e);
    }
  }

  /**
   * Send structure member in frpc format
   * @param memberName Name of structure member
   * @throws AnucDataException when error during sending to http request
   *  output stream
   */
  void packStructMember(String memberName) throws AnucDataException {
    try {
      byte[] nameBytes = memberName.getBytes("UTF-8");
      // Member names also use a single length byte, so they must fit in 255 UTF-8 bytes.
      mWriter.write(nameBytes.length);
      mWriter.write(nameBytes);
    } catch (IOException e) {
      throw new AnucDataException("IO exception when sending frpc request: " +
        e, e);
    }
  }

  /**
   * Send null value in frpc format
   * @throws AnucDataException when error during sending to http request
   *  output stream
   */
  void packNull() throws AnucDataException {
    try {
      mWriter.write('`');
    } catch (IOException e) {
      throw new AnucDataException("IO exception when sending frpc request: " +
        e, e);
    }
  }

  /**
   * Send generic item to frpc
   * @param item Value to send
   * @throws AnucDataException when error during sending to http request
   *  output stream or when the item type is unknown
   */
  @SuppressLint("UseValueOf")
  public void packItem(Object item) throws AnucDataException {

    // Containers recurse element by element, and wrappers are unwrapped and dispatched again. Only
    // HashMap and its subclasses become structs; other Map types reach the error branch.
    if (item == null) {
      packNull();
    } else if (item instanceof Object[]) {
      Object[] array = (Object[]) item;
      packArray(array.length);
      for (Object item2 : array) {
        packItem(item2);
      }
    } else if (item instanceof List) {
      List<?> list = (List<?>) item;
      int size = list.size();
      packArray(size);
      for (int i=0; i<size; ++i) {
        packItem(list.get(i));
      }
    } else if (item instanceof PlainAnucArray) {
      packItem(((PlainAnucArray) item).getSourceData());
    } else if (item instanceof double[]) {
      double[] array = (double[]) item;
      packArray(array.length);
      for (double item2 : array) {
        packItem(item2);
      }
    } else if (item instanceof float[]) {
      float[] array = (float[]) item;
      packArray(array.length);
      for (float item2 : array) {
        // Each float is boxed to Float and then sent as a double.
        packItem(item2);
      }
    } else if (item instanceof int[]) {
      int[] array = (int[]) item;
      packArray(array.length);
      for (int item2 : array) {
        packItem(item2);
      }
    } else if (item instanceof long[]) {
      long[] array = (long[]) item;
      packArray(array.length);
      for (long item2 : array) {
        packItem(item2);
      }
    } else if (item instanceof byte[]) {
      // Goes out as one binary value, not as an array of ints.
      packBinary((byte[]) item);
    } else if (item instanceof Float) {
      packDouble(((Float) item).doubleValue());
    } else if (item instanceof Double) {
      packDouble((Double) item);
    } else if (item instanceof Integer) {
      packInt((Integer) item);
    } else if (item instanceof Long) {
      packInt((Long) item);
    } else if (item instanceof String) {
      packString((String) item);
    } else if (item instanceof ByteBuffer) {
      packBinary((ByteBuffer) item);
    } else if (item instanceof Boolean) {
      packBool((Boolean) item);
    } else if (item instanceof HashMap) {
      // Keys must be non-null Strings. Other keys fail with a runtime exception, not
      // AnucDataException.
      HashMap<String, Object> struct = (HashMap<String, Object>) item;
      packStruct(struct.size());
      // Members are sent in HashMap iteration order, which is unspecified.
      Set<Map.Entry<String, Object>> items = struct.entrySet();
      for (Iterator<Map.Entry<String, Object>> iter = items.iterator();
        iter.hasNext();) {
          Map.Entry<String, Object> entry = iter.next();
          packStructMember(entry.getKey());
          packItem(entry.getValue());
      }
    } else if (item instanceof MapAnucStruct) {
      packItem(((MapAnucStruct) item).getSourceData());
    } else if (item instanceof GregorianCalendar) {
      GregorianCalendar date = (GregorianCalendar) item;
      // Seconds since the epoch, truncated to int; instants beyond 2^31 - 1 seconds wrap.
      int timeStamp = new Long(date.getTimeInMillis() / 1000).intValue();
      // DAY_OF_WEEK is 1 for Sunday, so weekday runs from 0 (Sunday) to 6.
      int weekDay = date.get(Calendar.DAY_OF_WEEK) - 1;
      // year is sent relative to 1600
      int year = date.get(Calendar.YEAR) - 1600;
      // Calendar months start at 0
      int month = date.get(Calendar.MONTH) + 1;
      int day = date.get(Calendar.DAY_OF_MONTH);
      int hour = date.get(Calendar.HOUR_OF_DAY);
      int min = date.get(Calendar.MINUTE);
      int sec = date.get(Calendar.SECOND);
      // The offset is in quarter hours. UTC+1 with summer time gives 3600000 / 1000 / 60 / 15 = 4,
      // plus 4 from DST_OFFSET = 8.
      int timeZone = date.get(Calendar.ZONE_OFFSET) / 1000 / 60 / 15;
      timeZone += date.get(Calendar.DST_OFFSET) / 1000 / 60 / 15;

      packDateTime(timeStamp, weekDay, year, month, day, hour, min, sec,
        timeZone);

    } else {
      // Packing stops here, but any bytes already written stay in the stream.
      throw new AnucDataException("Errorn in frpc bin marschaller: " +
        "Uknown type to marschall!!! - " + item.toString(), null);
    }
  }

  @Override
  public void flush(OutputStream output) throws IOException,
      AnucDataException {
    // mWriter is set only while flush runs. The pack methods need it, so calling them outside
    // flush throws NullPointerException.
    mWriter = output;
    // The order is fixed: magic, then the method call, then each parameter in turn.
    packMagic();
    packMethodCall(mFrpcMethod);
    // An array passed alone as the varargs becomes the parameter list itself, not a single array
    // parameter.
    for (Object param : mParams) {
      packItem(param);
    }
    mWriter = null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void fillRequestHeaders(Map<String, String> requestHeaders,
    Map<String, String> requestCookies) {
    // super runs first so this Content-Type replaces any value it set.
    super.fillRequestHeaders(requestHeaders, requestCookies);
    requestHeaders.put("Content-Type", FRPC_CONTENT_TYPE);
  }

  @Override
  public boolean checkHttpStatus(int status, String statusMessage){
    return (status == 200);
  }
}
