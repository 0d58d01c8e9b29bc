package cz.obrirel.anuc;

import static cz.obrirel.anuc.AnucTesting.*;
import static org.junit.Assert.*;

import cz.obrirel.anuc.exceptions.AnucCancelException;
import cz.obrirel.anuc.exceptions.AnucConnectionException;
import cz.obrirel.anuc.exceptions.AnucDataException;
import cz.obrirel.anuc.exceptions.AnucException;
import cz.obrirel.anuc.exceptions.AnucExceptions.ElementAtIndexNullException;
import cz.obrirel.anuc.exceptions.AnucExceptions.ElementWithKeyNullException;
import cz.obrirel.anuc.exceptions.AnucExceptions.NoElementOfTypeAtIndex;
import cz.obrirel.anuc.exceptions.AnucExceptions.NoElementOfTypeWithName;
import cz.obrirel.anuc.exceptions.AnucExceptions.NoElementWithName;
import cz.obrirel.anuc.frpc.FrpcException;
import cz.obrirel.anuc.frpc.FrpcResponseData;
import cz.obrirel.anuc.frpc.FrpcUnmarschaller;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.junit.Test;

/** The FRPC decoder: every type the encoder writes, other protocol versions, faults and bad bodies. */
public class FrpcUnmarschallerTest {

    private static AnucStruct decode(byte[] body) throws AnucException {
        return ((FrpcResponseData) new FrpcUnmarschaller().unmarschallData(new ByteArrayInputStream(body), null)).data;
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void decodesWhatTheEncoderWritesWithTypedGetters() throws Exception {
        GregorianCalendar when = new GregorianCalendar(2021, Calendar.JULY, 14, 18, 5, 9);
        HashMap<String, Object> nested = new HashMap<>();
        nested.put("k", "v");
        HashMap<String, Object> sent = new LinkedHashMap<>();
        sent.put("small", 42);
        sent.put("negative", -70000);
        sent.put("big", 1L << 40);
        sent.put("real", 2.5);
        sent.put("yes", true);
        sent.put("text", "Žluťoučký kůň");
        sent.put("bytes", new byte[] {1, 2, 3});
        sent.put("when", when);
        sent.put("list", Arrays.asList(7, "x", null));
        sent.put("nested", nested);
        sent.put("nothing", null);
        AnucStruct got = decode(echo(encode("m", sent))).getStruct("m");

        assertEquals(42L, got.getLong("small"));
        assertEquals(-70000, got.getInt("negative"));
        assertEquals(1L << 40, got.getLong("big"));
        assertEquals(42.0, got.getDouble("small"), 0);
        assertEquals(2.5, got.getDouble("real"), 0);
        assertTrue(got.getBoolean("yes"));
        assertEquals("Žluťoučký kůň", got.getString("text"));
        assertEquals(ByteBuffer.wrap(new byte[] {1, 2, 3}), got.getByteBuffer("bytes"));
        assertEquals(when.getTimeInMillis(), got.getDateTime("when").getTimeInMillis());
        AnucArray list = got.getArray("list");
        assertEquals(3, list.getLength());
        assertEquals("x", list.getString(1));
        assertEquals(5, list.getInt(2, 5));
        assertEquals("v", got.getStruct("nested").getString("k"));
        assertEquals(sent.keySet(), got.getKeys());
        assertEquals(got.toString(), decode(echo(encode("m", got))).getStruct("m").toString());

        // a default stands for a missing key or a null only; a value of another type throws
        assertEquals("d", got.getString("nothing", "d"));
        assertEquals(-1, got.getInt("absent", -1));
        assertThrows(ElementWithKeyNullException.class, () -> got.getString("nothing"));
        assertThrows(NoElementWithName.class, () -> got.getString("absent"));
        assertThrows(NoElementOfTypeWithName.class, () -> got.getString("small", "d"));
        assertThrows(NoElementOfTypeWithName.class, () -> got.getInt("big"));
        assertThrows(ElementAtIndexNullException.class, () -> list.getInt(2));
        assertThrows(NoElementOfTypeAtIndex.class, () -> list.getInt(1, 0));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> list.getInt(3, 0));
    }

    @Test
    public void decodesOtherVersionsAndDateFields() throws Exception {
        // 1.0 sends a signed int, 3.0 a zigzag one
        assertEquals(-2, decode(bytes(0xCA, 0x11, 1, 0, 0x70, 0x50, 1, 1, 'n', 0x09, 0xFE, 0xFF)).getInt("n"));
        assertEquals(-2, decode(bytes(0xCA, 0x11, 3, 0, 0x70, 0x50, 1, 1, 'n', 0x08, 0x03)).getInt("n"));
        // with a unix time of -1 the packed date fields count
        GregorianCalendar when = new GregorianCalendar(2021, Calendar.JULY, 14, 18, 5, 9);
        byte[] body = echo(encode("t", when));
        Arrays.fill(body, 11, 15, (byte) 0xFF);
        assertEquals(when.getTimeInMillis(), decode(body).getDateTime("t").getTimeInMillis());
    }

    @Test
    public void faultsAndBadBodies() throws Exception {
        try {
            decode(bytes(0xCA, 0x11, 2, 1, 0x78, 0x39, 0xF4, 0x01, 0x20, 3, 'e', 'r', 'r'));
            fail();
        } catch (FrpcException e) {
            assertEquals(500, e.getStatus());
            assertEquals("err", e.getStatusMessage());
        }
        assertThrows(AnucDataException.class, () -> decode("<html>".getBytes()));
        assertThrows(AnucDataException.class, () -> decode(bytes(0xCA, 0x11, 2, 1, 0x70, 0x20, 5, 'a')));
        assertThrows(AnucDataException.class, () -> decode(bytes(0xCA, 0x11, 2, 1, 0x70, 0x20, 1, 'a')));
        assertThrows(AnucDataException.class, () -> decode(bytes(0xCA, 0x11, 2, 1, 0x70, 0x48)));

        FrpcUnmarschaller unmarschaller = new FrpcUnmarschaller();
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("reset");
            }
        };
        assertThrows(AnucConnectionException.class, () -> unmarschaller.unmarschallData(broken, null));
        unmarschaller.cancel();
        assertThrows(AnucCancelException.class, () -> unmarschaller.unmarschallData(broken, null));
    }
}
