/*
 * Stand-in for the OBDKey OBD-II adapter, a device this machine lacks. It is not the adapter's
 * firmware: it answers the AT and OBD commands that the app sends, in the adapter's text protocol,
 * computing every reply from a small vehicle file (see vehicle.txt beside it).
 *
 * Run: java stubs/ObdAdapter.java <vehicle file> <port>   (listens on 127.0.0.1 only)
 * Tests call serve(in, out) on a pair of streams, such as a Bluetooth socket's.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ObdAdapter {

	/** One ECU: its header as the adapter shows it with ATH1, and its mode 01 PIDs. */
	private static class Ecu {
		final String header;
		/** PID to its data bytes in hex; null for a PID that is listed but answers nothing. */
		final Map<Integer, String> pids = new LinkedHashMap<>();

		Ecu(String header) {
			this.header = header;
		}
	}

	private String banner = "";
	private String protocol = "";
	private final List<Ecu> ecus = new ArrayList<>();

	private boolean echo;
	private boolean headers;
	private long canMask;
	private Long canFilter;
	private int monitorTx;

	/**
	 * Reads the vehicle file: "banner TEXT", "protocol TEXT" and "ecu HEADER PID=HEX ... PID ..."
	 * lines; # starts a comment.
	 */
	public ObdAdapter(Path vehicleFile) throws IOException {
		for (String line : Files.readAllLines(vehicleFile)) {
			String[] words = line.trim().split("\\s+", 2);
			if (words.length < 2 || words[0].startsWith("#"))
				continue;
			if (words[0].equals("banner"))
				banner = words[1];
			else if (words[0].equals("protocol"))
				protocol = words[1];
			else if (words[0].equals("ecu")) {
				String[] fields = words[1].split("\\s+");
				Ecu ecu = new Ecu(fields[0].toUpperCase());
				for (int n = 1; n < fields.length; n++) {
					String[] pid = fields[n].split("=");
					ecu.pids.put(Integer.parseInt(pid[0], 16), pid.length > 1 ? pid[1].toUpperCase() : null);
				}
				ecus.add(ecu);
			}
		}
		reset();
	}

	public static void main(String[] args) throws IOException {
		ObdAdapter adapter = new ObdAdapter(Path.of(args[0]));
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 1, InetAddress.getLoopbackAddress())) {
			System.out.println("OBD-II adapter stand-in listening on 127.0.0.1:" + server.getLocalPort());
			while (true) {
				try (Socket link = server.accept()) {
					adapter.serve(link.getInputStream(), link.getOutputStream());
				} catch (IOException e) {
					System.out.println("Link closed: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Serves one link until its input ends: each command ends in a carriage return and is
	 * answered, after its echo while echo is on, with the reply and the > prompt.
	 */
	public void serve(InputStream in, OutputStream out) throws IOException {
		reset();
		StringBuilder command = new StringBuilder();
		for (int c = in.read(); c != -1; c = in.read()) {
			if (c != '\r') {
				command.append((char) c);
				continue;
			}
			String echoed = echo ? command + "\r" : "";
			String reply = answer(command.toString().replace(" ", "").toUpperCase());
			command.setLength(0);
			out.write((echoed + reply + "\r\r>").getBytes(StandardCharsets.US_ASCII));
			out.flush();
		}
	}

	private void reset() {
		echo = true;
		headers = false;
		canMask = 0xFFFFFFFFL;
		canFilter = null;
		monitorTx = 0;
	}

	private String answer(String command) {
		if (command.startsWith("AT"))
			return answerAt(command.substring(2));
		if (command.equals("A"))
			return "STOPPED";
		if (command.length() < 2 || !command.matches("[0-9A-F]+"))
			return "?";
		// An odd digit at the end is the count of responses to wait for
		int count = Integer.MAX_VALUE;
		if (command.length() % 2 == 1) {
			count = Character.digit(command.charAt(command.length() - 1), 16);
			command = command.substring(0, command.length() - 1);
		}
		if (ecus.isEmpty())
			return "UNABLE TO CONNECT";
		List<String> lines = new ArrayList<>();
		for (Ecu ecu : ecus) {
			String data = reply(ecu, command);
			if (data != null && lines.size() < count && listening(ecu))
				lines.add(frame(ecu, data));
		}
		return lines.isEmpty() ? "NO DATA" : String.join("\r", lines);
	}

	private String answerAt(String command) {
		if (command.equals("Z")) {
			reset();
			return banner;
		} else if (command.equals("I"))
			return banner;
		else if (command.equals("DP"))
			return protocol;
		else if (command.startsWith("E"))
			echo = command.equals("E1");
		else if (command.startsWith("H"))
			headers = command.equals("H1");
		else if (command.startsWith("CM"))
			canMask = Long.parseLong(command.substring(2), 16);
		else if (command.startsWith("CF"))
			canFilter = Long.parseLong(command.substring(2), 16);
		else if (command.startsWith("MT"))
			monitorTx = Integer.parseInt(command.substring(2), 16);
		return "OK";
	}

	/** The ECU's reply bytes to a mode 01 request, or null when it does not answer. */
	private static String reply(Ecu ecu, String command) {
		if (command.length() != 4 || !command.startsWith("01"))
			return null;
		int pid = Integer.parseInt(command.substring(2), 16);
		if (pid % 0x20 != 0)
			return ecu.pids.get(pid) == null ? null : "41" + command.substring(2) + ecu.pids.get(pid);
		// A supported-PID bitmap: PID+1 is the top bit, and bit 0 says a later block follows
		long bitmap = 0;
		for (int listed : ecu.pids.keySet()) {
			if (listed > pid && listed <= pid + 0x20)
				bitmap |= 1L << (pid + 0x20 - listed);
			else if (listed > pid + 0x20)
				bitmap |= 1;
		}
		if (pid != 0 && bitmap == 0)
			return null;
		return String.format("41%02X%08X", pid, bitmap);
	}

	/** Whether the CAN filter and mask (ATCF, ATCM) or the ATMT address let this ECU through. */
	private boolean listening(Ecu ecu) {
		long id = Long.parseLong(ecu.header, 16);
		if (monitorTx != 0 && (id & 0xFF) != monitorTx)
			return false;
		// The 1.30 adapter takes 11-bit ids shifted left 5 bits
		if (banner.contains("1.30") && ecu.header.length() == 3)
			id <<= 5;
		return canFilter == null || (id & canMask) == (canFilter & canMask);
	}

	/** The reply as the adapter prints it: spaced bytes, after the header and CAN length with ATH1. */
	private String frame(Ecu ecu, String data) {
		if (!headers)
			return spaced(data);
		// An 11-bit CAN header prints as three digits, any other as spaced bytes
		String header = ecu.header.length() == 3 ? ecu.header : spaced(ecu.header);
		String length = protocol.contains("CAN") ? String.format(" %02X", data.length() / 2) : "";
		return header + length + " " + spaced(data);
	}

	private static String spaced(String hex) {
		return hex.replaceAll("(..)(?!$)", "$1 ");
	}
}
