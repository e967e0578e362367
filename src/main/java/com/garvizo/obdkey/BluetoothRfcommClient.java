package com.garvizo.obdkey;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth twin of SocketClient: opens an RFCOMM link to the OBDKey on its own thread and
 * reports states, replies and messages to the UI Activity's Handler.
 */
public class BluetoothRfcommClient {

	// Serial port profile, the service the OBDKey offers
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Constants that indicate the current connection state
	public static final int STATE_NONE = 0;       // we're doing nothing
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
	public static final int STATE_CONNECTED = 3;  // now connected to a remote device

	private RfcommThread mRfcommThread;
	private final Handler mHandler;

	// Member fields
	private int mState = STATE_NONE;

	public BluetoothRfcommClient(Context context, Handler handler) {
		mState = STATE_NONE;
		mHandler = handler;
	}

	/**
	 * Set the current state of the RFCOMM connection
	 * @param state  An integer defining the current connection state
	 */
	private synchronized void setState(int state) {
		mState = state;

		// Give the new state to the Handler so the UI Activity can update
		mHandler.obtainMessage(OBDKeyMobile.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * Return the current connection state. */
	public synchronized int getState() {
		return mState;
	}

	public synchronized void start() {

		// Cancel any thread currently running a connection
		if (mRfcommThread != null) {mRfcommThread.cancel(); mRfcommThread = null;}

		setState(STATE_NONE);
	}

	/**
	 * Start the RfcommThread to initiate a connection to the OBDKey
	 * @param device  The BluetoothDevice to connect
	 */
	public synchronized void connect(BluetoothDevice device) {

		// Cancel any thread attempting or running a connection
		if (mRfcommThread != null) {mRfcommThread.cancel(); mRfcommThread = null;}

		// Start the thread to connect with the given device and perform transmissions
		mRfcommThread = new RfcommThread(device);
		mRfcommThread.start();
		setState(STATE_CONNECTING);
	}

	/**
	 * Stop all threads
	 */
	public synchronized void stop() {

		if (mRfcommThread != null) {mRfcommThread.cancel(); mRfcommThread = null;}

		setState(STATE_NONE);
	}

	/**
	 * Write to the RfcommThread in an unsynchronized manner
	 * @param out The bytes to write
	 */
	public void write(byte[] out) {
		RfcommThread r;
		// Synchronize a copy of the RfcommThread
		synchronized (this) {
			if (mState != STATE_CONNECTED) return;
			r = mRfcommThread;
		}
		// Perform the write unsynchronized
		r.write(out);
	}

	/**
	 * Report state none and a toast to the UI Activity.
	 */
	private void reportFailure(String strToast) {
		setState(STATE_NONE);

		Message msg = mHandler.obtainMessage(OBDKeyMobile.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(OBDKeyMobile.TOAST, strToast);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * This thread connects to the device, then handles all incoming and outgoing transmissions.
	 */
	private class RfcommThread extends Thread {
		private final BluetoothDevice mmDevice;
		private volatile BluetoothSocket mmSocket;
		private OutputStream mmOutStream;
		private volatile boolean mRun = true;

		/**
		 * Bytes gathered since the last write; reset by write().
		 */
		private int nBytesRxSoFar = 0;
		private final byte[] bufferRxAcc = new byte[1024];

		public RfcommThread(BluetoothDevice device) {
			mmDevice = device;
		}

		@Override
		public void run() {
			setName("RfcommThread");
			InputStream inStream;

			// Discovery slows the connection down, so it is cancelled first
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) adapter.cancelDiscovery();

			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				// Blocks until the connection succeeds or fails
				mmSocket.connect();
				inStream = mmSocket.getInputStream();
				mmOutStream = mmSocket.getOutputStream();
			} catch (IOException e) {
				if (mRun) reportFailure("Unable to connect to OBDKey");
				cancel();
				return;
			}

			synchronized (BluetoothRfcommClient.this) {
				// A thread that stop() or connect() replaced while it was connecting closes its
				// socket instead of publishing it
				if (mRfcommThread != this) {
					cancel();
					return;
				}
				Message msg = mHandler.obtainMessage(OBDKeyMobile.MESSAGE_DEVICE_NAME);
				Bundle bundle = new Bundle();
				bundle.putString(OBDKeyMobile.DEVICE_NAME, mmDevice.getName());
				msg.setData(bundle);
				mHandler.sendMessage(msg);
				setState(STATE_CONNECTED);
			}

			byte[] buffer = new byte[1024];
			// Keep listening to the InputStream while connected
			while (mRun) {
				try {
					int bytes = inStream.read(buffer);
					// End of stream: the OBDKey closed the link
					if (bytes < 0) throw new IOException("end of stream");

					// Locked against write(), which resets the count on the caller's thread
					synchronized (bufferRxAcc) {
						// Surplus bytes beyond the 1024-byte accumulator are dropped
						int nCopy = Math.max(0, Math.min(bytes, bufferRxAcc.length - nBytesRxSoFar));
						System.arraycopy(buffer, 0, bufferRxAcc, nBytesRxSoFar, nCopy);
						nBytesRxSoFar += nCopy;
						// A reply is complete once the OBDKey sends its '>' prompt; the UI gets a
						// copy, since later reads keep filling the accumulator
						if (bytes > 0 && buffer[bytes-1] == '>')
							mHandler.obtainMessage(OBDKeyMobile.MESSAGE_READ, nBytesRxSoFar, -1,
									Arrays.copyOf(bufferRxAcc, nBytesRxSoFar)).sendToTarget();
					}
				} catch (IOException e) {
					if (mRun) reportFailure("OBDKey connection lost");
					return;
				}
			}
		}

		/**
		 * Write to the connected OutStream.
		 * @param buffer  The bytes to write
		 */
		public void write(byte[] buffer) {
			try {
				synchronized (bufferRxAcc) { nBytesRxSoFar = 0; } // reset the byte RX counter each time data is sent
				mmOutStream.write(buffer);
				mmOutStream.flush();
				// Share the sent message back to the UI Activity
				mHandler.obtainMessage(OBDKeyMobile.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) { }
		}

		public void cancel() {
			mRun = false;
			try {
				if (mmSocket != null) mmSocket.close();
			} catch (IOException e) { }
		}
	}
}
