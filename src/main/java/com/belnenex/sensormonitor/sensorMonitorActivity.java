/*
 * Streams accelerometer readings to a host over UDP and logs what comes back on the same port.
 * Three switches register or unregister sensor listeners, and only the accelerometer switch also
 * sends a start (258) or stop (259) request. Accelerometer events become code-257 packets in a
 * queue of at most 15, which a send thread drains to ip on port 12305 between onResume and
 * onPause. A ResponseThread on port 12305 runs from onCreate to onDestroy and logs each reply.
 */
package com.belnenex.sensormonitor;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import com.zalletia.hisenseshare.ContextApp;
import com.zalletia.hisenseshare.tvremote.widget.SwitchButton;
import com.h3c.android.MagicShare.R;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class sensorMonitorActivity extends Activity implements SensorEventListener,CompoundButton.OnCheckedChangeListener{
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor gyroscope;
    /**
     * Shared between the sensor callback, which adds, and the send thread, which takes; the
     * blocking queue makes that handoff thread-safe.
     */
    private BlockingQueue<SensorDataPacket> eventQueue;
    private Sensor orientation; 
    private Thread sendThread = null;
    private ResponseThread responseThread;
    
    private String ip = "";

    
    void stopSendThread()
    {
	    // The interrupt wakes a thread blocked in take with InterruptedException, which its catch
	    // logs before the thread exits.
	    if( sendThread != null )
	    {
	    	sendThread.interrupt();
	    }

    }
    /**
     * The accelerometer selects codes 258 or 259 and the gyroscope 260 or 261 by enabled; other
     * sensor types send nothing.
     */
    void sendRequest(int sensorType, boolean enabled)
    {
    	SensorCommand packet = null;
    	switch (sensorType) {
		case Sensor.TYPE_ACCELEROMETER:
			if (enabled)
			   packet = new SensorDataPacket(258);
			else
				packet = new SensorDataPacket(259);
			break;
			
		case Sensor.TYPE_GYROSCOPE:
			if (enabled)
			   packet = new SensorDataPacket(260);
			else
				packet = new SensorDataPacket(261);
				
             break;
		}
    	
        if (packet != null)
        {
        	Log.e("SensorMonitor","sendrequest");
        	packet.setHost(ip);
        	packet.setPort(12305);
        	packet.send();
        }
    	
    }
    
    
    
    void startSendThread()
    {
	// 	 启动发送线程
	    sendThread = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
			    	while(!sendThread.isInterrupted()){
			    		// take blocks while the queue is empty; each packet gets its host and port
			    		// only here, just before sending.
			    		SensorDataPacket packet = eventQueue.take();
			    		packet.setHost(ip);
			        	packet.setPort(12305);
			        	packet.send();
			    	}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("SensorMonitor","the thread exit...........");
				}
			}
	    });
	    sendThread.start();	
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensor_layout);
		// The device ip is read once here and used as host for every request and sample.
		ip = ((ContextApp) getApplication()).getDeviceIp();
		Log.e("SensorMonitor","ip is " + ip);
		// Capacity 15 matches the size check in onSensorChanged.
		eventQueue = new ArrayBlockingQueue<SensorDataPacket>(15);
		sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		SwitchButton accelerometerSwitch = (SwitchButton) findViewById(R.id.zhongli);
		accelerometerSwitch.setOnCheckedChangeListener(this);
		SwitchButton gyroscopeSwitch = (SwitchButton) findViewById(R.id.tuoluoyi);
		gyroscopeSwitch.setOnCheckedChangeListener(this);
		SwitchButton orientationSwitch = (SwitchButton) findViewById(R.id.fangxiang);
		orientationSwitch.setOnCheckedChangeListener(this);
		
		// Listens on the same port 12305 that requests go to; onDestroy stops it.
		responseThread = new ResponseThread(12305,"MouseControlSocket");
		responseThread.setListener(new ResponseThread.ResponseListener() {
			@Override
            public void onPacketReceived(ReceivedPacket packet) {
				// Each reply is parsed through the SensorDataPacket(ReceivedPacket) constructor
				// and only logged.
				Log.e("SensorMonitor","receive ..................." + new SensorDataPacket(packet).describe());
				
			}
		});
		responseThread.startThread();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			// drop the oldest event when the queue is full
			if(eventQueue.size() >= 15 ){
				eventQueue.poll();
			}
			// Code 257 marks a sensor sample; it is sent to port 12305. The values are copied now,
			// as the framework reuses the event object.
			SensorDataPacket packet = new SensorDataPacket(257);
			packet.readEvent(event);
			// The callback is the only producer, so after the poll above offer has room and never
			// blocks the sensor thread.
			eventQueue.offer(packet);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		switch (button.getId()) {
		case R.id.zhongli:
			// A device without this sensor gets null from getDefaultSensor, and the switch then
			// does nothing, not even a request.
			if (accelerometer != null) {
				if (isChecked) {
					sensorManager.registerListener(this,
							accelerometer, SensorManager.SENSOR_DELAY_GAME);
					sendRequest(Sensor.TYPE_ACCELEROMETER, true);
				} else {
					sensorManager.unregisterListener(this,
							accelerometer);
					sendRequest(Sensor.TYPE_ACCELEROMETER, false);
				}
			}
			break;
         // Gyroscope and orientation events reach onSensorChanged but are not queued, and these
         // switches send no request.
         case R.id.tuoluoyi:
        	 	if (gyroscope != null) {
				if (!isChecked) {
					sensorManager.unregisterListener(this,
							gyroscope);
				} else {
					sensorManager.registerListener(this, gyroscope,
							SensorManager.SENSOR_DELAY_FASTEST);
				}
			}

			break;
		case R.id.fangxiang:
			if (orientation != null) {
				if (!isChecked) {
					sensorManager
							.unregisterListener(this, orientation);
				} else {
					sensorManager.registerListener(this, orientation,
							SensorManager.SENSOR_DELAY_FASTEST);

				}
			}
			break;
		}
	}
	
	
	
	@Override
	protected void onResume() {
		// Each resume creates a new send thread to pair with the interrupt in onPause; packets
		// queued meanwhile remain and are sent once it starts.
		startSendThread();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		stopSendThread();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Removes this listener from every sensor, covering any switch left on.
		sensorManager.unregisterListener(this);
		responseThread.stopThread();
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		super.finish();
		
	}
	
	public void onClickClose(View view) {

		finish();
	}


}
