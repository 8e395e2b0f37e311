package org.jalrevia.android;

import android.annotation.SuppressLint;
import android.util.Log;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.provider.IPAddressMeta;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class EpsnetClient {

	private String cu_password;

	private static String isCU3 = "isCU3";

	private static int errorCount = 0;

	private HashMap<String, String> result = new HashMap<String, String>();

	// poradova cisla paketu
	private static short wPacketCounter = 0;

	private static final int EPSNETSLAVE = 2;

	// informace o pakatu
	private static final int SD1 = 0x10;
	private static final int DA = 0;
	private static final int SD2 = 0x68;
	private static final int SA = 0x7e;
	private static final int ED = 0x16;
	private static final int RESERVE = 0;

	private static final short limit = 310;

	private String IP;

	private int server_port;

	private byte[] cu3_v2_info_prefix = {-1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	private byte[] cu3_v2_request_prefix = {-88, 44, 83, 32, -54, 98, 73, 19, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * The 8-byte authorisation token. It stays null until getAuthorizationRequest succeeds and is
	 * cleared on timeouts.
	 */
	private byte[] token = null;

	private class ExportPub {
		String item;
		int reg;
		Long addr;
		String cf;
		String type;
		int bitIndex;
		String pubInOut;
	}

	private static HashMap<String, ExportPub> exportPub = new HashMap<String, ExportPub>();

	/**
	 * This flag is static and is set by each ReadInels3 probe. The write methods choose their
	 * frame layout from it.
	 */
	private static boolean cu3v2 = true;

	public EpsnetClient() {

		IPAddressMeta.IPAdress currentAdr = IPAddressMeta
				.getCurrentCUAddress(ITPMApplication.getResolver());

		IP = currentAdr.ip;
		server_port = currentAdr.port;
		cu_password = currentAdr.passwd;
		// A null password becomes "", so SHA1 never receives null.
		if (cu_password == null)
			cu_password = "";
		loadExportPub();
	}

	public Boolean Connect() {
		Boolean retVal = true;
		String datagrampodle;
		datagrampodle = new String();
		datagrampodle = datagrampodle + ((char) SD1);
		datagrampodle = datagrampodle + ((char) DA);
		datagrampodle = datagrampodle + ((char) SA);
		datagrampodle = datagrampodle + ((char) 0x69);
		datagrampodle = datagrampodle + ((char) 0xe7);
		datagrampodle = datagrampodle + ((char) ED);
		String eb = null;
		try {
			eb = SendAndReceive(datagrampodle);
		} catch (IOException e) {
			e.printStackTrace();
			eb = null;
		}
		// Success needs a reply of at least 4 chars whose fourth char is 0. Any IOException counts
		// as failure.
		if ((eb == null) || ((eb.length() < 4) || (eb.charAt(3) != 0))) {
			retVal = false;
		}
		return retVal;
	}

	public String Ident() {
		String datagrampodle;
		datagrampodle = new String();
		datagrampodle = datagrampodle + ((char) SD1);
		datagrampodle = datagrampodle + ((char) DA);
		datagrampodle = datagrampodle + ((char) SA);
		datagrampodle = datagrampodle + ((char) 0x6e);
		datagrampodle = datagrampodle + ((char) 0xec);
		datagrampodle = datagrampodle + ((char) ED);

		String eb = null;
		try {
			eb = SendAndReceive(datagrampodle);
		} catch (IOException e) {
			e.printStackTrace();
			eb = null;
		}

		String ident = new String();
		if ((eb == null) || (eb.length() < 11))
			return "ERROR: Ident() failed";
		else {
			// The identity text is chars 17 up to but not including the last two. A reply of
			// 11..19 chars gives an empty string.
			for (int i = 17; i < eb.length() - 2; ++i) {
				ident = ident + eb.charAt(i);
			}
		}

		return ident;
	}

	public String HexFromFloat(float f) {
		String packet = new String();

		// This returns the IEEE 754 bits low byte first. For example, 1.0f = 0x3F800000 gives 00
		// 00 80 3F.
		int intBits = Float.floatToIntBits(f);

		packet = packet + ((char) (intBits & 0xff));
		intBits = intBits >>> 8;
		packet = packet + ((char) (intBits & 0xff));
		intBits = intBits >>> 8;
		packet = packet + ((char) (intBits & 0xff));
		intBits = intBits >>> 8;
		packet = packet + ((char) intBits);

		return packet;
	}

	public HashMap<String, String> ReadAll(String[] items) throws IOException {

		ArrayList<String> allItems = new ArrayList<String>();
		for (String item : items)
			allItems.add(item);

		result.clear();

		ArrayList<String> subvector = new ArrayList<String>(limit);

		int a = 1;

		// Items are sent in subsets of at most 310 (limit). For example, 700 items are read as
		// 310, 310 and 80.
		for (int i = 1; i <= allItems.size(); ++i) {
			// adding items to subvector
			subvector.add(allItems.get(i - 1));

			// 1. subset
			if (i == a * limit) {
				++a;

				// reading subset
				if (SharedSettingsHelper.INSTANCE.getValueBoolean("CU3key"))
					ReadSubsetInels3(subvector);	
				else
					ReadSubset(subvector);
				subvector.clear();
			}

			// last subset (or the only one)
			if (i == allItems.size()) {
				// reading last subset
				if (SharedSettingsHelper.INSTANCE.getValueBoolean("CU3key"))
					ReadSubsetInels3(subvector);
				else
					ReadSubset(subvector);
			}
		}
		return result;
	}

	private String appendMessageForVars(String datagrampodle,
			ArrayList<String> items) {

		// The check sum starts after the second 0x68 of the frame being appended. Earlier frames
		// already in datagrampodle are excluded.
		int podle = datagrampodle.length() + 4;

		// rest of head
		datagrampodle = datagrampodle + ((char) 0x68);
		// The length counts the four command bytes plus four bytes per variable. For example, 3
		// variables give 16. The same value is sent twice, as the frame format repeats it.
		datagrampodle = datagrampodle + ((char) ((items.size() * 4) + 4));
		datagrampodle = datagrampodle + ((char) ((items.size() * 4) + 4));
		datagrampodle = datagrampodle + ((char) 0x68);

		datagrampodle = datagrampodle + ((char) RESERVE);
		// addressovy blok
		datagrampodle = datagrampodle + ((char) 0x7e);
		// command
		datagrampodle = datagrampodle + ((char) 0x4c);
		// konec

		datagrampodle = datagrampodle + ((char) 0x0b);

		for (String s : items) {

			ExportPub ep = exportPub.get(s);
			if (ep == null)
				continue;
			// polozka
			datagrampodle = datagrampodle + ((char) ep.reg);
			// The address is sent low byte first. For example, 0x1234 goes out as 0x34, 0x12.
			datagrampodle = datagrampodle + ((char) ((long) (ep.addr % 256)));
			datagrampodle = datagrampodle + ((char) ((long) (ep.addr / 256)));
			if (ep.type.equals("REAL"))
				datagrampodle = datagrampodle + (char) 4;
			else
				datagrampodle = datagrampodle + (char) 1;
		}

		// FCS byte
		int sumFCS = sumFCS(datagrampodle, podle);
		// Only the low 8 bits of the sum are sent. For example, a sum of 0x2A3 becomes 0xA3.
		datagrampodle = datagrampodle + ((char) (sumFCS % 256));

		// stopBit
		datagrampodle = datagrampodle + (char) ED;

		return datagrampodle;
	}

	private int sumFCS(String datagrampodle, int podle) {
		int FCS = 0;
		for (; podle < datagrampodle.length(); ++podle) {
			FCS += datagrampodle.charAt(podle);
		}
		return FCS;
	}

	private void ReadSubset(ArrayList<String> subvector) throws IOException {

		ArrayList<String> items = new ArrayList<String>();
		for (String item : subvector) {
			ExportPub ep = exportPub.get(item);
			if (ep == null)
				result.put(item, "-1.0");
			else
				items.add(item);
		}

		String eb = ReadnAll(items);
		int k = 0;
		int v = 0;
		int[] masks = { 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80 };
		ExportPub ep;
		String value;

		if (eb.equals("Error"))
			return;

		// Values are read back in the order they were requested. k must advance by exactly the
		// byte count that appendMessageForVars asked for: 4 for REAL, 1 otherwise.
		for (String item : items) {
			ep = (ExportPub) exportPub.get(item);
			if (ep == null)
				continue;
			else {
				if (ep.type.equals("REAL")) {
					// dataset have at least as many bytes as variable need
					if (eb.length() > (3 + k)) {
						int A;
						// The four REAL bytes arrive low byte first and are IEEE 754 float bits.
						// For example, 00 00 80 3F decodes to 1.0.
						A = eb.charAt(3 + k) * 256 * 256 * 256
								+ eb.charAt(2 + k) * 256 * 256 + eb.charAt(1 + k)
								* 256 + eb.charAt(0 + k);
						k = k + 4;
						Float Vhodnota = Float.valueOf(Float.intBitsToFloat(A));
						value = Float.toString(Vhodnota.floatValue());

					} else {
						value = "-1.0";
					}
				} else if (ep.type.equals("BOOL")) {
					// dataset have at least as many bytes as variable need
					if (eb.length() > k) {
						// bitIndex must be 0..7 to index masks. loadExportPub sets it to 0 when no
						// ".n" is given.
						if ((eb.charAt(k) & masks[ep.bitIndex]) == masks[ep.bitIndex]) {
							value = Float.toString(1);
						} else {
							value = Float.toString(0);
						}
						// adress of logic values divided to more than one byte
						++k;
					} else {
						value = "-1.0";
					}
				} else {
					// dataset have at least as many bytes as variable need
					if (eb.length() > k) {
						v = eb.charAt(k);
						value = Integer.toString(v);
						// address of integers is divided to more than one byte
						++k;
					} else {
						value = "-1.0";
					}
				}

				result.put(ep.item, value);
			}

		}
	}

	private void ReadSubsetInels3(ArrayList<String> subvector)
			throws IOException {
		ArrayList<String> items = new ArrayList<String>();

		for (String item : subvector) {

			String variable = item;

			if (item.startsWith("@!HC3_") || item.startsWith("@!HC2_"))
				variable = item.substring(6);

			ExportPub ep = exportPub.get(variable);

			if (ep == null)
				result.put(item, "-1.0");
			else
				items.add(item);
		}

		String eb = ReadInels3(subvector);

		// An all-zero receive buffer, as left by a timeout in SendAndReceiveInels3, ends in 0.
		// Such a reply is treated as no data, and the known items are then absent from result
		// rather than set to "-1.0".
		if (eb.equals("Error") || eb.charAt(eb.length() - 1) == 0)
			return;

		// The last two bytes of the reply are dropped before decoding.
		eb = eb.substring(0, eb.length() - 2);

		if (eb.equals("Error"))
			return;

		int k = 0;
		int v = 0;
		int[] masks = { 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80 };

		ExportPub ep;
		String value;

		for (String item : items) {

			if (item.startsWith("@!HC3_") || item.startsWith("@!HC2_"))
				item = item.substring(6);

			ep = (ExportPub) exportPub.get(item);
			if (ep == null)
				continue;
			else {
				if (ep.type.equals("REAL")) {
					// dataset have at least as many bytes as variable need
					if (eb.length() > (3 + k)) {
						int A;
						// Here the four bytes are read high byte first, and the value is reported
						// as an integer rather than converted to a float.
						A = eb.charAt(k + 3) + eb.charAt(k + 2) * 256 + eb.charAt(k + 1)
						* 256 * 256 + eb.charAt(k) * 256 * 256 * 256;
						
						k = k + 4;
						value = Integer.toString(A);

					} else {
						value = "-1.0";
					}
				} else if (ep.type.equals("BOOL")) {

					String response = "";

					if (eb.length() > k) {

						if (ep.item.endsWith("_StateM")
								|| ep.item.endsWith("_StateU")
								|| ep.item.endsWith("_StateN")
								|| ep.item.endsWith("_StateK")
								|| ep.item.endsWith("_StateVMode")
								|| ep.item.endsWith("_StateOnOFF")) {
							// Each BOOL occupies a 4-byte slot, and only its last byte carries the
							// bits.
							response += intToBinary(eb.charAt(k + 3), 8);

							// intToBinary gives most significant bit first, so charAt(7) is bit 0,
							// charAt(6) is bit 1, charAt(5) is bit 2, charAt(1) is bit 6 and
							// charAt(0) is bit 7. For example, 0x83 = "10000011" gives M=1, U=1,
							// N=1, K=0, VMode=1, OnOFF=0.
							if (ep.item.endsWith("_StateM"))
								response = "" + response.charAt(7);
							else if (ep.item.endsWith("_StateU"))
								response = "" + response.charAt(6);
							else if (ep.item.endsWith("_StateN"))
								response = (response.charAt(6) + "" + response
										.charAt(7)).equals("11") ? "1" : "0";

							else if (ep.item.endsWith("_StateK"))
								response = "" + response.charAt(5);
							else if (ep.item.endsWith("_StateVMode"))
								response = "" + response.charAt(0);
							else if (ep.item.endsWith("_StateOnOFF"))
								response = "" + response.charAt(1);

							value = response;
						} else if ((eb.charAt(k + 3) & masks[ep.bitIndex]) == masks[ep.bitIndex])
							value = Float.toString(1);
						else
							value = Float.toString(0);

						// adress of logic values divided to more than one byte
						++k;
						++k;
						++k;
						++k;
					} else {
						value = "-1.0";
					}
				} else {
					// dataset have at least as many bytes as variable need
					if (eb.length() > k) {
						v = eb.charAt(k);
						value = Integer.toString(v);
						// address of integers is divided to more than one byte
						++k;
					} else {
						value = "-1.0";
					}
				}

				result.put(ep.item, value);
			}

		}
	}

	/**
	 * Bits are prepended, so the result is most significant bit first, padded to size. Bits above
	 * size are dropped. For example, (5, 8) gives "00000101".
	 */
	public static String intToBinary(int intValue, int size) {
		String binValue = "";

		for (int i = 0; i < size; i++) {
			switch (intValue % 2) {
			case 0:
				binValue = "0" + binValue;
				break;
			case 1:
				binValue = "1" + binValue;
				break;
			}

			intValue = intValue / 2;
		}
		return binValue;
	}

	private String ReadnAll(ArrayList<String> vars) throws IOException {
		String datagrampodle = new String();
		String eb = new String();
		ArrayList<String> subvector = new ArrayList<String>(62);

		int a = 1;

		// The request is cut into frames of at most 62 variables, so the length byte 62 * 4 + 4 =
		// 252 still fits in one byte. All frames go out together in a single datagram.
		for (int i = 1; i <= vars.size(); ++i) {
			subvector.add(vars.get(i - 1));

			if (i == 62 * a) {
				++a;
				// adding variables
				datagrampodle = appendMessageForVars(datagrampodle, subvector);
				subvector.clear();
			}

			if (i == vars.size()) {
				// adding variables
				datagrampodle = appendMessageForVars(datagrampodle, subvector);
			}
		}

		// sending variables
		eb = SendAndReceive(datagrampodle);
		if (eb.equals("Error"))
			return eb;
		else {
			datagrampodle = "";
			int newBegin;
			try {
				while (eb.length() > 0) {
					// Each reply frame starts 0x68 L L 0x68 plus three more header bytes, so its
					// data is L - 3 bytes from index 7, followed by a check byte and the end byte.
					// For example, L = 11 gives 8 data bytes at 7..14, and the next frame starts
					// at 17. Running past the end lands in the catch, which returns the data
					// gathered so far.
					newBegin = eb.charAt(1) - 3;
					for (int i = 7; i < newBegin + 7; ++i) {
						datagrampodle = datagrampodle + eb.charAt(i);
					}
					String eb3 = new String();
					for (int k = newBegin+7+2; k < eb.length(); ++k)
						eb3 += eb.charAt(k);
					
					eb = eb3;
				}
			} catch (java.lang.StringIndexOutOfBoundsException e) {

				return datagrampodle;
			}

		}

		return datagrampodle;
	}

	private String SendAndReceive(String str) throws IOException {
		String packet = new String();
		Integer i = str.length();
		// The counter is static, so packet numbers are shared by all instances. It is sent low
		// byte first.
		Short wNumber = (short) (wPacketCounter % 65536);

		// informace do zaznamu
		packet = packet + ((char) (wNumber % 256));
		packet = packet + ((char) (wNumber / 256));
		wPacketCounter++;
		packet = packet + ((char) EPSNETSLAVE);
		packet = packet + ((char) RESERVE);
		// The 6-byte record header is: packet number (2 bytes), slave 2, reserve, and payload
		// length low then high. For example, a 12-byte payload with packet number 300 gives 2C 01
		// 02 00 0C 00.
		packet = packet + (char) (i % 256);
		packet = packet + (char) (i / 256);
		packet = packet + str;

		byte buf[] = null;
		try {
			// ISO-8859-1 maps each char 0..255 to exactly one byte, which keeps the binary frame
			// intact.
			buf = packet.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException statement) {
			statement.printStackTrace();
		}

		byte buffer[] = new byte[1024];
		DatagramSocket clientSocket = null;
		try {
			// Single quotes are stripped from the stored address before it is resolved.
			IP = IP.replaceAll("'", "");
			InetAddress IPAddress = InetAddress.getByName(IP);
			// OTVORENI SOCKETU
			clientSocket = new DatagramSocket();
			// A receive taking over 300 ms throws SocketTimeoutException out of this method as an
			// IOException.
			clientSocket.setSoTimeout(300);
			DatagramPacket sendPacket = new DatagramPacket(buf, buf.length,
					IPAddress, server_port);
			clientSocket.send(sendPacket);
			DatagramPacket receivePacket = new DatagramPacket(buffer,
					buffer.length);
			clientSocket.receive(receivePacket);
			// The 6-byte record header is stripped from the reply.
			packet = new String(receivePacket.getData(), 6, (receivePacket.getLength() - 6), "ISO-8859-1");

			clientSocket.close();
		} finally {
			if (clientSocket != null) {
				clientSocket.close();
			}
		}

		return packet;
	}

	private String SendAndReceiveInels3(byte[] str) throws IOException {
	
		byte[] prefix;
		if (cu3v2)
			prefix = new byte[]{-88, 44, 83, 32, -54, 98, 73, 19, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0};
		else
			prefix = new byte[]{-127, 99, 31, 85, -37, 24, 42, -85, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

		byte[] sendBuf = new byte[prefix.length + str.length];
		for (int i = 0; i < sendBuf.length; ++i) {
			sendBuf[i] = i < prefix.length ? prefix[i] : str[i - prefix.length];
		}

		// The CRC covers prefix plus payload and is appended high byte first.
		byte[] crc_bytes = crc16(sendBuf);
		byte[] packet_with_crc = new byte[sendBuf.length + crc_bytes.length];

		for (int i = 0; i < packet_with_crc.length; ++i) {
			packet_with_crc[i] = i < sendBuf.length ? sendBuf[i]
					: crc_bytes[i - sendBuf.length];
		}

		String packet = "";

		byte buf[] = packet_with_crc;

		byte buffer[] = new byte[1024];
		DatagramSocket clientSocket = null;
		try {
			IP = IP.replaceAll("'", "");
			InetAddress IPAddress = InetAddress.getByName(IP);
			// OTVORENI SOCKETU
			clientSocket = new DatagramSocket();
			clientSocket.setReuseAddress(true);
			clientSocket.setSoTimeout(300);
			DatagramPacket sendPacket = new DatagramPacket(buf, buf.length,
					IPAddress, server_port);
			
			String s = new String(sendPacket.getData(), 0, sendPacket
					.getLength(), "ISO-8859-1");
			String h = PrintDataInHex(s);
			Log.e("otazka", h);
			clientSocket.send(sendPacket);
			DatagramPacket receivePacket = new DatagramPacket(buffer,
					buffer.length);

			// After a timeout or a reply starting with 0, the token is cleared and the request is
			// sent again without waiting for another answer. The untouched buffer is then parsed
			// as the reply.
			try {
				clientSocket.receive(receivePacket);
			} catch (java.net.SocketTimeoutException ste) {
				token = null;
				clientSocket.send(sendPacket);
			}
			Byte b = 0;
			if (receivePacket.getData()[0] == b) {
				token = null;
				clientSocket.send(sendPacket);
			}

			// Reply data starts at offset 83. Everything before it is not returned.
			packet = new String(receivePacket.getData(), 83,
					receivePacket.getLength() - 83, "ISO-8859-1");

			Log.e("odpoved", PrintDataInHex(new String(receivePacket.getData(),
					83, receivePacket.getLength() - 83, "ISO-8859-1")));

			// PrintDataInHex does not pad, so this is true only when the first data byte is 0.
			if (PrintDataInHex(packet).startsWith("0"))
				clientSocket.disconnect();

			errorCount = 0;
			clientSocket.close();
		} finally {
			if (clientSocket != null) {
				clientSocket.close();
			}
		}

		return packet;
	}

	public Boolean checkInels3Protocol() throws IOException {
		byte[] prefix = {-1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0};

		byte[] str = { 0x54, 0x00, 0x00, 0x00, 0x00, 0x01, 0x40, 0x05, 0x00 };
		byte[] sendBuf = new byte[prefix.length + str.length];

		boolean retVal = false;

		for (int i = 0; i < sendBuf.length; ++i) {
			sendBuf[i] = i < prefix.length ? prefix[i] : str[i - prefix.length];
		}
		byte[] crc_bytes = crc16(sendBuf);
		byte[] packet_with_crc = new byte[sendBuf.length + crc_bytes.length];

		for (int i = 0; i < packet_with_crc.length; ++i) {
			packet_with_crc[i] = i < sendBuf.length ? sendBuf[i]
					: crc_bytes[i - sendBuf.length];
		}

		String packet = null;
		byte buf[] = packet_with_crc;
		byte buffer[] = new byte[1024];
		DatagramSocket clientSocket = null;
		try {
			IP = IP.replaceAll("'", "");
			InetAddress IPAddress = InetAddress.getByName(IP);
			// OTVORENI SOCKETU
			clientSocket = new DatagramSocket();
			clientSocket.setSoTimeout(300);
			DatagramPacket sendPacket = new DatagramPacket(buf, buf.length,
					IPAddress, server_port);
			clientSocket.send(sendPacket);
			DatagramPacket receivePacket = new DatagramPacket(buffer,
					buffer.length);

			try {
				clientSocket.receive(receivePacket);
			} catch (SocketTimeoutException e) {
				// Either a timeout or a reply starting with 0 means the unit did not answer this
				// probe, and the older protocol is used.
				return false;
			}
			Byte b = 0;
			if (receivePacket.getData()[0] == b) {
				return false;
			}
			packet = new String(receivePacket.getData(), 64,
					(receivePacket.getLength() - 64), "ISO-8859-1");

			errorCount = 0;
			clientSocket.close();
			retVal = true;
		} finally {
			if (clientSocket != null) {
				clientSocket.close();
			}
		}
		return retVal;
	}

	public String Getsw() throws IOException {
		String datagrampodle = new String();
		datagrampodle += ((char) 0x68);
		datagrampodle += ((char) 0x4);
		datagrampodle += ((char) 0x4);
		datagrampodle += ((char) 0x68);
		
		datagrampodle += ((char) RESERVE);
		// addressformation block
		datagrampodle += ((char) 0x7e);
		// command
		datagrampodle += ((char) 0x6c);
		// end
		datagrampodle += ((char) 10);
		// end
		datagrampodle += ((char) 244);

		datagrampodle += ((char) ED);

		String eb = SendAndReceive(datagrampodle);

		if (eb.length() > 5) {
			String ret = new String();
			// The status byte is third from the end. For example, 0x81 gives "RUN NOBLO NOERS ERH
			// ", with a trailing space.
			char c = (char) eb.charAt(eb.length() - 3);
			if ((c & 0x80) == 0x80)
				ret += "RUN ";
			else
				ret += "HALT ";
			if ((c & 0x40) == 0x40)
				ret += "BLO ";
			else
				ret += "NOBLO ";
			if ((c & 0x08) == 0x08)
				ret += "ERS ";
			else
				ret += "NOERS ";
			if ((c & 0x01) == 0x01)
				ret += "ERH ";
			else
				ret += "NOERH ";
			return ret;
		}

		return "getsw() failed";
	}

	public int loadExportPub() {

		// exportPub is static, so every new instance reloads the table for all instances.
		exportPub.clear();

		try {
			FileInputStream fstream = (FileInputStream) ITPMApplication
					.getApplication().openFileInput(
							ITPMApplication.getStringValue(R.string.pubFile));
			DataInputStream inStream = new DataInputStream(fstream);

			BufferedReader br = new BufferedReader(new InputStreamReader(
					inStream));
			String strLine;
			// to have kind of inicialized value to prevent comple error
			ExportPub sPub = new ExportPub();

			boolean b = false;
			String[] parts = null;
			// reading line by line
			while ((strLine = br.readLine()) != null) {

				if (strLine.equals("") || !CheckString(strLine))
					continue;

				else {
					ExportPub pom = new ExportPub();

					pom.bitIndex = -1;

					// to ignore first white char
					if (strLine.charAt(0) == ' ') {
						strLine = strLine.substring(1);
					}
					if (strLine.contains(" "))
						parts = strLine.split(" ");
					else
						parts = new String[1];

					// Line format: name register cf address [.bit] type
					// [PUB_IN|PUB_OUT|PUB_INOUT].
					pom.item = parts[0];

					try {

						// The previous line lacked a direction. This line supplies it for the
						// pending entry, and the line's own fields are not stored.
						if (b) {
							// finding if it is verb
							if (strLine.compareTo("PUB_INOUT") == 0) {
								pom.pubInOut = strLine;
							}

							if (strLine.compareTo("PUB_OUT") == 0) {
								pom.pubInOut = strLine;
							}

							if (strLine.compareTo("PUB_IN") == 0)
								pom.pubInOut = strLine;

							sPub.pubInOut = pom.pubInOut;
							pom = sPub;
							b = false;

							exportPub.put(pom.item, pom);
						} else {
							// A line with fewer than three fields stops the whole load with -1.
							// Entries already read stay in exportPub.
							if (parts.length <= 2)
								return -1;

							// Later tests win, so a field containing both R and S maps to 2.
							if (parts[1].contains("X")) {
								pom.reg = 0;
							}

							if (parts[1].contains("Y")) {
								pom.reg = 1;
							}

							if (parts[1].contains("R")) {
								pom.reg = 3;
							}

							if (parts[1].contains("S")) {
								pom.reg = 2;
							}

							if (parts[2].contains("B")) {
								pom.cf = parts[2];
							}

							if (parts[2].contains("F")) {
								pom.cf = parts[2];
							}

							try {
								// Long.decode accepts "0x", "#" and a leading-zero octal form.
								pom.addr = Long.decode(parts[3]);
							} catch (java.lang.NumberFormatException e) {
								return -1;
							}

							// the type follows the bit index when one is given
							int partAdd = -1;

							if (parts[4].charAt(0) == '.') {
								try {
									parts[4] = parts[4].substring(1);
									pom.bitIndex = Integer.parseInt(parts[4]);
								} catch (NumberFormatException nfe) {
									return -1;
								}
								partAdd = 0;

							}

							if (parts[5 + partAdd].compareTo("bool") == 0)
								pom.type = "BOOL";

							else if (parts[5 + partAdd].compareTo("BOOL") == 0)
								pom.type = parts[5 + partAdd];

							else if (parts[5 + partAdd].compareTo("real") == 0)
								pom.type = "REAL";

							else if (parts[5 + partAdd].compareTo("REAL") == 0)
								pom.type = parts[5 + partAdd];

							else if (parts[5 + partAdd].compareTo("UINT") == 0)
								pom.type = parts[5 + partAdd];

							else if (parts[5 + partAdd].compareTo("USINT") == 0)
								pom.type = parts[5 + partAdd];

							else if (parts[5 + partAdd].compareTo("__TTP4__") == 0)
								pom.type = parts[5 + partAdd];

							else if (parts[5 + partAdd].compareTo("BYTE") == 0)
								pom.type = parts[5 + partAdd];

							else
								pom.type = parts[5 + partAdd];

							if (6 + partAdd < parts.length) {
								if (parts[6 + partAdd].compareTo("PUB_INOUT") == 0)
									pom.pubInOut = parts[6 + partAdd];

								if (parts[6 + partAdd].compareTo("PUB_OUT") == 0)
									pom.pubInOut = parts[6 + partAdd];

								if (parts[6 + partAdd].compareTo("PUB_IN") == 0)
									pom.pubInOut = parts[6 + partAdd];
							} else {
								// if verbs comes on next row
								b = true;
							}

							if (pom.bitIndex == -1)
								pom.bitIndex = 0;

							if (b) {
								sPub = pom;
								continue;
							}

							exportPub.put(pom.item, pom);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Close the input stream
			br.close();
			inStream.close();
			fstream.close();
		} catch (FileNotFoundException e) {
			return -1;
		} catch (IOException e) {
			return -1;
		}

		return 0;
	}

	/*
	 * Writes the value; its encoding depends on the data type (real or bool) * @param item -
	 * name-of-variable (identification of PRG variable in IEC 61131-3) *
	 */
	public void WriteValue(String item, float value) throws IOException {

		ExportPub ep = exportPub.get(item);

		if (ep == null)
			return;

		// On CU3, "_OFF" items always write 0. An "_ON" item writes 1 only when the same name
		// without "_ON" is also a BOOL; otherwise it writes value.
		if(SharedSettingsHelper.INSTANCE.getValueBoolean("CU3key")){
			if (ep.type.equals("REAL")) {
				WritenInels3(ep.reg, ep.addr, value);
			} else if (ep.type.equals("BOOL")) {
				if (ep.item.endsWith("_OFF"))
					WritebInels3(ep.reg, ep.addr, ep.bitIndex, 0);
				else if (ep.item.endsWith("_ON")) {
					String item2 = item.substring(0, item.length() - 3);
					ExportPub ep2 = exportPub.get(item2);
					if (ep2 != null && ep2.type.equals("BOOL"))
						WritebInels3(ep.reg, ep.addr, ep.bitIndex, 1);
					else
						WritebInels3(ep.reg, ep.addr, ep.bitIndex, value);
				} else
					WritebInels3(ep.reg, ep.addr, ep.bitIndex, value);
			}
		}else{
			// On the older unit, REAL is sent as 4 float bytes, and BOOL is true for any value >
			// 0. Other types are not written.
			if (ep.type.equals("REAL")) {
				String float_str = HexFromFloat(value);
				Writen(ep.reg, ep.addr, float_str);
			} else if (ep.type.equals("BOOL"))
				if (value > 0)
					Writeb(ep.reg, ep.addr, ep.bitIndex, true);
				else
					Writeb(ep.reg, ep.addr, ep.bitIndex, false);
		}
	}

	/**
	 * Writing bit variable to PLC.
	 * 
	 * 
	 */

	public void Writeb(int reg, Long addr, int bit, boolean value)
			throws IOException {

		String datagrampodle = new String();
		// adding info about packet
		datagrampodle = datagrampodle + ((char) 0x68);

		datagrampodle = datagrampodle + ((char) 8);
		datagrampodle = datagrampodle + ((char) 8);

		datagrampodle = datagrampodle + ((char) 0x68);

		// adresses
		datagrampodle = datagrampodle + ((char) RESERVE);
		datagrampodle = datagrampodle + ((char) 0x7e);
		datagrampodle = datagrampodle + ((char) 0x43);

		// writeb

		datagrampodle = datagrampodle + ((char) 0x10);

		// register
		datagrampodle = datagrampodle + ((char) reg);

		datagrampodle = datagrampodle + ((char) ((long) (addr % 256)));
		datagrampodle = datagrampodle + ((char) ((long) (addr / 256)));

		// boolean value
		if (value)
			datagrampodle = datagrampodle + ((char) (bit + 128));
		else
			datagrampodle = datagrampodle + ((char) (bit + 0));

		// FCS byte
		int FCS = 0;
		// The check sum covers the 8 bytes after the second 0x68: reserve, 0x7e, 0x43, 0x10, reg,
		// two address bytes and the bit byte.
		FCS = datagrampodle.charAt(4) + datagrampodle.charAt(5)
				+ datagrampodle.charAt(6) + datagrampodle.charAt(7)
				+ datagrampodle.charAt(8) + datagrampodle.charAt(9)
				+ datagrampodle.charAt(10) + datagrampodle.charAt(11);

		datagrampodle = datagrampodle + ((char) (FCS % 256));
		// stopBit
		datagrampodle = datagrampodle + ((char) ED);
		// send
		SendAndReceive(datagrampodle);
	}

	/**
	 * Writing real variable to PLC.
	 * 
	 * 
	 */

	public void Writen(int reg, Long addr, String value) throws IOException {

		// adding info about packet
		String datagrampodle = new String();
		datagrampodle = datagrampodle + ((char) 0x68);

		datagrampodle = datagrampodle + ((char) (value.length() + 8));
		datagrampodle = datagrampodle + ((char) (value.length() + 8));
		datagrampodle = datagrampodle + ((char) 0x68);

		// adresses
		datagrampodle = datagrampodle + ((char) RESERVE);
		datagrampodle = datagrampodle + ((char) 0x7e);
		datagrampodle = datagrampodle + ((char) 0x43);

		// writen

		datagrampodle = datagrampodle + ((char) 0x0c);

		// register

		datagrampodle = datagrampodle + ((char) reg);

		datagrampodle = datagrampodle + ((char) ((long) (addr % 256)));
		datagrampodle = datagrampodle + ((char) ((long) (addr / 256)));

		datagrampodle = datagrampodle + ((char) value.length());

		datagrampodle = datagrampodle + value;

		// FCS byte
		int FCS = 0;
		// The check sum covers exactly 12 bytes (8 command bytes plus 4), so value must be 4
		// chars, as HexFromFloat produces.
		FCS = datagrampodle.charAt(4) + datagrampodle.charAt(5)
				+ datagrampodle.charAt(6) + datagrampodle.charAt(7)
				+ datagrampodle.charAt(8) + datagrampodle.charAt(9)
				+ datagrampodle.charAt(10) + datagrampodle.charAt(11)
				+ datagrampodle.charAt(12) + datagrampodle.charAt(13)
				+ datagrampodle.charAt(14) + datagrampodle.charAt(15);

		datagrampodle = datagrampodle + ((char) (FCS % 256));
		// stopBit
		datagrampodle = datagrampodle + ((char) ED);

		// send
		SendAndReceive(datagrampodle);
	}

	/**
	 * Writing real variable to PLC.
	 * 
	 * 
	 */

	public void WritenInels3(int reg, Long addr, float value)
			throws IOException {

		byte[] buf;

		if (cu3v2) {
			if (token == null)
				getAuthorizationRequest();
			
			// adding info about packet (byte[] head)
			byte[] head = { (byte) 0x00, (byte) 0x5d, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x02,
					(byte) 0x01, (byte) 0x00, (byte) 0x01 };

			// register and error flag 0x(registr)00 0x00

			byte[] bReg = hexStringToByteArray(addr > 99999999 ? Long
					.toHexString(addr) : "0" + Long.toHexString(addr));

			byte[] bv = { bReg[0], bReg[1], bReg[2], bReg[3], (byte) 0x00,
					(byte) 0x00, (byte) 0x00 };

			// sending value (1 byte)
			byte[] bVal = { (byte) ((int) value) };
			
			// In protocol v2, the 8-byte token goes before the head. The body after it is 19
			// bytes, against 18 without a token.
			byte[] dps = new byte[token.length + head.length];
			for (int i = 0; i < dps.length; i++) {
				dps[i] = i < token.length ? token[i] : head[i - token.length];
			}

			buf = new byte[dps.length + bv.length + bVal.length];
			for (int i = 0; i < buf.length; i++) {
				buf[i] = i < dps.length ? dps[i]
						: i < dps.length + bv.length ? bv[i - dps.length]
								: bVal[i - dps.length - bv.length];
			}
		} else {
			
			byte[] head = { (byte) 0x5d, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0x01, (byte) 0x02, (byte) 0x01,
					(byte) 0x00, (byte) 0x01 };

			// register and error flag 0x(registr)00 0x00

			byte[] bReg = hexStringToByteArray(addr > 99999999 ? Long
					.toHexString(addr) : "0" + Long.toHexString(addr));

			byte[] bv = { bReg[0], bReg[1], bReg[2], bReg[3], (byte) 0x00,
					(byte) 0x00, (byte) 0x00 };

			// sending value (1 byte)
			byte[] bVal = { (byte) ((int) value) };

			byte[] dps = new byte[head.length + bv.length + bVal.length];
			for (int i = 0; i < dps.length; i++) {
				dps[i] = i < head.length ? head[i]
						: i < head.length + bv.length ? bv[i - head.length]
								: bVal[i - head.length - bv.length];
			}

			buf = dps;
		}

		byte[] b = new byte[buf.length];
		byte[] output_buffer = (byte[]) buf.clone();
		SendAndReceiveInels3(output_buffer);
	}

	/**
	 * Hex digits are not zero padded. For example, 0x05 prints as "5 ".
	 */
	public String PrintDataInHex(String packet_in) {
		String prints = new String();
		for (int i = 0; i < packet_in.length(); i++) {
			String val = Integer.toHexString((int) packet_in.charAt(i));
			prints = prints + val + " ";

		}
		return (prints);
	}

	/**
	 * s needs an even length. Each pair of hex digits becomes one byte.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	private String ReadInels3(ArrayList<String> vars) throws IOException {

		ArrayList<Long> addresses = new ArrayList<Long>();
		
		for (String varName : vars) {
			String var = varName;
			
			if (var.startsWith("@!HC3_") || var.startsWith("@!HC2_")) {
				var = var.substring(6);
			}
			
			ExportPub ep = exportPub.get(var);
			if (ep != null) {
				addresses.add(ep.addr);
			} 
			else {
				result.put(varName, "-1.0");
			}
		}

		// Every read first probes the protocol, so it costs an extra round trip. It also resets
		// the static cu3v2, which later writes rely on.
		Boolean is_CU3v2 = checkInels3Protocol();

		if (is_CU3v2) {
			cu3v2 = true;
			if (token==null)
				getAuthorizationRequest();
		} else		
			cu3v2 = false;

		byte[] buf;
		byte[] output_buffer;

		if (cu3v2) {
			buf = new byte[11 + 4 * addresses.size()];

			// The first two bytes carry 0x55 + 4 per address, high byte first. For example, 3
			// addresses give 00 61, with buf 23 bytes long.
			Integer na = Integer.valueOf(0x55 + (addresses.size() * 4));
			
			buf[0] = (byte) ((na.intValue() >>> 8) & 0xff);
			buf[1] = (byte) ((na.intValue() >>> 0) & 0xff);
			buf[2] = 0x00;
			buf[3] = 0x00;
			buf[4] = 0x00;
			buf[5] = 0x00;
			buf[6] = 0x01;
			buf[7] = 0x01;
			buf[8] = 0x01;
			buf[9] = 0x00;
			// The count is a single byte, so only its low 8 bits are sent.
			buf[10] = (byte) (0 + addresses.size());

			// count starts at 10 and is pre-incremented, so the addresses fill index 11 onward.
			int count = 0x0a;
			for (Long a : addresses) {

				// 4 bytes per address, there can be more than one address

				byte[] bReg = hexStringToByteArray(a > 99999999 ? Long
						.toHexString(a) : "0" + Long.toHexString(a));
				buf[++count] = bReg[0];
				buf[++count] = bReg[1];
				buf[++count] = bReg[2];
				buf[++count] = bReg[3];

			}

			// In protocol v2, the 8-byte token from getAuthorizationRequest is prepended to the
			// request.
			byte[] dps = new byte[buf.length + token.length];
			for (int i = 0; i < dps.length; i++) {
				dps[i] = i < token.length ? token[i] : buf[i - token.length];
			}

			output_buffer = dps;

		} else {

			buf = new byte[11 + 4 * addresses.size()];

			Integer na = Integer.valueOf(0x55 + (addresses.size() * 4));

			buf[0] = (byte) ((na.intValue() >>> 8) & 0xff);
			buf[1] = (byte) ((na.intValue() >>> 0) & 0xff);
			buf[2] = 0x00;
			buf[3] = 0x00;
			buf[4] = 0x00;
			buf[5] = 0x00;
			buf[6] = 0x01;
			buf[7] = 0x01;
			buf[8] = 0x01;
			buf[9] = 0x00;
			buf[10] = (byte) (0 + addresses.size());

			int count = 0x0a;
			for (Long a : addresses) {

				// 4 bytes per address, there can be more than one address

				byte[] bReg = hexStringToByteArray(a > 99999999 ? Long
						.toHexString(a) : "0" + Long.toHexString(a));
				buf[++count] = bReg[0];
				buf[++count] = bReg[1];
				buf[++count] = bReg[2];
				buf[++count] = bReg[3];

			}
			
			output_buffer = buf.clone();
		}

		return SendAndReceiveInels3(output_buffer);
	}

	/**
	 * Writing bit variable to PLC.
	 * 
	 * 
	 */

	public void WritebInels3(int reg, Long addr, int bit, float value)
			throws IOException {

		byte[] buf;

		if (cu3v2) {

			// adding info about packet (byte[] head)
			byte[] head = { (byte) 0x00, (byte) 0x5d, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x02,
					(byte) 0x01, (byte) 0x00, (byte) 0x01 };

			// register and error flag 0x(registr)00 0x00

			byte[] bReg = hexStringToByteArray(addr > 99999999 ? Long
					.toHexString(addr) : "0" + Long.toHexString(addr));

			byte[] bv = { bReg[0], bReg[1], bReg[2], bReg[3], (byte) 0x00,
					(byte) 0x00, (byte) 0x00 };

			// sending value (1 byte)
			byte[] bVal = { (byte) ((int) value) };
			
			// token must already be set, for example by an earlier ReadInels3 or WritenInels3.
			byte[] dps = new byte[token.length + head.length];
			for (int i = 0; i < dps.length; i++) {
				dps[i] = i < token.length ? token[i] : head[i - token.length];
			}

			buf = new byte[dps.length + bv.length + bVal.length];
			for (int i = 0; i < buf.length; i++) {
				buf[i] = i < dps.length ? dps[i]
						: i < dps.length + bv.length ? bv[i - dps.length]
								: bVal[i - dps.length - bv.length];
			}
		} else {
			
			byte[] head = { (byte) 0x5d, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0x01, (byte) 0x02, (byte) 0x01,
					(byte) 0x00, (byte) 0x01 };

			// register and error flag 0x(registr)00 0x00

			byte[] bReg = hexStringToByteArray(addr > 99999999 ? Long
					.toHexString(addr) : "0" + Long.toHexString(addr));

			byte[] bv = { bReg[0], bReg[1], bReg[2], bReg[3], (byte) 0x00,
					(byte) 0x00, (byte) 0x00 };

			// sending value (1 byte)
			byte[] bVal = { (byte) ((int) value) };

			byte[] dps = new byte[head.length + bv.length + bVal.length];
			for (int i = 0; i < dps.length; i++) {
				dps[i] = i < head.length ? head[i]
						: i < head.length + bv.length ? bv[i - head.length]
								: bVal[i - head.length - bv.length];
			}

			buf = dps;
		}

		byte[] b = new byte[buf.length];
		byte[] output_buffer = (byte[]) buf.clone();
		SendAndReceiveInels3(output_buffer);
	}

	/**
	 * Returns type of variable. * @param item - name-of-variable
	 * (identification of PRG variable in IEC 61131-3) * @return Type of IEC
	 * variable (REAL or BOOL)
	 */
	public String Type(String item) {

		ExportPub ep = exportPub.get(item);

		if (ep == null)
			return null;

		// UINT is reported as REAL. Any type other than BOOL, REAL or UINT gives null.
		if (ep.type.equals("BOOL"))
			return "BOOL";
		else if (ep.type.equals("REAL"))
			return "REAL";
		else if (ep.type.equals("UINT"))
			return "REAL";

		return null;
	}

	/**
	 * This rejects a line whose first space is followed by a second space or ends the line. Lines
	 * without spaces pass.
	 */
	private boolean CheckString(String strLine) {
		int firstIndex = strLine.indexOf(" ");
		if (firstIndex != -1) {

			if (strLine.length() > firstIndex + 1) {
				char c = strLine.charAt(firstIndex + 1);
				if (c == ' ')
					return false;
			} else
				return false;
		}
		return true;
	}

	/**
	 * The CRC feeds each byte bit by bit, least significant bit first, into the low end of the
	 * register, using polynomial 0x1083 and a start value of 1. Only the low 8 bits of the
	 * sign-extended byte are consumed.
	 */
	static byte[] crc16(byte[] pbuf) {
		int len = pbuf.length;

		int crc = 0x0001;
		int poly = 0x1083;

		byte[] b = new byte[2];

		for (int cnt = 0; cnt < len; cnt++) {
			int p = pbuf[cnt];
			crc = (((crc >> 15) * poly) ^ ((crc << 1) | (p & 0x0001))) & 0xffff;
			p >>= 1;
			crc = (((crc >> 15) * poly) ^ ((crc << 1) | (p & 0x0001))) & 0xffff;
			p >>= 1;
			crc = (((crc >> 15) * poly) ^ ((crc << 1) | (p & 0x0001))) & 0xffff;
			p >>= 1;
			crc = (((crc >> 15) * poly) ^ ((crc << 1) | (p & 0x0001))) & 0xffff;
			p >>= 1;
			crc = (((crc >> 15) * poly) ^ ((crc << 1) | (p & 0x0001))) & 0xffff;
			p >>= 1;
			crc = (((crc >> 15) * poly) ^ ((crc << 1) | (p & 0x0001))) & 0xffff;
			p >>= 1;
			crc = (((crc >> 15) * poly) ^ ((crc << 1) | (p & 0x0001))) & 0xffff;
			p >>= 1;
			crc = (((crc >> 15) * poly) ^ ((crc << 1) | (p & 0x0001))) & 0xffff;
			p >>= 1;
		}

		b[0] = (byte) ((crc >> 8) & 0xff);
		b[1] = (byte) ((crc >> 0) & 0xff);

		return b;
	}

	/**
	 * This emits two lowercase hex digits per byte. For example, -1 gives "ff".
	 */
	private static String convertToHex(byte[] data) {
		StringBuilder buf = new StringBuilder();
		for (byte byteData : data) {
			int halfbyte = (byteData >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte)
						: (char) ('a' + (halfbyte - 10)));
				halfbyte = byteData & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	/**
	 * text is encoded as ISO-8859-1, one byte per char, so text.length() equals the byte count.
	 */
	public byte[] SHA1(String text) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {

		MessageDigest md;
		md = MessageDigest.getInstance("SHA-1");
		byte[] sha1hash = null;

		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		sha1hash = md.digest();
		String buf = null;
		buf = new String(sha1hash, "ISO-8859-1");

		return sha1hash;

	}

	/**
	 * 
	 * @return true if the control unit answered the request,
	 *         false otherwise
	 * @throws IOException 
	 */
	public Boolean getUserInfoRequest() throws IOException {

		byte[] prefix = cu3_v2_request_prefix;
		byte[] str = { (byte) 0x54, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x01, (byte) 0x40, (byte) 0x06, (byte) 0x00 };
		byte[] sendBuf = new byte[prefix.length + str.length];

		boolean retVal = false;

		for (int i = 0; i < sendBuf.length; ++i) {
			sendBuf[i] = i < prefix.length ? prefix[i] : str[i - prefix.length];
		}
		byte[] crc_bytes = crc16(sendBuf);
		byte[] packet_with_crc = new byte[sendBuf.length + crc_bytes.length];

		for (int i = 0; i < packet_with_crc.length; ++i) {
			packet_with_crc[i] = i < sendBuf.length ? sendBuf[i]
					: crc_bytes[i - sendBuf.length];
		}
		String packet = null;
		byte buf[] = packet_with_crc;
		byte buffer[] = new byte[1024];
		DatagramSocket clientSocket = null;
		try {
			IP = IP.replaceAll("'", "");
			InetAddress IPAddress = InetAddress.getByName(IP);
			// OTVORENI SOCKETU
			clientSocket = new DatagramSocket();
			clientSocket.setSoTimeout(300);
			DatagramPacket sendPacket = new DatagramPacket(buf, buf.length,
					IPAddress, server_port);
			clientSocket.send(sendPacket);
			DatagramPacket receivePacket = new DatagramPacket(buffer,
					buffer.length);

			try {
				clientSocket.receive(receivePacket);
			} catch (SocketTimeoutException e) {
				return false;
			}
			Byte b = 0;
			// Success means any reply within 300 ms whose first byte is not 0.
			if (receivePacket.getData()[0] == b) {
				return false;
			}
			packet = new String(receivePacket.getData(), 64,
					(receivePacket.getLength() - 64), "ISO-8859-1");

			errorCount = 0;
			clientSocket.close();
			retVal = true;
		} finally {
			if (clientSocket != null) {
				clientSocket.close();
			}
		}
		return retVal;
	}

	
	
	/**
	 *
	 *
	 * @return true if the control unit answered the request,
	 *         false otherwise
	 * @throws IOException
	 */
	@SuppressLint("NewApi")
	public Boolean getAuthorizationRequest() throws IOException {

		byte[] prefix = cu3_v2_request_prefix;
		byte[] str = new byte[30];

		boolean retVal = false;

		str[0] = (byte) 0x69;
		str[1] = (byte) 0x00;
		str[2] = (byte) 0x00;
		str[3] = (byte) 0x00;
		str[4] = (byte) 0x00;
		str[5] = (byte) 0x01;
		str[6] = (byte) 0x40;
		str[7] = (byte) 0x06;
		str[8] = (byte) 0x01;
		str[9] = (byte) 0x02;

		byte[] hash = null;
		try {

			// The 20-byte SHA-1 of the password fills str[10..29], exactly the rest of the 30-byte
			// body.
			hash = SHA1(cu_password);
			int pos = 9;

			for (byte b : hash) {
				pos++;
				str[pos] = b;
			}
		} catch (NoSuchAlgorithmException e) {

			e.printStackTrace();
			return retVal;

		}

		byte[] sendBuf = new byte[prefix.length + str.length];

		for (int i = 0; i < sendBuf.length; ++i) {
			sendBuf[i] = i < prefix.length ? prefix[i] : str[i - prefix.length];
		}
		byte[] crc_bytes = crc16(sendBuf);
		byte[] packet_with_crc = new byte[sendBuf.length + crc_bytes.length];

		for (int i = 0; i < packet_with_crc.length; ++i) {
			packet_with_crc[i] = i < sendBuf.length ? sendBuf[i]
					: crc_bytes[i - sendBuf.length];
		}

		String packet = null;
		byte buf[] = packet_with_crc;
		byte buffer[] = new byte[1024];
		DatagramSocket clientSocket = null;
		try {
			IP = IP.replaceAll("'", "");
			InetAddress IPAddress = InetAddress.getByName(IP);
			// OTVORENI SOCKETU
			clientSocket = new DatagramSocket();
			clientSocket.setSoTimeout(300);

			DatagramPacket sendPacket = new DatagramPacket(buf, buf.length,
					IPAddress, server_port);
			clientSocket.send(sendPacket);
			DatagramPacket receivePacket = new DatagramPacket(buffer,
					buffer.length);

			try {
				clientSocket.receive(receivePacket);
			} catch (SocketTimeoutException e) {
				token = null;
				return false;
			}
			Byte b = 0;
			if (receivePacket.getData()[0] == b) {
				return false;
			}
			packet = new String(receivePacket.getData(), 82,
					(receivePacket.getLength() - 82), "ISO-8859-1");

			if (receivePacket.getData().length > 90) {
				byte[] newToken = new byte[8];

				// The token is bytes 82..89 of the receive buffer.
				newToken = Arrays.copyOfRange(receivePacket.getData(), 82, 90);
				token = newToken;
			}

			errorCount = 0;
			clientSocket.close();
			retVal = true;
		} finally {
			if (clientSocket != null) {
				clientSocket.close();
			}
		}


		return retVal;
	}

	/**
	 * For example, getBit(6, 1) is 1.
	 */
	int getBit(int n, int k) {
		return (n >> k) & 1;
	}

}
