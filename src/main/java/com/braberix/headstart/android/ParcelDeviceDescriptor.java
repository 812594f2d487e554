/*
 * Wraps a DeviceDescriptor so it can be passed between Android components as a Parcelable. The
 * nested Creator both writes and reads the parcel, so writeToParcel and createFromParcel must keep
 * the same field order: type, name, attribute count, then the key array and the value array.
 */
package com.braberix.headstart.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.braberix.headstart.api.DeviceDescriptor;

import java.util.Collection;

public class ParcelDeviceDescriptor implements Parcelable {

    public static final Creator CREATOR = new Creator();
    private DeviceDescriptor deviceDescriptor;

    public ParcelDeviceDescriptor(DeviceDescriptor deviceDescriptor) {
        this.deviceDescriptor = deviceDescriptor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        CREATOR.writeToParcel(this, parcel, i);
    }

    public DeviceDescriptor getResult(){
        return deviceDescriptor;
    }

    public static class Creator implements android.os.Parcelable.Creator<ParcelDeviceDescriptor> {

        @Override
        public ParcelDeviceDescriptor createFromParcel(Parcel parcel) {


            String type = parcel.readString();
            String name = parcel.readString();
            // The writer writes zero here for both an empty attribute collection and a null one.
            int count = parcel.readInt();

            DeviceDescriptor res = new DeviceDescriptor(type, name);


            // The key and value arrays are in the parcel only when the count is positive, as on
            // the write side, and readStringArray needs arrays already sized to the written
            // length.
            if (count > 0) {
                String[] keys = new String[count];
                parcel.readStringArray(keys);

                String[] values = new String[count];
                parcel.readStringArray(values);

                for (int i = 0; i < keys.length; i++) {
                    res.setAttribute(keys[i], values[i]);
                }
            }

            return new ParcelDeviceDescriptor(res);
        }

        public void writeToParcel(ParcelDeviceDescriptor formParcelable, Parcel parcel, int i) {
            parcel.writeString(formParcelable.deviceDescriptor.getType());
            parcel.writeString(formParcelable.deviceDescriptor.getName());

            Collection<String> attributesKeys = formParcelable.deviceDescriptor.attributes();
            if(attributesKeys != null){
                parcel.writeInt(attributesKeys.size());
                // For attributes {a, b} the parcel gets 2, then [a, b], then their values in the
                // same order, so index i pairs each key with its value on read.
                if(attributesKeys.size() > 0){
                    String[] keys = new String[attributesKeys.size()];
                    String[] values = new String[attributesKeys.size()];

                    int count = 0;
                    for (String key: attributesKeys){
                        keys[count] = key;
                        values[count] = formParcelable.deviceDescriptor.getAttribute(key);
                        count++;
                    }

                    parcel.writeStringArray(keys);
                    parcel.writeStringArray(values);
                }
            } else {
                // A null attribute collection is written as count 0, so it comes back as a
                // descriptor with no attributes set.
                parcel.writeInt(0);
            }
        }

        @Override
        public ParcelDeviceDescriptor[] newArray(int i) {
            return new ParcelDeviceDescriptor[i];
        }
    }
}
