/*
 * Finds printers on the local network over UDP in two passes and returns them as a list sorted by
 * a comparator. search() broadcasts one datagram on port 3289 and collects each 68-byte reply as a
 * LAN printer, taking the IP from the sender and the MAC from the reply. readInfo() then queries
 * each found printer in turn for its number and name. cancel() may be called from another thread;
 * the volatile flag is checked between receives and between printers, and it is never cleared.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NetworkPrinterInfo
{
	// Port
	static final int PORT = 3289;
	// RECV Size
	static final int BUFSIZE = 1024;
	// Cancel flag
	private volatile boolean mIsCancel = false;

	/**
	 * Printer information search.<br>
	 * @return Printer information list.
	 */
	public List<PrinterInfo> search()
	{
		ArrayList<PrinterInfo> response = new ArrayList<PrinterInfo>();
		DatagramSocket socket;
		try
		{
			// The socket binds the same local port it sends to, so if that port is already in use
			// the search returns an empty list.
			socket = new DatagramSocket(PORT);
		}
		catch (SocketException e)
		{
			// If exception occurs, return the empty list.
			return response;
		}

        try
        {
	        // Each receive waits at most 1000 ms, so collecting ends one second after the last
	        // reply arrives.
	        socket.setSoTimeout(1000);
			socket.setBroadcast(true);
        }
        catch (SocketException e)
        {
			socket.close();
			// If exception occurs, return the empty list.
			return response;
        }

        try
        {
	        byte rcvbuf[] = new byte[BUFSIZE];
	        byte sndbuf[] = {};
	
			InetAddress sAddr = InetAddress.getByName("");
			
			DatagramPacket recvPacket = new DatagramPacket(rcvbuf, rcvbuf.length);
			DatagramPacket sendPacket = new DatagramPacket(sndbuf, sndbuf.length, sAddr, PORT);

			socket.send(sendPacket);

			while(!this.mIsCancel)
			{
				try
				{
				    socket.receive(recvPacket);
				}
				catch (SocketTimeoutException e)
				{
					// Timeout.
					break;
				}

				// Replies of any other length are ignored; only the received bytes are copied out
				// of the 1024-byte buffer.
				if (recvPacket.getLength() == 68)
				{
					byte buffer[] = new byte[recvPacket.getLength()];
					System.arraycopy(rcvbuf, 0, buffer, 0, buffer.length);
					if(this.commandCheck(buffer, new byte[] { } ) == true)
					{
						PrinterInfo printerInfo = new PrinterInfo();
						printerInfo.setConnectType(PrinterInfo.ConnectType.CONNECTTYPE_LAN);
						printerInfo.setIp(recvPacket.getAddress().getAddress());
						// The MAC is taken from bytes 54 to 59 of the reply, at offset 6+48.
						byte[] mac = new byte[6];
						for(int i=0;i<mac.length;++i)
						{
							mac[i]=buffer[6+48+i];
						}
						printerInfo.setMac(mac);

						response.add(printerInfo);
					}
				}
			}
			// The cancel operation.
			if(this.mIsCancel)
			{
				// A cancelled search returns the printers found so far, without running readInfo
				// or sorting.
				socket.close();
				// If cancel requested.
				return response;
			}
		}
		catch (IOException e)
		{
			// If exception occurs.
		}

		// An IOException from a send or receive also ends up here, so the printers collected so
		// far are still queried and sorted.
		socket.close();

		// Read Information
		this.readInfo(response);

		Collections.sort(response, new PrinterInfoComparator());

		
		return response;
	}

	/**
	 * Sends each printer a 148-byte query at its IP, with its MAC at bytes 14 to 19. A 147-byte
	 * reply sets the model, the number from byte 16 and the trimmed name from bytes 19 to 146.
	 * Returns false only on a socket setup failure or a cancel, and search ignores the result.
	 */
	private boolean readInfo(ArrayList<PrinterInfo> response)
	{
		DatagramSocket socket;
		boolean result = false;
		try
		{
			socket = new DatagramSocket(PORT);
		}
		catch (SocketException e)
		{
			// If exception occurs, return false.
			return result;
		}
        try
        {
	        // Each printer gets one 500 ms wait; a timeout is an IOException, which skips that
	        // entry and leaves its defaults.
	        socket.setSoTimeout(500);
        }
        catch (SocketException e)
        {
			socket.close();
			// If exception occurs, return false.
			return false;
        }
		for (int i = 0; i < response.size(); i++)
		{
			if(this.mIsCancel)
			{
				socket.close();
				// If cancel requested.
				return false;
			}
			byte[] rcvbuf = new byte[BUFSIZE];
			DatagramPacket recvPacket = new DatagramPacket(rcvbuf, rcvbuf.length);
			byte[] sndbuf = new byte[148];
			sndbuf[0] = 'T';
			sndbuf[1] = 'H';
			sndbuf[2] = 'P';
			sndbuf[3] = 'R';
			sndbuf[4] = 'N';
			sndbuf[5] = 'Q';
			sndbuf[6] = 0x03;
			sndbuf[13] = (byte) 0x86;
			byte[] mac = response.get(i).getMac();
			for (int j = 0; j < 6; j++)
			{
				sndbuf[6+8+j] = mac[j];
			}
			try
			{
				InetAddress sAddr = InetAddress.getByAddress(response.get(i).getIp());
				DatagramPacket sendPacket = new DatagramPacket(sndbuf, sndbuf.length, sAddr, PORT);
				socket.send(sendPacket);
			    socket.receive(recvPacket);
				if (recvPacket.getLength() == 147)
				{
					byte[] data = recvPacket.getData();
					if(this.commandCheck(data, new byte[] { } ) == true)
					{
						response.get(i).setDevModel(PrinterInfo.DevModel.DEVMODEL_UP400);
						response.get(i).setNo(data[16]);
						String name = new String(data, 19, 128);
						response.get(i).setName(name.trim());
					}
				}
			}
			catch (IOException e)
			{
				// If exception occurs, skip this printer.
			}
		}
		result = true;
		socket.close();
		return result;
	}
	
	/**
	 * Only sets the flag; a blocked receive still waits out its timeout before the loop sees it.
	 */
	public void cancel()
	{
		this.mIsCancel = true;
	}

	/**
	 * Compares the first command.length bytes of data, so data must be at least that long or the
	 * indexing throws.
	 */
	protected boolean commandCheck(byte data[], byte[] command)
	{
		int len = command.length;
		for(int i=0;i<len;i++)
		{
			if(data[i] != command[i])
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Formats each printer's number and its four IP octets through one format string and orders
	 * the results as strings. The octets are masked to 0..255, so a byte of -64 becomes 192.
	 */
	private class PrinterInfoComparator implements Comparator<PrinterInfo>
	{
		@Override
		public int compare(PrinterInfo info0, PrinterInfo info1)
		{
			String str0;
			String str1;
			byte[] ip;
			ip = info0.getIp();
			str0 = String.format("", 
									info0.getNo(),
									ip[0] & 0xff, 
									ip[1] & 0xff, 
									ip[2] & 0xff, 
									ip[3] & 0xff);
			ip = info1.getIp();
			str1 = String.format("", 
									info1.getNo(),
									ip[0] & 0xff, 
									ip[1] & 0xff, 
									ip[2] & 0xff, 
									ip[3] & 0xff);
			return str0.compareTo(str1);
		}
	}
}
