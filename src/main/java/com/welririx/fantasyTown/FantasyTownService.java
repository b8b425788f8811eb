package com.welririx.fantasyTown;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.Time;

import com.brinorio.android.R;

public class FantasyTownService extends Service{
	private final static int TAG_SERVICE_DEAD = 1;
	private final static int MSG_TYPE_COUNT_DOWN = 100;
	private NotificationManager mNM; 
	// Set in onDestroy: MyThread then stops ticking, and a tick already posted is ignored.
	private volatile boolean mDestroyed = false;
	// The time string of the previous tick, or null before the first one.
	private String mLastTime = null;
	private final IBinder mBinder = new LocalBinder();
	public class PushMessage{
		public String beginDate;
		public String endDate;
		public String content;
		
		public PushMessage(String _beginDate,String _endDate,String _content){
			beginDate = _beginDate;
			endDate = _endDate;
			content = _content;
		}
	}
	
	@Override  
    public void onCreate() {
		super.onCreate();
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		new Thread(new MyThread()).start();
	}
	
	@Override
	public void onDestroy() { 
		mDestroyed = true;
		// Removes every notification this app posted, including pushes still on screen.
		mNM.cancelAll();
		super.onDestroy();
	}
	
	public class LocalBinder extends Binder {  
        /**
         * Lets a client bound in the same process reach this service instance directly.
         */
        FantasyTownService getService() {  
			return FantasyTownService.this;  
        }  
    }  
	
	@Override  
    public IBinder onBind(Intent arg0) {  
        return mBinder;  
    } 
	
	/**
	 * Built without an explicit Looper, so it binds to the thread that constructs the service, and
	 * handleMessage runs there rather than on MyThread.
	 */
	final Handler handler = new Handler(){  
        public void handleMessage(Message msg){  
			switch (msg.what) {
				case MSG_TYPE_COUNT_DOWN:
					if (!mDestroyed) {
						compareNotify();
					}
					break;
			
				default:
					break;
			}
		}
	};
	
	
	/**
	 * Runs once a second from the handler. Each pushArr entry is split on "|" into begin date, end
	 * date, push time and text. A push is posted when the entry's third field, a zero-padded time
	 * such as "08:05:03", lies after the previous tick's time and not after this tick's, so a second
	 * that drift or sleep skips still gets its push. The first tick takes its own second only; the
	 * first tick of a new day takes every time from midnight to its own.
	 */
	private void compareNotify(){
		Resources res = getResources(); 
		Time t=new Time(); 
        t.setToNow(); // 取得系统时间
        String sec = String.format("%02d", t.second);
        String min = String.format("%02d", t.minute);
        String hour = String.format("%02d", t.hour);
        String time = hour + ":" + min + ":" + sec;
        String since = mLastTime == null ? null : mLastTime.compareTo(time) > 0 ? "" : mLastTime;
        mLastTime = time;
        String[] pushArr = res.getStringArray(R.array.pushArr);
        for (String item : pushArr) {
        	// String.split takes a regex, so the pipe must be escaped; a bare "|" would split
        	// between every character. An entry with fewer than four fields throws here.
        	String[] array = item.split("\\|");
        	String beginDate = array[0];
        	String endDate = array[1];
        	String pushTime = array[2];
        	String content = array[3];
        	if (beginDate == null || beginDate == "") {
        		continue;
			}

        	GameUtil gameUtil = GameUtil.getInstance();
        	if (gameUtil.isBetweenDate(beginDate, endDate)) {
        		if (since == null ? time.equals(pushTime) : pushTime.compareTo(since) > 0 && pushTime.compareTo(time) <= 0) {
        			// Every push uses notification id 1, so a newer push replaces the one still
        			// shown. showNotifyTime then posts the same text again under id 1.
        			createNotification(R.drawable.icon,getResources().getString(com.example.libxmh.R.string.app_name),content,1);
        			showNotifyTime(content);
        		}
        	}
		}
	}
	
	/**
	* 创建通知栏 
	*/ 

	private void createNotification(int icon,String tickerText,String contentText,int id){ 
		Notification nfc = new Notification(icon, tickerText, System.currentTimeMillis());
		//点击通知启动主activity
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		//设置点击后自动清除
		nfc.flags |= Notification.FLAG_AUTO_CANCEL;
		nfc.setLatestEventInfo(this, tickerText, contentText, contentIntent);
		mNM.notify(id, nfc); 
	}
	
	/**
	 * Loops until the service is destroyed and only posts messages, so the resource and
	 * notification work stays on the handler's thread. Exceptions, including interrupts, are
	 * swallowed so the loop keeps ticking.
	 */
	public class MyThread implements Runnable{  
		  
        public void run() {  
                while(!mDestroyed){  
                        try {  
                                Thread.sleep(1000);  //休眠1秒
                                Message msg = new Message();  
                                msg.what = MSG_TYPE_COUNT_DOWN;  //消息(一个整型值)
                                handler.sendMessage(msg);// 每隔1秒发送一个msg给handler  
                        } catch (Exception e) {  
                                // 忽略异常，继续循环
                        }  
                }  
        }  
          
}  
	
	private void showNotifyTime(String content){
        createNotification(R.drawable.icon,getResources().getString(com.example.libxmh.R.string.app_name),content,1);
	}
	
}
