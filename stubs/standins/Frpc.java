/*
 * Stand-in side of the backend's wire format: a FastRPC 2.1 binary codec for the server (decodes method calls,
 * encodes responses and faults). Values: int -> Long, bool -> Boolean, double -> Double, string -> String,
 * datetime <-> Date, binary -> byte[], struct <-> Map, array <-> List, null.
 */
package standins;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

final class Frpc {
    private static final byte[] MAGIC = {(byte) 0xCA, 0x11, 0x02, 0x01};

    /** A decoded method call. */
    static final class Call {
        final String method;
        final List<Object> params = new ArrayList<>();

        Call(String method) {
            this.method = method;
        }
    }

    private final byte[] in;
    private int pos;

    private Frpc(byte[] in) {
        this.in = in;
    }

    static Call decodeCall(byte[] body) {
        Frpc r = new Frpc(body);
        if (body.length < 6 || body[0] != MAGIC[0] || body[1] != MAGIC[1] || (body[4] & 0xFF) != 0x68) {
            throw new IllegalArgumentException("not a FastRPC call");
        }
        r.pos = 5;
        Call call = new Call(r.text(r.u8()));
        while (r.pos < body.length) {
            call.params.add(r.value());
        }
        return call;
    }

    private int u8() {
        return in[pos++] & 0xFF;
    }

    private long le(int n) {
        long v = 0;
        for (int i = 0; i < n; i++) {
            v |= (long) u8() << (8 * i);
        }
        return v;
    }

    private String text(int n) {
        String s = new String(in, pos, n, StandardCharsets.UTF_8);
        pos += n;
        return s;
    }

    private Object value() {
        int b = u8(), add = b & 7;
        switch (b >> 3) {
            case 2: return (add & 1) != 0;
            case 3: return Double.longBitsToDouble(le(8));
            case 4: return text((int) le(add + 1));
            case 5: pos += 1; long ts = le(4); pos += 5; return new Date(ts * 1000);
            case 6: int n = (int) le(add + 1); byte[] bytes = java.util.Arrays.copyOfRange(in, pos, pos + n); pos += n; return bytes;
            case 7: return le(add + 1);
            case 8: return -le(add + 1);
            case 10: {
                Map<String, Object> m = new LinkedHashMap<>();
                for (long i = le(add + 1); i > 0; i--) {
                    String k = text(u8());
                    m.put(k, value());
                }
                return m;
            }
            case 11: {
                List<Object> l = new ArrayList<>();
                for (long i = le(add + 1); i > 0; i--) {
                    l.add(value());
                }
                return l;
            }
            case 12: return null;
            default: throw new IllegalArgumentException("FastRPC type " + b);
        }
    }

    static byte[] encodeResponse(Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(MAGIC, 0, 4);
        out.write(0x70);
        write(out, value);
        return out.toByteArray();
    }

    static byte[] encodeFault(int code, String message) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(MAGIC, 0, 4);
        out.write(0x78);
        write(out, code);
        write(out, message);
        return out.toByteArray();
    }

    /** Writes the type byte with its length-of-length and then v in as few little-endian bytes as it needs. */
    private static void typed(ByteArrayOutputStream out, int type, long v) {
        int n = 1;
        while (n < 8 && (v >>> (8 * n)) != 0) {
            n++;
        }
        out.write(type | (n - 1));
        for (int i = 0; i < n; i++) {
            out.write((int) (v >>> (8 * i)));
        }
    }

    @SuppressWarnings("unchecked")
    private static void write(ByteArrayOutputStream out, Object v) {
        if (v == null) {
            out.write(0x60);
        } else if (v instanceof Boolean) {
            out.write(0x10 | ((Boolean) v ? 1 : 0));
        } else if (v instanceof Integer || v instanceof Long) {
            long l = ((Number) v).longValue();
            typed(out, l >= 0 ? 0x38 : 0x40, Math.abs(l));
        } else if (v instanceof Double) {
            out.write(0x18);
            long bits = Double.doubleToLongBits((Double) v);
            for (int i = 0; i < 8; i++) {
                out.write((int) (bits >>> (8 * i)));
            }
        } else if (v instanceof String || v instanceof byte[]) {
            byte[] b = v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8) : (byte[]) v;
            typed(out, v instanceof String ? 0x20 : 0x30, b.length);
            out.write(b, 0, b.length);
        } else if (v instanceof Date) {
            writeDate(out, (Date) v);
        } else if (v instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) v;
            typed(out, 0x50, m.size());
            for (Map.Entry<String, Object> e : m.entrySet()) {
                byte[] k = e.getKey().getBytes(StandardCharsets.UTF_8);
                out.write(k.length);
                out.write(k, 0, k.length);
                write(out, e.getValue());
            }
        } else if (v instanceof List) {
            List<Object> l = (List<Object>) v;
            typed(out, 0x58, l.size());
            for (Object o : l) {
                write(out, o);
            }
        } else {
            throw new IllegalArgumentException("no FastRPC type for " + v.getClass());
        }
    }

    /** Datetime: zone 0 (UTC), unix time in 4 bytes, then the UTC fields packed into 40 bits. */
    private static void writeDate(ByteArrayOutputStream out, Date d) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(d);
        long ts = d.getTime() / 1000;
        long bits = (c.get(Calendar.DAY_OF_WEEK) - 1) | (long) c.get(Calendar.SECOND) << 3 | (long) c.get(Calendar.MINUTE) << 9
                | (long) c.get(Calendar.HOUR_OF_DAY) << 15 | (long) c.get(Calendar.DAY_OF_MONTH) << 20
                | (long) (c.get(Calendar.MONTH) + 1) << 25 | (long) (c.get(Calendar.YEAR) - 1600) << 29;
        out.write(0x28);
        out.write(0);
        for (int i = 0; i < 4; i++) {
            out.write((int) (ts >>> (8 * i)));
        }
        for (int i = 0; i < 5; i++) {
            out.write((int) (bits >>> (8 * i)));
        }
    }
}
