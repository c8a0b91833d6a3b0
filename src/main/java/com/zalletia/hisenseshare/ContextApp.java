/*
 * Holds app-wide connection state: the socket to the remote device with its address and name, plus
 * a file, a feature string and a microphone port. The socket field changes only in setConnection,
 * which setSocketDefault and setConnectionWithName both call. It closes the previous socket,
 * stores and persists the new address, tunes the new socket, and starts or stops HeartBeatServer
 * to match.
 */
package com.zalletia.hisenseshare;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalletia.remotedebug.RemoteDebugApplication;

import java.io.File;
import java.net.Socket;

public class ContextApp extends RemoteDebugApplication {
	/**
	 * Default 8888 until setServerPort changes it; it is not written to preferences.
	 */
	private int serverPort = 8888;
	private Socket socket;
	private String features;
	private String deviceIp;
	private int devicePort;
	/**
	 * Empty until setDeviceName or setConnectionWithName runs.
	 */
	private String deviceName="";
	private File file;
	private int micPort;
	
	private void saveServerPort(int port)
	{
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
		prefs.edit().putInt("server_port", port).commit();
	}
	
	private void saveServerIp(String ip)
	{
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
		prefs.edit().putString("server_ip", ip).commit();
	}
	
	public String getDeviceName() {
		return deviceName;
	}

	public void setServerPort(int port)
	{
		this.serverPort = port;
	}
	
	public void setFile(File file){
		this.file =file;
	}
	
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * Swaps the socket while keeping the stored address and port.
	 */
	public void setSocketDefault(Socket socket)
	{
		setConnection(socket, deviceIp, devicePort);
	}
	
	public void setConnection(Socket socket, String ip, int port)
	{
	

		// Closes the old socket first; the new one replaces it even when it is null.
		if (this.socket != null && !this.socket.isClosed())
		{
			try {
				this.socket.getInputStream().close();
				this.socket.getOutputStream().close();
				this.socket.close();
			} catch (Exception e) { e.printStackTrace(); }
		}
		
		this.socket = socket;
		this.deviceIp = ip;
		this.devicePort = port;
	
		// Both are written to the "settings" preferences on every call; a null ip removes the
		// stored value.
		saveServerIp(ip);
		saveServerPort(port);
		
		if (this.socket != null)
			try
			{
				// No-delay sends small commands at once, and reads time out after 500 ms.
				this.socket.setTcpNoDelay(true);
				this.socket.setTrafficClass(0x14);
				socket.setSoTimeout(500);
			} catch (Exception e) { e.printStackTrace(); }
		
		// The heartbeat service runs only while a socket is set.
		if (socket!=null) {
			startService(new Intent(getApplicationContext(), HeartBeatServer.class));
		}else {
			stopService(new Intent(getApplicationContext(), HeartBeatServer.class));
		}
	}
	
	public void setIdle(boolean isIdle)
	{
	}
	public void setConnectionWithName(Socket socket, String ip, String deviceName,int port)
	{
		
		this.deviceName = deviceName;
		// Sets the name first, so it is in place by the time HeartBeatServer is started.
		setConnection(socket, ip,port);
	}
	
	public String getFeatures() {
		return features;
	}
	public void setMicPort(int micPort) {
		this.micPort = micPort;
	}
	public void setFeatures(String features) {
		this.features = features;
	}
	
	public void clearSocket(Socket socket)
	{
	}
	
	public File getFile(){
		return file;
	}
	
	public int getServerPort()
	{
		return serverPort;
	}
	
	public String getDeviceIp()
	{
		return deviceIp;
	}
	
	public Socket getSocket()
	{
		return socket;
	}
	
	public int getDevicePort()
	{
		return devicePort;
	}
	
	public int getMicPort()
	{
		return micPort;
	}
}
