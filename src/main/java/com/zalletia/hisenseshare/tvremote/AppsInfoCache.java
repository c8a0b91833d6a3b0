/*
 * Keeps a list of app entries fetched from the remote end over a shared socket, and mirrors the
 * raw reply and the peer's IP address in two files under /sdcard/.esharecache/. loadAppsInfo tries
 * the files first: when the stored IP matches the socket's peer address and the stored bytes pass
 * isComplete, parseAppsInfo fills appInfos from them. Otherwise, or when no notification is asked
 * for, an AppsInfoLoadThread drains stale input and sends the request. receiveAppsInfo then reads
 * a length-prefixed reply, parses it and rewrites both files. The buffer, appInfos and the stopped
 * flag are shared between the caller's thread and the load thread, and the listener runs on
 * whichever thread finished the load.
 */
package com.zalletia.hisenseshare.tvremote;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.zalletia.hisenseshare.ContextApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

public class AppsInfoCache {
	
	public interface AppsInfoListener{
		public void onLoaded();
	}

	/**
	 * Raw bytes of the last network reply; it is reset by clearCache and at the start of each
	 * receiveAppsInfo.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/**
	 * Set by stop and cleared by loadAppsInfo; the load thread checks it only after
	 * receiveAppsInfo returns, so a stop during a blocking read still waits for that read to
	 * finish or time out.
	 */
	private boolean stopped;
	private AppsInfoLoadThread loadThread;
	private AppsInfoListener listener;
	public ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
	
	/**
	 * get an integer from the byte array.
	 */
	public static int readInt(byte[] src, int offset) {
		// Little-endian: the byte at offset is the lowest, so bytes 10 00 00 00 give 16. offset+3
		// must lie inside the array.
		int result = (((src[offset + 3] & 0xFF) << 24)
				| ((src[offset + 2] & 0xFF) << 16) | ((src[offset + 1] & 0xFF) << 8) | ((src[offset + 0] & 0xFF) << 0));
		return result;
	}
	
