/*
 * Builds a UTF-8 XML document with one root element holding an element per map entry whose string
 * value is not empty, using the entry key as the tag name and the value as its text; a map with no
 * such value yields null instead of a document.
 */
package com.braberix.util.io;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.kxml2.io.KXmlSerializer;

public class MapXmlWriter {

    private static final String ROOT_TAG = "FinancialTransactionRequest";

    public static String toXml(Map data) throws IOException {
        String result;
        if (hasValues(data)) {
            KXmlSerializer serializer = new KXmlSerializer();
            StringWriter buffer = new StringWriter();

            serializer.setOutput(buffer);
            serializer.startDocument("UTF-8", null);

            serializer.startTag(null, ROOT_TAG);
            for (Iterator<Entry> i = data.entrySet().iterator(); i.hasNext();) {
                Entry entry = i.next();
                // Null and empty values are skipped, matching the check in hasValues, so no
                // element is written without text.
                if (entry.getValue() != null && !((String) entry.getValue()).isEmpty()) {
                    serializer.startTag(null, (String) entry.getKey());
                    serializer.text((String) entry.getValue());
                    serializer.endTag(null, (String) entry.getKey());
                }
            }
            serializer.endTag(null, ROOT_TAG);

            serializer.endDocument();
            serializer.flush();

            result = buffer.toString();
        } else {
            result = null;
        }

        return result;
    }

    private static Boolean hasValues(Map data) {
        Boolean result = false;
        // Values are treated as strings; the first non-empty one ends the scan.
        for (Iterator<String> i = data.values().iterator(); i.hasNext();) {
            String item = i.next();
            if (item != null && !item.isEmpty()) {
                result = true;
                break;
            }
        }
        return result;
    }


}
