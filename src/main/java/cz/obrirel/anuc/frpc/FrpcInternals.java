package cz.obrirel.anuc.frpc;

/**
 * FastRPC binary protocol constants. A value starts with one byte: its type in the high five bits
 * and, for sized types, the number of length bytes minus one in the low three.
 */
class FrpcInternals {

  /** Magic bytes and protocol version 2.1, which the encoder writes */
  static final byte[] MAGIC_NUMBER = {(byte) 0xCA, (byte) 0x11, 2, 1};

  static final int TYPE_INT = 1;
  static final int TYPE_BOOL = 2;
  static final int TYPE_DOUBLE = 3;
  static final int TYPE_STRING = 4;
  static final int TYPE_DATETIME = 5;
  static final int TYPE_BINARY = 6;
  static final int TYPE_INT8P = 7;
  static final int TYPE_INT8N = 8;
  static final int TYPE_STRUCT = 10;
  static final int TYPE_ARRAY = 11;
  static final int TYPE_NULL = 12;
  static final int TYPE_RESPONSE = 14;
  static final int TYPE_FAULT = 15;
}
