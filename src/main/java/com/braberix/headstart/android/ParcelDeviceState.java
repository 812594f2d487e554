/*
 * Carries an eft DeviceState across Android process boundaries as a Parcelable. The nested Creator
 * both writes and reads the three fields, so their order is kept in one place.
 */
package com.braberix.headstart.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.braberix.headstart.eft.DeviceState;

/**
 * Wire format: state code, status message, then the cancel-allowed flag as an int.
 */
public class ParcelDeviceState implements Parcelable {

    /**
     * Android looks up this public static field named CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator CREATOR = new Creator();

    private DeviceState deviceState;

    public ParcelDeviceState(DeviceState deviceState) {
        this.deviceState = deviceState;
    }

    @Override
    public int describeContents() {
        // Nothing in the parcel is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        CREATOR.writeToParcel(this, parcel, i);
    }

    public DeviceState getResult(){
        return deviceState;
    }

    public static class Creator implements android.os.Parcelable.Creator<ParcelDeviceState> {

        @Override
        public ParcelDeviceState createFromParcel(Parcel parcel) {
            int state = parcel.readInt();
            String statusMessage = parcel.readString();
            // Any non-zero value reads back as true. The writer only ever writes 1 or 0.
            boolean cancelAllowed = parcel.readInt() != 0;
            return new ParcelDeviceState(new DeviceState(state, statusMessage, cancelAllowed));
        }

        /**
         * Must write in the order createFromParcel reads: int, string, int. A change on one side
         * alone shifts every later field.
         */
        public void writeToParcel(ParcelDeviceState formParcelable, Parcel parcel, int i) {
            parcel.writeInt(formParcelable.deviceState.getState());
            parcel.writeString(formParcelable.deviceState.getStatusMessage());
            parcel.writeInt(formParcelable.deviceState.isCancelAllowed() ? 1 : 0);
        }

        @Override
        public ParcelDeviceState[] newArray(int i) {
            return new ParcelDeviceState[i];
        }
    }
}