	/**
	 * Replaces loadThread with a new thread on each call; both loadAppsInfo and a failed attempt's
	 * retry come through here.
	 */
	private void startLoadThread(Socket socket){
		try {
			loadThread = new AppsInfoLoadThread(socket);
			loadThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the cache directory only when external storage reports mounted; the file methods
	 * open paths in it regardless and only log on failure.
	 */
	public AppsInfoCache(){
		//create directory for cache
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {   
		    File  path   =   new  File("/sdcard/.esharecache/");   
		    if(!path.exists()) {   
		    	path.mkdirs();   
		   }   
		 } 	
	}
	
	public void clearCache(){
		buffer.reset();
		appInfos.clear();
	}
	
	/**
	 * Does nothing when the application has no socket. With needNotify false, a cache hit still
	 * falls through to the network fetch; receiveAppsInfo clears the list first, so entries are
	 * not doubled.
	 */
	public void loadAppsInfo(Context context,boolean needNotify){
		// The application context must be a ContextApp, or this cast throws.
		Socket socket = ((ContextApp)(context.getApplicationContext())).getSocket();
		if(socket == null) return;
		stopped = false;
		// parseAppsInfo appends, so clearing before loadFromCache keeps entries from an earlier
		// load out of the list.
		clearCache();
		if(loadFromCache(socket) && needNotify){
			if(listener!=null)listener.onLoaded();
		}else{
			startLoadThread(socket);
		}
	}
	
	public void setListener(AppsInfoListener listener) {
		this.listener = listener;
	}

	/**
	 * Skip data in input stream.
	 */
	void drainSocket(Socket socket) {
		if (socket != null) {
			byte[] buff = new byte[1024];
			try {
				while (true) {
					// Reads until a 500 ms timeout throws or the stream ends, which discards any stale
					// reply before a new request is sent.
					socket.setSoTimeout(500);
					if (socket.getInputStream().read(buff) == -1) break;
				}
			} catch (IOException e) {
				// ignore.
			}
		}
	}

	public boolean isComplete(byte[] bytes) {		
		// The first four bytes hold the length of the whole message including themselves; a
		// 20-byte array starting 14 00 00 00 is complete, one starting 18 00 00 00 is not.
		return bytes.length >= 4 && readInt(bytes, 0) == bytes.length;
	}

	/**
	 * Read the length prefix at the given position, or -1 if the field does not fit.
	 */
	private static int fieldLength(byte[] bytes, int current, int total) {
		// With total 20 and current 8, the prefix fits (8 <= 16), and a length up to 8 is accepted
		// because 8+4+8 reaches exactly 20; a length of 9 returns -1.
		if (current < 0 || current > total - 4) return -1;
		int length = readInt(bytes, current);
		if (length < 0 || length > total - current - 4) return -1;
		return length;
	}
	
	void deleteIpFile(){
		File file = new File("/sdcard/.esharecache/", "AppsInfoIp");
		if(file.exists()){
			file.delete();
		}	
	}
	/**
	 * Reads records of five length-prefixed fields, each a 4-byte little-endian length then data:
	 * name, label, a third string that is decoded and dropped, a flags field whose first four
	 * bytes are read as an int, and the icon bytes. A record is added only when all five fields
	 * fit, so parsing stops at the first field that does not and any partial record is dropped.
	 * Strings use the platform default charset.
	 */
	public void parseAppsInfo(byte[] bytes){
		if(bytes == null || bytes.length < 4) return;
		// Bounds parsing by the declared length but never past the array, so a truncated file
		// cannot make reads run off the end.
		int total = Math.min(readInt(bytes,0), bytes.length);
		int current = 4;
		while(current<total){
			AppInfo info = new AppInfo();
			int length = fieldLength(bytes,current,total);
			if(length < 0) break;
			current+=4;
			byte[] buffer = new byte[length];
			System.arraycopy(bytes, current, buffer, 0, length);
			current+=length;
			info.name = new String(buffer);
			
			length = fieldLength(bytes,current,total);
			if(length < 0) break;
			current+=4;
			buffer = new byte[length];
			System.arraycopy(bytes, current, buffer, 0, length);
			current+=length;
			info.label = new String(buffer);
			
			length = fieldLength(bytes,current,total);
			if(length < 0) break;
			current+=4;
			buffer = new byte[length];
			System.arraycopy(bytes, current, buffer, 0, length);
			current+=length;
			new String(buffer);
			
			length = fieldLength(bytes,current,total);
			// The extra check makes sure four bytes follow the prefix for readInt, even when the
			// declared flags length is smaller than 4.
			if(length < 0 || current > total - 8) break;
			current+=4;
			info.flags = readInt(bytes,current);
			// Skips the whole declared flags length, not just the four bytes read.
			current+=length;
			
			length = fieldLength(bytes,current,total);
			if(length < 0) break;
			current += 4;
			buffer = new byte[length];
			System.arraycopy(bytes, current, buffer, 0, length);
			current += length;
			info.iconData = buffer;
			appInfos.add(info);
		}	
	}
	
	/**
	 * Returns true only when the IP file matches the socket's peer address, ignoring case, and the
	 * data file holds a complete message; appInfos is filled as a side effect.
	 */
	boolean loadFromCache(Socket socket) {
		byte[] ipBytes = readIpFile();
		if(ipBytes == null) return false;
		String ip = new String(ipBytes);
		String newIp = socket.getInetAddress().getHostAddress();
		if (newIp.equalsIgnoreCase(ip)) {
			byte[] data = readDataFile();
			if (data != null && isComplete(data)) {
				parseAppsInfo(data);
				return true;
			}
		}
		return false;
	}

	public void saveIpFile(byte[]ip){
			File file = new File("/sdcard/.esharecache/", "AppsInfoIp");
			try {
				if(!file.exists()){
					file.createNewFile();
				}
				FileOutputStream os = new FileOutputStream(file);
				os.write(ip);
				os.close();
			} catch (Exception e) {
				Log.e("jdoe","Create File:/sdcard/.esharecache/AppsInfoIp Failed!\n");
			}
	}
	/**
	 * Reads until the byte count reaches the length in the first four bytes, then parses and
	 * stores the reply only if isComplete holds, so a reply longer than its prefix is rejected.
	 * Any exception, including a read timeout, returns false without touching the files. That
	 * includes a first read of fewer than four bytes, where readInt indexes past the array.
	 */
	boolean receiveAppsInfo(Socket socket){
		boolean result = false;
		byte[] buff = new byte[4096];
		int count = 0;
		int total = 0;
		buffer.reset();
		appInfos.clear();
		try {
			while ((count = socket.getInputStream().read(buff)) != -1) {
				buffer.write(buff, 0, count);
				total += count;
				if(total >= readInt(buffer.toByteArray(), 0)){
					break;
				}
			}
		} catch (Exception e) {
			Log.e("jdoe","exception happened");
			e.printStackTrace();
			return false;
		}
		if(isComplete(buffer.toByteArray())){
			parseAppsInfo(buffer.toByteArray());
			// The data file is written before the IP file; loadFromCache needs both and checks the
			// IP first.
			saveDataFile(buffer.toByteArray());
			saveIpFile(socket.getInetAddress().getHostAddress().getBytes());
			result = true;
		}
		return result;
	}
	public byte[] readDataFile(){
		byte[] fileBuff=null;
		File file = new File("/sdcard/.esharecache/", "AppsInfoData");
		if(file.exists()){
			try {
				fileBuff = new byte[(int)file.length()];
				FileInputStream is = new FileInputStream(file);
				is.read(fileBuff, 0, fileBuff.length);
				is.close();
			} catch (Exception e) {
				fileBuff = null;
				Log.e("jdoe","Create File Failed!\n");
			}
		}
		return fileBuff;
	}
	
	public void saveDataFile(byte[]datas){
			File file = new File("/sdcard/.esharecache/", "AppsInfoData");
			try {
				if(!file.exists()){
					file.createNewFile();
				}
				FileOutputStream os = new FileOutputStream(file);
				os.write(datas);
				os.close();
			} catch (Exception e) {
				Log.e("jdoe","Create File Failed!\n");
			}
	}
	
	public byte[] readIpFile(){
		byte[] fileBuff=null;
		File file = new File("/sdcard/.esharecache/", "AppsInfoIp");
		if(file.exists()){
			try {
				fileBuff = new byte[(int)file.length()];
				FileInputStream is = new FileInputStream(file);
				is.read(fileBuff, 0, fileBuff.length);
				is.close();
			} catch (Exception e) {
				fileBuff = null;
				Log.e("jdoe","Create File Failed!\n");
			}
		}
		return fileBuff;
	}
	
	/**
	 * Non-static inner class, so each instance holds a reference to its AppsInfoCache.
	 * parseAppsInfo sets all four fields before adding an entry, so the defaults show only on
	 * entries built elsewhere.
	 */
	public class AppInfo {
		public String name = "";
		public String label = "";
		public int flags = 1;
		public byte[] iconData = null;
	}
	
	/**
	 * Each failed attempt starts a new thread through startLoadThread, which replaces loadThread,
	 * so the stopped flag is what ends that retry chain.
	 */
	public void stop(){
		stopped = true;
		if(loadThread!=null){
			loadThread.interrupt();
			loadThread = null;
		}
	}
	
	class AppsInfoLoadThread extends Thread{
		Socket socket;
		
		
		AppsInfoLoadThread(Socket socket){
			this.socket = socket;
		}
		@Override
		public void run() {
			// Draining first drops leftovers from earlier requests, so the reply read next starts
			// with this request's length prefix.
			drainSocket(socket);
			String cmd = "GETAPPINFOSEVNET\r\n1\r\n\r\n";
			if (socket != null) {
				byte[] cmdBytes = cmd.getBytes();
				try {
					// Gives receiveAppsInfo up to 3000 ms per read; a write failure is only
					// printed and the receive still runs.
					socket.setSoTimeout(3000);
					socket.getOutputStream().write(cmdBytes);
					socket.getOutputStream().flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// On failure a new thread is started, so retries continue without limit until stop
				// is called; the listener runs on this background thread.
				if(receiveAppsInfo(socket)){
					if(stopped) return;
					if(listener!=null)listener.onLoaded();
				}else{
					Log.e("belnenex","loading the apps info error,try again");
					if(stopped) return;
					startLoadThread(socket);
				}
				try {
					// Restores the 500 ms timeout that drainSocket and checkPassword also leave on
					// the shared socket.
					socket.setSoTimeout(500);
				} catch (SocketException e) {}
			}
		}
	}

}
