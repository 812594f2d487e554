package com.braberix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.MapXmlWriter;
import com.braberix.util.io.codec.PropertiesCodec;
import com.braberix.util.net.HostPort;

import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

public class UtilTest {

    @Test
    public void byteArrayOutputStreamGrowsAndKeepsItsPosition() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(new byte[]{7, 7, 7}, 1);
        out.write(1);
        out.write(new byte[]{2, 3, 4, 5}, 1, 3);
        assertArrayEquals(new byte[]{7, 1, 3, 4, 5}, out.toByteArray());
        assertEquals(6, out.getBuffer().length);
        assertTrue(out.endsWith(new byte[]{4, 5}));
        assertFalse(out.endsWith(new byte[]{3, 5}));
        assertFalse(out.endsWith(new byte[6]));
        out.setPosition(2);
        assertEquals("\u0007\u0001", out.toString("US-ASCII"));
        java.io.ByteArrayOutputStream target = new java.io.ByteArrayOutputStream();
        out.writeTo(target);
        assertArrayEquals(new byte[]{7, 1}, target.toByteArray());
        out.reset();
        assertTrue(out.isEmpty());
        assertThrows(IllegalArgumentException.class, () -> out.setPosition(7));
        assertThrows(IllegalArgumentException.class, () -> new ByteArrayOutputStream(new byte[2], 3));
        assertThrows(IllegalArgumentException.class, () -> new ByteArrayOutputStream((byte[]) null));
    }

    @Test
    public void mapXmlWriterSkipsEmptyValues() throws IOException {
        Map data = new LinkedHashMap();
        data.put("CustomerReference", "ref<1>");
        data.put("BudgetNumber", "");
        data.put("Other", null);
        String xml = MapXmlWriter.toXml(data);
        assertTrue(xml, xml.startsWith("<?xml version='1.0' encoding='UTF-8' ?>"));
        assertTrue(xml, xml.endsWith("<FinancialTransactionRequest><CustomerReference>ref&lt;1&gt;</CustomerReference>"
                + "</FinancialTransactionRequest>"));
        data.remove("CustomerReference");
        assertNull(MapXmlWriter.toXml(data));
    }

    @Test
    public void localizedMessagesReadATableWithVariantsAndArguments() {
        LocalizedMessages messages = new LocalizedMessages("/messages.properties", new PropertiesCodec("UTF-8", "="));
        assertEquals("Hello Ann, you owe 5", messages.format("greeting", "Ann", Integer.valueOf(5)));
        Hashtable names = new Hashtable();
        names.put("name", "Bob");
        assertEquals("Dear Bob", messages.format("named", names));
        assertArrayEquals(new String[]{"a", "b", "c"}, messages.getStringArray("list"));
        assertEquals("", messages.getString("empty"));
        assertEquals("missing", messages.getString("missing"));
        assertTrue(messages.hasKey("named"));
        assertEquals('H', messages.getChar("greeting"));

        messages.setVariant("de");
        assertEquals("Hallo Ann", messages.format("greeting", "Ann"));
        assertFalse(messages.hasKey("named"));

        LocalizedMessages absent = new LocalizedMessages("/absent.properties", new PropertiesCodec("UTF-8", "="));
        assertEquals("greeting", absent.getString("greeting"));
        assertFalse(absent.hasKey("greeting"));
    }

    @Test
    public void stringSubstitutorResolvesIndexesNamesAndEscapes() {
        assertEquals("{x} 2 1", StringSubstitutor.substitute("{{x} {1} {0}", new Object[]{"1", "2"}));
        assertEquals("v name a{", StringSubstitutor.substitute("[k] name a{[dropped", '[', ']', table("k", "v")));
        assertEquals("x", StringSubstitutor.substitute("{x}", new Hashtable()));
        assertThrows(NumberFormatException.class, () -> StringSubstitutor.substitute("{a}", new Object[0]));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> StringSubstitutor.substitute("{3}", new Object[0]));
    }

    private static Hashtable table(String key, String value) {
        Hashtable table = new Hashtable();
        table.put(key, value);
        return table;
    }

    @Test
    public void vectorUtilsSortDescribeAndCopy() {
        Vector vector = VectorUtils.toVector(new Object[]{"pear", "apple", "fig", "apple", "kiwi"});
        VectorUtils.sort(vector, new StringComparator());
        assertEquals("Vector [apple, apple, fig, kiwi, pear]", VectorUtils.describe(vector));
        assertEquals("Vector []", VectorUtils.describe(new Vector()));
        assertEquals("null", VectorUtils.describe(null));
        Object[] two = VectorUtils.copyInto(vector, new Object[2]);
        assertArrayEquals(new Object[]{"apple", "apple"}, two);
        assertEquals(5, VectorUtils.toArray(vector).length);
    }

    @Test
    public void sleepAtLeastWaitsTheWholeTime() {
        long start = System.nanoTime();
        ThreadUtils.sleepAtLeast(30);
        assertTrue(System.nanoTime() - start >= 30000000L);
    }

    @Test
    public void hostPortChecksItsPortAndComparesByValue() {
        HostPort a = new HostPort("a", 80);
        assertEquals(new HostPort("a", 80), a);
        assertFalse(a.equals(new HostPort("a", 81)));
        assertEquals(3087, a.hashCode());
        assertEquals("a:80", a.toString());
        assertEquals("", new HostPort((java.net.InetAddress) null, 1).getHost());
        assertThrows(IllegalArgumentException.class, () -> new HostPort("a", 65536));
        assertThrows(IllegalArgumentException.class, () -> a.setPort(-1));
        assertThrows(IllegalArgumentException.class, () -> new HostPort((String) null, 1));
    }
}
