/*
 * Looks up message strings by key in a table loaded from a named resource, and formats them with
 * positional or named arguments. The table is loaded lazily on first lookup through a buffered
 * resource channel using the given ResourceFormat, and is kept in a static cache shared by every
 * instance and keyed by the resource name. Changing the variant changes the resource name and
 * drops the instance's table, so the next lookup loads or reuses another one. A failed load or a
 * missing key makes lookups fall back to the key itself.
 */
package com.braberix.util;

import com.braberix.util.io.BufferedDataSource;
import com.braberix.util.io.ResourceDataSource;
import com.braberix.util.io.ResourceFormat;
import com.braberix.util.io.StreamDataChannel;
import com.braberix.util.io.WrappingDataCodec;

import java.util.Hashtable;

public class LocalizedMessages {
    /**
     * Keyed by the full resource name from buildResourceName, so instances with the same base name
     * and variant share one table.
     */
    private static final Hashtable cache = new Hashtable();

    private String variant;
    private Hashtable table;
    private final String baseName;
    private final ResourceFormat resourceFormat;

    public LocalizedMessages(String baseName, ResourceFormat format, String variant) {
        super();
        this.baseName = baseName;
        this.resourceFormat = format;
        setVariant(variant);
    }

    public LocalizedMessages(String baseName, ResourceFormat format) {
        this(baseName, format, null);
    }

    public String getBaseName() {
        return baseName;
    }

    public String getVariant() {
        return variant;
    }

    public void setVariant(String newVariant) {
        this.variant = newVariant;
        // Clearing the table makes the next lookup rebuild the resource name with the new variant.
        this.table = null;
    }

    public Object getObject(String id) {
        Object ret;
        try {
            ret = getTable().get(id);
        } catch (Exception ex) {
            // If loading throws, table stays null, so every later lookup tries the load again.
            ret = id;
        }
        return ret;
    }

    public String getString(String id) {
        Object obj = getObject(id);
        // A key missing from the table gives null from get, so the key itself is returned.
        return obj != null ? obj.toString() : id;
    }

    public String format(String id, Object[] args) {
        return StringSubstitutor.substitute(getString(id), args);
    }

    public String format(String id, Hashtable args) {
        return StringSubstitutor.substitute(getString(id), args);
    }

    public String format(String id, Object arg0) {
        return format(id, new Object[]{arg0});
    }

    public String format(String id, Throwable arg0) {
        // Uses the throwable's message, or its toString when the message is null, as argument 0.
        return format(id, new Object[]{arg0.getMessage() != null ? arg0.getMessage() : arg0.toString()});
    }

    public String format(String id, Object arg0, Object arg1) {
        return format(id, new Object[]{arg0, arg1});
    }

    public String format(String id, Object arg0, Object arg1, Object arg2) {
        return format(id, new Object[]{arg0, arg1, arg2});
    }

    public String[] getStringArray(String id) {
        String[] ret;
        try {
            ret = StringTools.split(getString(id), ",", true);
        } catch (Exception ex) {
            ret = new String[]{id};
        }
        return ret;
    }

    public char getChar(String id) {
        // Throws if the message is empty, since there is no first character.
        return getString(id).charAt(0);
    }

    public boolean hasKey(String id) {
        boolean ret;
        try {
            ret = getTable().containsKey(id);
        } catch (Exception ex) {
            // A table that fails to load counts as having no keys.
            ret = false;
        }
        return ret;
    }

    private Hashtable getTable() throws Exception {
        if (table == null) {
            table = loadTable();
        }
        return table;
    }

    protected Hashtable loadTable() throws Exception {
        final String name = buildResourceName();
        // Checked before reading, so each resource name is read at most once while it stays
        // cached.
        Hashtable ret = (Hashtable) cache.get(name);
        if (ret == null) {
            StreamDataChannel ch = new StreamDataChannel(new BufferedDataSource(new ResourceDataSource(name),
                    2048), new WrappingDataCodec(null, resourceFormat));
            ret = (Hashtable) ch.read();
            cache.put(name, ret);
        }
        return ret;
    }

    protected String buildResourceName() {
        String name;
        // The variant is used only when StringTools.isValidString accepts it; otherwise the base
        // name is the resource name.
        if (!StringTools.isValidString(variant)) {
            name = baseName;
        } else {
            int idx = baseName.lastIndexOf('.');
            // With no dot, or only a leading dot, the variant is appended after an underscore:
            // "messages" with "de" gives "messages_de".
            if (idx == -1 || idx == 0) {
                name = baseName + '_' + variant;
            } else {
                // The variant goes straight before the last dot, with no separator: "messages.res"
                // with "de" gives "messagesde.res".
                name = baseName.substring(0, idx) + variant + baseName.substring(idx);
            }
        }
        return name;
    }
}
