/*
 * Moves an XMLCommandResult, including its BluetoothInformation, across a Parcel. The writer
 * flattens booleans to single bytes and writes defaults for a missing btInfo or missing Bluetooth
 * fields. The reader builds a fresh BluetoothInformation from those values, read in the same
 * order.
 */
package com.braberix.headstart.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.braberix.headstart.api.BluetoothInformation;
import com.braberix.headstart.api.XMLCommandResult;

public class ParcelXmlCommandResult implements Parcelable {

    public static final Creator CREATOR = new Creator();
    private XMLCommandResult result;

    public ParcelXmlCommandResult(XMLCommandResult res) {
        this.result = res;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        CREATOR.writeToParcel(this, parcel, i);
    }

    public XMLCommandResult getResult(){
        return result;
    }

    public static class Creator implements android.os.Parcelable.Creator<ParcelXmlCommandResult> {

        @Override
        public ParcelXmlCommandResult createFromParcel(Parcel parcel) {

            int type = parcel.readInt();
            String statusMessage = parcel.readString();
            String serialNumber = parcel.readString();
            int batteryStatus = parcel.readInt();
            int batteryMv = parcel.readInt();
            // Booleans are encoded as one byte, 0x01 for true and 0x00 for false; any other byte
            // reads back as false.
            boolean batteryCharging = parcel.readByte() == 0x01;
            boolean externalPower = parcel.readByte() == 0x01;

            // A BluetoothInformation is created on every read, even when the written result had
            // none.
            BluetoothInformation btInfo = new BluetoothInformation();
            btInfo.bTReconnectRequired = parcel.readByte() == 0x01;
            btInfo.bluetoothName = parcel.readString();
            btInfo.oldBluetoothName = parcel.readString();

            XMLCommandResult result = new XMLCommandResult(type, btInfo, statusMessage, serialNumber, batteryStatus, batteryMv, batteryCharging, externalPower);

            return new ParcelXmlCommandResult(result);
        }

        public void writeToParcel(ParcelXmlCommandResult parcelable, Parcel parcel, int i) {
            parcel.writeInt((parcelable.result).type);
            parcel.writeString(parcelable.result.statusMessage);
            parcel.writeString(parcelable.result.serialNumber);
            parcel.writeInt(parcelable.result.batteryStatus);
            parcel.writeInt(parcelable.result.batteryMv);
            parcel.writeByte((byte) (parcelable.result.batteryCharging ? 0x01 : 0x00));
            parcel.writeByte((byte) (parcelable.result.externalPower ? 0x01 : 0x00));

            // bTReconnectRequired is a nullable Boolean; null, or a missing btInfo, is written as
            // 0x00 and so reads back as false rather than null.
            if(parcelable.result.btInfo != null && parcelable.result.btInfo.bTReconnectRequired != null){
                parcel.writeByte((byte)(parcelable.result.btInfo.bTReconnectRequired ? 0x01 : 0x00));

            } else {
                parcel.writeByte((byte)0x00);
            }

            // A missing name is written as an empty string, so after a round trip bluetoothName
            // and oldBluetoothName are empty instead of null.
            if(parcelable.result.btInfo != null && parcelable.result.btInfo.bluetoothName != null){
                parcel.writeString(parcelable.result.btInfo.bluetoothName);
            } else {
                parcel.writeString("");
            }

            if(parcelable.result.btInfo != null && parcelable.result.btInfo.oldBluetoothName != null){
                parcel.writeString(parcelable.result.btInfo.oldBluetoothName);
            } else {
                parcel.writeString("");
            }
        }

        @Override
        public ParcelXmlCommandResult[] newArray(int i) {
            return new ParcelXmlCommandResult[i];
        }
    }
}
