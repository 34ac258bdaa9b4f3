/*
 * Connects over Bluetooth SPP to a bonded device and reads fixed 6-byte packets on a background
 * thread. It decodes each packet into two button states and a pressure value and posts them to a
 * caller-supplied Handler. start() launches GetDataThread, which runs connect() and then
 * startAnalyzing() whenever it is not connected and not stopped, retrying after a pause. pause()
 * and resume() only toggle decoding and posting. stop() sets the stop flag and closes the socket
 * so that a blocked read ends. The volatile flags are the state shared between the caller's thread
 * and the reader thread.
 */
package com.valvirio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.UUID;

public class ValvirioSPPLibrary 
{
	private Thread mGetDataThread = null;	
	public static final int UPDATE = 0;
	Context mContext;
	
	/**
	 * Static, so constructing another instance replaces the handler that every running reader
	 * thread posts to.
	 */
	private static Handler mHandler;
	
	
    private final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothAdapter btAdapter = null;
    private BluetoothSocket btSocket = null;
    private InputStream inputStream = null;
    /**
     * Static, so an empty bonded set keeps the address from the previous connect() call.
     */
    private static String address = "";

	volatile boolean mbStopSending = false;	//whether stop sending currently
	/**
	 * Set true after each complete packet and false on a read failure or stop(); GetDataThread
	 * calls connect() only while this is false.
	 */
	volatile boolean mbConnected = false;
	volatile boolean mbStop = false;
	
	boolean mbButton1 = false;
	boolean mbButton2 = false;
	
	int miPressure = 0;
	int miBattery = 0;
	
	public ValvirioSPPLibrary(Context context, Handler handler){
		mHandler = handler;
		mContext = context;
	}
	
	public void start() 
	{   
		Log.d("ValvirioSPPLibrary", " start()");
		mbStop = false;
		mGetDataThread = new GetDataThread();
		mGetDataThread.start();
	}
	
	public void resume()
	{
		mbStopSending = false;
	}
	
	public void pause()
	{
		mbStopSending = true;
	}
	
	/**
	 * Closing the socket is what unblocks a readFully in progress; the null case covers stop()
	 * being called before connect() created a socket.
	 */
	public void stop()
	{
		Log.d("ValvirioSPPLibrary", " stop() +++");
		this.mbStop = true;
		this.mbConnected = false;
		try {
			btSocket.close();
		} catch (IOException e) {
			Log.d("ValvirioSPPLibrary", " stop()");
		} catch(NullPointerException ne){
			Log.d("ValvirioSPPLibrary", " stop() btSocket is null");
		}
		Log.d("ValvirioSPPLibrary", " stop() ---");
	}
	
	/**
	 * Every failure here is logged and swallowed, so startAnalyzing may receive a null or closed
	 * stream; its first read then fails and the thread retries.
	 */
	private synchronized void connect()
    {
    	btAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        // the last bonded device is used
        for (BluetoothDevice device: pairedDevices) {
        	address = device.getAddress();
        }
        BluetoothDevice device = null;
        try {
        	device = btAdapter.getRemoteDevice(address);
		} catch (IllegalArgumentException e) {
			Log.d("ValvirioSPPLibrary", " connect() address" + address + " failed");
		}
		Log.d("ValvirioSPPLibrary", " connect() address" + address + " success");
		try {
		    btSocket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException e) {
			Log.d("ValvirioSPPLibrary", "connect() createInsecureRfcommSocketToServiceRecord failed " + e.toString());
		} catch(NullPointerException ne){
			 Log.d("ValvirioSPPLibrary", "connect() device is null");
		}
		
		// Discovery is cancelled before connecting because an active discovery slows RFCOMM
		// connection setup.
		btAdapter.cancelDiscovery();
		
		try 
		{
			Log.d("ValvirioSPPLibrary", " btSocket.connect()");
			btSocket.connect();
		}
		catch (IOException e) 
		{
			try 
			{
				Log.d("ValvirioSPPLibrary", " btSocket.connect() failed " + e.toString());
				btSocket.close();
			} 
			catch (IOException e2) 
			{
			}			
		} catch(NullPointerException ne){
			 Log.d("ValvirioSPPLibrary", "connect() btSocket.connect() device is null");
		}
		try 
		{
			inputStream = btSocket.getInputStream();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		catch(NullPointerException ne){
			 Log.d("ValvirioSPPLibrary", "connect() btSocket.getInputStream() is null");
		}
	}
	
	/**
	 * Returns only when the stop flag is seen or a read fails, leaving mbConnected false on
	 * failure so GetDataThread reconnects.
	 */
	private synchronized void startAnalyzing()
	{
		byte[] byData = new byte[6];
		DataInputStream packetStream = new DataInputStream(inputStream);

		while(true)
		{
			Log.d("ValvirioSPPLibrary", " startAnalyzing mbStop " + mbStop);
			if( mbStop ) break;
			
			try 
			{
				// Blocks until a whole packet arrives; the pen ending the stream, or stop() closing
				// the socket, is what makes this throw and end the loop.
				packetStream.readFully(byData);
			} 
			catch (IOException e) 
			{
				Log.d("ValvirioSPPLibrary", " startAnalyzing exception " + e.toString());
				mbConnected = false;
				try {
					btSocket.close();
				} catch (IOException e2) {
				}
				break;
			}
			catch(NullPointerException ne) {
				Log.d("ValvirioSPPLibrary", " startAnalyzing exception " + ne.toString());
				mbConnected = false;
				break;
			}
			
			mbConnected = true;
			
			if( mbStopSending )
			{
				continue; //just keep reading to avoid overflow in sock, but don't do anything
			}
			//update ui here
			if((byData[3] & 0x10) > 0){
    			mbButton1 = true;
    		}else{
    			mbButton1 = false;
    		}
    		
    		if( (byData[3] & 0x01) > 0){
    			mbButton2 = true;
    		}else{
    			mbButton2 = false;  		
    		}
    		// Masking makes pressure unsigned, so byte 0xC8 gives 200 rather than -56; battery
    		// stays signed and is not sent in the bundle.
    		miPressure = byData[4] & 0xFF;
    		miBattery = byData[5];
    		
    		Log.d("ValvirioSPPLibrary", String.valueOf(miBattery));
    		
    		Message msg = new Message();
			msg.what = UPDATE;
			Bundle data = new Bundle();
			data.putInt("pressure", miPressure);
			data.putBoolean("button1", mbButton1);
			data.putBoolean("button2", mbButton2);
			msg.setData(data);
			// Dropping any unhandled UPDATE means the handler only ever sees the newest state.
			mHandler.removeMessages(UPDATE);
			mHandler.sendMessage(msg);
				
			try 
			{
				// Limits posts to about 20 per second; packets arriving meanwhile wait in the
				// socket buffer.
				Thread.sleep(50);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}		
	}
	
	class GetDataThread extends Thread
	{
		@Override
		public void run() 
		{
			while( true )
			{
				if( !mbConnected && !mbStop)
				{
					Log.d("ValvirioSPPLibrary", "GetDataThread not connected");
					connect();
					startAnalyzing();
					if( mbStop )
					{
						Log.d("ValvirioSPPLibrary", " GetDataThread mbStop " + mbStop);
						break;				
					}
					
					try 
					{
						// Delay before the next connect attempt after the stream ended.
						sleep(500);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
				else
				{
					if( mbStop )
					{
						Log.d("ValvirioSPPLibrary", " GetDataThread mbStop " + mbStop);
						break;				
					}
				}
			}
		}
	};
}
