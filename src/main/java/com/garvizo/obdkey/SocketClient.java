package com.garvizo.obdkey;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class SocketClient {
    
	// Constants that indicate the current connection state
    public static final int IP_STATE_NONE = 0;       // we're doing nothing
    public static final int IP_SOCKET_READY = 2;      // We are ready for socket connection
    public static final int IP_STATE_CONNECTING = 3; // now initiating an outgoing connection
    public static final int IP_STATE_CONNECTED = 4;  // now connected to a remote device
    
	private SocketThread mSocketThread;
	private final Handler mHandler;

	private String m_strIPAddress = "255.255.255.255";
	private int m_PortNumber = 255;
	    
    // Member fields
    private int mState = IP_STATE_NONE;
    
    public SocketClient(Context context, Handler handler, String strIPaddr, int nPortNumber) {
        mState = IP_STATE_NONE;
        mHandler = handler;

        // ClientSocket Parameters:
        m_strIPAddress = strIPaddr;
        m_PortNumber = nPortNumber;
    }

    /**
     * Set the current state of the Socket connection
     * @param state  An integer defining the current connection state
     */
    private synchronized void setState(int state) {
        mState = state;

        // Give the new state to the Handler so the UI Activity can update
        mHandler.obtainMessage(OBDKeyMobile.MESSAGE_STATE_CHANGE_IP, state, -1).sendToTarget();
    }

    /**
     * Return the current connection state. */
    public synchronized int getState() {
        return mState;
    }
    
    public synchronized void start() {

        // Cancel any thread currently running a connection
        if (mSocketThread != null) {mSocketThread.Stop(); mSocketThread.cancel(); mSocketThread = null;}

        setState(IP_SOCKET_READY);
    }
    
    /**
     * Start the SocketThread to initiate a connection to the OBDKey
     */
    public synchronized void connect() {
    	// Cancel any thread attempting to make a connection
        if (mState == IP_STATE_CONNECTING || mState == IP_STATE_CONNECTED) {
            // An existing thread is replaced only when connecting or connected.
            if (mSocketThread != null) { mSocketThread.Stop(); mSocketThread.cancel(); mSocketThread = null;}
        }

        // Start the thread to manage the connection and perform transmissions
        mSocketThread = new SocketThread(m_strIPAddress, m_PortNumber);
        mSocketThread.start();
        setState(IP_STATE_CONNECTING);        	
    }

    /**
     * Stop all threads
     */
    public synchronized void stop() {

        // Cancel any thread currently running a connection
        if (mSocketThread != null) {mSocketThread.Stop(); mSocketThread.cancel(); mSocketThread = null;}

        
        setState(IP_STATE_NONE);
    }
    
   /**
     * Write to the SocketThread in an unsynchronized manner
     * @param out The bytes to write
     */
    public void write(byte[] out) {
        // Create temporary SocketThread object
    	SocketThread r;
        // Synchronize a copy of the SocketThread
        synchronized (this) {
            // Writes are silently dropped unless the state is connected.
            if (mState != IP_STATE_CONNECTED) return;
            // The thread reference is taken under the lock and written to outside it, so a
            // blocking socket write does not hold this object's monitor.
            r = mSocketThread;
        }
        // Perform the write unsynchronized
        r.write(out);
    }

    /**
     * Indicate that socket connection attempt failed
     */
    private void connectionFailed() {
        setState(IP_STATE_NONE);

        // Send a failure message back to the Activity
        Message msg = mHandler.obtainMessage(OBDKeyMobile.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(OBDKeyMobile.TOAST, "Unable to connect to OBDKey");
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Indicate that the connection was lost and notify the UI Activity.
     */
    private void connectionLost() {
        setState(IP_STATE_NONE);

        // Send a failure message back to the Activity
        Message msg = mHandler.obtainMessage(OBDKeyMobile.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(OBDKeyMobile.TOAST, "OBDKey connection lost");
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
    
    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private class SocketThread extends Thread {
        private final String mmStrIPAddr;
        private final int mmIntPort;
        private Socket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;
        private volatile boolean mRun = false;

        /**
         * Bytes gathered since the last write; reset by write().
         */
        int nBytesRxSoFar = 0;
        byte[] bufferRxAcc = new byte[1024];
        
        public SocketThread(String strIPAddr, int intPort) {
        	mmStrIPAddr = strIPAddr;
        	mmIntPort = intPort;
        	mmSocket = null;
        	mRun = false;
        }

        @Override
        public void run() {
            Socket tmp = null;
            setName("ConnectThread");
            mRun = true;
            
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            
            try {
            	// The constructor blocks this thread until the connection succeeds or fails;
            	// failure reports state none and a toast.
            	tmp = new Socket(mmStrIPAddr, mmIntPort);
            } catch (IOException e) {
            	e.printStackTrace();
                connectionFailed();
                tmp = null;
            }

            if(tmp != null)
            {
		    	mmSocket = tmp;

		    	try {
	            	tmpIn = mmSocket.getInputStream();
	                tmpOut = mmSocket.getOutputStream();
	            } catch (IOException e) { }

	    		mmInStream = tmpIn;
	    		mmOutStream = tmpOut;	            

	            // When the connection is made successfully, it is published once the streams are
	            // ready for write(). A thread that stop() or connect() replaced while it was
	            // connecting closes its socket instead.
	            synchronized (SocketClient.this) {
	            	if (mSocketThread != this) {
	            		cancel();
	            		return;
	            	}
	            	setState(IP_STATE_CONNECTED);
	            }
	    		
	    		byte[] buffer = new byte[1024];
	            int bytes;
	
	            // Keep listening to the InputStream while connected
	            while (mRun) {
	                try {
	                    // Read from the InputStream
	                    bytes = mmInStream.read(buffer);
	                    // End of stream: the remote side closed the connection
	                    if(bytes < 0)
	                    {
	                    	// A negative count means end of stream, so the thread ends after
	                    	// reporting the loss.
	                    	connectionLost();
	                    	return;
	                    }
	                    // Locked against write(), which resets the count on the caller's thread
	                    synchronized (bufferRxAcc) {
	                        int nStart = nBytesRxSoFar;
	                        // Clamps the copy to the space left in the 1024-byte accumulator, so any
	                        // surplus bytes of the reply are dropped; e.g. nStart 1000 with 50 bytes
	                        // read copies only 24.
	                        int nCopy = Math.max(0, Math.min(bytes, bufferRxAcc.length - nStart));
	                        for(int i=0; i<nCopy; i++)
	                        {
	                        	bufferRxAcc[nStart+i] = buffer[i];
	                        }
	                        if(bytes != 0)
	                        {
	                        	nBytesRxSoFar+=nCopy;        
	                        	// Send the obtained bytes to the UI Activity
	                        	// Look for the '>' character sent by the OBDKEY when a command has been read,
	                        	// compiled, and executed
	                        	if(buffer[bytes-1] == '>')
	                        	{
	                        		// arg1 carries the count of valid bytes; obj is a copy of them, since
	                        		// later reads keep filling the accumulator.
	                        		mHandler.obtainMessage(OBDKeyMobile.MESSAGE_READ, nBytesRxSoFar, -1, Arrays.copyOf(bufferRxAcc, nBytesRxSoFar)).sendToTarget();
	                        	}
	                        }
	                    }
	                } catch (IOException e) {
	                    // A socket that stop() or connect() closed is no lost connection
	                    if (mRun) connectionLost();
	                    return;
	                }
	            }
            }
        }

        public void Stop(){mRun = false;}
        
        /**
         * Write to the connected OutStream.
         * @param buffer  The bytes to write
         */
        public void write(byte[] buffer) {
        	
        	if( mmSocket == null ) {
        		// Check that we're actually connected before trying anything
        		return;
        	} 
        	if( !mmSocket.isConnected() ) {
        		// Check that we have a valid connection
        		return;	
        	}
        	
            try {
            	// Clearing the count makes the next reply fill the accumulator from index 0. This
            	// runs on the caller's thread, not the socket thread.
            	synchronized (bufferRxAcc) { nBytesRxSoFar = 0; } // reset the byte RX counter each time data is sent
                mmOutStream.write(buffer);
                // Share the sent message back to the UI Activity
                mHandler.obtainMessage(OBDKeyMobile.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            } catch (IOException e) { }
        }

        public void cancel() {
            try {
            	if (mmSocket != null) mmSocket.close();
            } catch (IOException e) { }
        }
    }
}
