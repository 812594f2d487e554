package com.braberix.headstart.api;

import com.braberix.util.Assert;

import java.util.Collection;
import java.util.Hashtable;

/**
 * Represents a device type and name, plus type specific attributes.
 */
public class DeviceDescriptor {

    /** Attribute key for a COM device descriptor */
    public static final String DEVICE_TYPE_COM = "COM";
    
    /** Attribute key for a USB device descriptor */
    public static final String DEVICE_TYPE_USB = "USB";
    
    /** Attribute key for a BT device descriptor */
    public static final String DEVICE_TYPE_BT = "BT";
    
    private final String type;

    private final String name;

    private final Hashtable<String, String> attributes;

    /**
     * Constructs a DeviceDescriptor with a device type and name. The supported device types are enumerated in the
     * DeviceDescriptor.DEVICE_TYPE_* fields.
     * 
     * @param type the device type.
     * @param name the device name.
     */
    public DeviceDescriptor(final String type, final String name) {
        // Both checks run before any field is used, so getType, typeIs and hashCode can rely on
        // non-null type and name.
        Assert.notNull(type);
        this.type = type;
        Assert.notNull(name);
        this.name = name;
        // Hashtable refuses null keys and values, which matches the null checks in setAttribute.
        this.attributes = new Hashtable<String,String>();
    }

    /**
     * Returns the device type
     * 
     * @return the device type
     */
    public String getType() {
        return type;
    }

    /**
     * Checks whether device type is equal to the value passed. It ignores case. This is a helper method.
     * 
     * @param typeToCompare
     *            the String to check against the device type.
     * @return returns true if both values are equal
     */
    public boolean typeIs(String typeToCompare) {
        // Case is ignored here, but equals compares type case sensitively, so "bt" and "BT" pass
        // typeIs yet give unequal descriptors.
        return type.equalsIgnoreCase(typeToCompare);
    }

    /**
     * Returns the device name.
     * 
     * @return the device name.
     */
    public String getName() {
        return name;
    }

    /**
     * Adds an attribute to the device descriptor.
     * 
     * @param key
     *            the attribute key
     * @param value
     *            the attribute value
     */
    public void setAttribute(final String key, final String value) {
        Assert.notNull(key);
        Assert.notNull(value);
        attributes.put(key, value);
    }

    /**
     * Returns an attribute from the device descriptor.
     * 
     * @param key
     *            the attribute key.
     * @return the attribute value.
     */
    public String getAttribute(final String key) {
        // Returns null for a key that was never set or has been cleared.
        return attributes.get(key);
    }

    /**
     * Deletes an attribute
     * 
     * @param key
     *            of the attribute to delete
     */
    public void clearAttribute(final String key) {
        attributes.remove(key);
    }

    /**
     * Returns a collection keys. You can use it to convert them to an array or similar
     * 
     * @return a collection keys.
     */
    public Collection attributes() {
        // This is a live view of the keys, so clearAttribute called while iterating over it
        // changes what the iteration sees.
        return attributes.keySet();
    }

    /**
     * Returns a string with a human readable representation of this device descriptor.
     * 
     * @return a string instance.
     */
    public String toString() {
        return "DeviceDescriptor {type='" + type + "', name='" + name + "', attributes=" + attributes + "}";
    }

    /**
     * Returns a hash code computed from the device name and type.
     */
    public int hashCode() {
        // Only name and type feed the hash, matching equals; attributes never affect equality or
        // hashing.
        final int prime = 31;
        int result = 1;
        result = (prime * result) + ((this.name == null) ? 0 : this.name.hashCode());
        result = (prime * result) + ((this.type == null) ? 0 : this.type.hashCode());
        return result;
    }

    /**
     * Checks for device type and name equality with the target object. Returns true if the target object is another
     * DeviceDescriptor of the same type with the same name. Device type comparison is case sensitive.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DeviceDescriptor other = (DeviceDescriptor) obj;
        // The null branches cannot be reached through the constructor, which rejects null name and
        // type.
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (type == null) {
            if (other.type != null) {
                return false;
            }
        } else if (!type.equals(other.type)) {
            return false;
        }
        return true;
    }
}
