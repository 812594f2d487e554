/*
 * Defines a request that carries a date-time, sent as the digits yyyyMMddHHmmss packed by BcdCodec
 * into one body block. write formats the date with formatDateTime and BCD-encodes it. read
 * BCD-decodes the block and rebuilds a Date with parseDateTime. Both directions go through
 * Calendar in the default time zone.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.IOTools;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.codec.BcdCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

public class InitializationRequest extends Message {
	public static final Class TYPE = new InitializationRequest(null).getClass();

	public final Date systemDateTime; //NOSONAR

	public InitializationRequest(Date systemDateTime) {
		this.systemDateTime = systemDateTime;
	}

	@Override
	public String toString() {
		return "InitializationRequest{" +
				"systemDateTime=" + systemDateTime +
				'}';
	}

	public static class InitializationRequestCodec implements DataCodec {

		public Object read(InputStream inputStream) throws IOException {
			byte[] data = BytesCodec.readBytes(inputStream);
			// A short or non-numeric digit string makes parseDateTime throw, and the catch turns
			// that into the IOException from IOTools.ioException.
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				String dateTimeString = BcdCodec.readBcd(data.length, bais);
				Date dateTime = parseDateTime(dateTimeString);
				return new InitializationRequest(dateTime);
			} catch (Exception ste) {
				throw IOTools.ioException(ste);
			}
		}

		public void write(Object o, OutputStream outputStream) throws IOException {
			InitializationRequest request = (InitializationRequest) o;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			String bcdDateTime = formatDateTime(request.systemDateTime);
			BcdCodec.writeBcd(bcdDateTime, baos);
			BytesCodec.writeBlock(baos.getBuffer(), 0, baos.size(), outputStream);
		}

		private String formatDateTime(Date dateTime) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(dateTime);
			int year = calendar.get(Calendar.YEAR);
			// Calendar months start at 0, so 1 is added here to give 1 to 12; parseDateTime
			// subtracts it again.
			int month = 1 + calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int min = calendar.get(Calendar.MINUTE);
			int sec = calendar.get(Calendar.SECOND);

			// Example: 5 March 2024 09:07:03 gives "2024"+"03"+"05"+"09"+"07"+"03" =
			// "20240305090703".
			return twoChars(year) + twoChars(month) + twoChars(day)
					+ twoChars(hour) + twoChars(min) + twoChars(sec);
		}

		/**
		 * Pads a single-digit value with a leading zero, so 7 becomes "07"; longer values, such as
		 * a four-digit year, pass through unchanged.
		 */
		private String twoChars(int value) {
			String result = Integer.toString(value);
			return (result.length() <= 1) ? "0" + result : result;
		}

		/**
		 * Reads fixed positions: the year from characters 0 to 3, then two characters each for
		 * month, day, hour, minute and second, ending at index 14.
		 */
		private Date parseDateTime(String dateTimeString) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, Integer.parseInt(dateTimeString.substring(0, 4)));
			calendar.set(Calendar.MONTH, Integer.parseInt(dateTimeString.substring(4, 6)) - 1);
			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateTimeString.substring(6, 8)));
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateTimeString.substring(8, 10)));
			calendar.set(Calendar.MINUTE, Integer.parseInt(dateTimeString.substring(10, 12)));
			calendar.set(Calendar.SECOND, Integer.parseInt(dateTimeString.substring(12, 14)));
			return calendar.getTime();
		}
	}
}
