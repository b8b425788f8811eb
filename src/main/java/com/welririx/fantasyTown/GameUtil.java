/*
 * Static and instance helpers for dates, external storage and network state. The date helpers all
 * work on "yyyy-MM-dd" strings, so any time of day is dropped before comparing. FantasyTownService
 * calls isBetweenDate once per push entry on each tick to decide whether that entry is active
 * today.
 */
package com.welririx.fantasyTown;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GameUtil{	
		/**
		 * Created eagerly when the class loads, so getInstance never returns null.
		 */
		private static GameUtil instance = new GameUtil();
		
		public static GameUtil getInstance() {
			return instance;
		}
		
		
		// 显示时间, 短日期, 格式 yyyy-MM-dd
		public static String getStringDateShort() {   
        Date currentTime = new Date();   
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");   
        return formatter.format(currentTime);   
		}   
		//between two days
		 public static String getTwoDay(String sj1, String sj2) {      
			 	// Both strings are parsed as whole days, and the absolute gap in milliseconds is
			 	// divided by one day; two dates two days apart give "2" in either order.
			 	SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd");      
			    long day=0;      
			    String beEqual = "";
			    try {      
			            Date date = myFormatter.parse(sj1);      
			            Date mydate = myFormatter.parse(sj2);      
			            day = Math.abs(date.getTime() - mydate.getTime()) / (24 * 60 * 60 * 1000);      
			            } catch (Exception e) {      
				           // A string that fails to parse gives "" instead of a number, so callers
				           // can tell failure apart from "0".
				           return beEqual;      
			      }      
			    beEqual = day + "";
			    return  beEqual;      
		  }
		 
		 public static boolean isBetweenDate(String begin,String end){
			 	boolean isBetween = false;
			    // Today is formatted and then parsed again so it lands on midnight, the same as
			    // begin and end; a range that ends today therefore still counts as current.
			    String currentTime = getStringDateShort();  
			    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");  
			    try {
			    	Date endTime = df.parse(end);
			    	Date beginTime = df.parse(begin);
			    	Date nowDate = df.parse(currentTime); 
			    	// Both bounds are inclusive: begin equal to end matches only on that single
			    	// day.
			    	if (nowDate.getTime()>=beginTime.getTime()&&nowDate.getTime()<=endTime.getTime()){
			    		isBetween = true;
			    	}
			    } catch (ParseException e) {  
			        e.printStackTrace();  
			    } 
			    return isBetween;
			}
			
			// 判断是否存在sdcard
			public boolean ExistSDCard() {
				if (Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED)) {
					return true;
				} else
					return false;
			}
			
			//获取剩余空间大小
			public long getSDFreeSize() {
                //取得SDCard文件路径
				File path = Environment.getExternalStorageDirectory(); 
                StatFs sf = new StatFs(path.getPath()); 
                //获取单个数据块的大小(Byte)
                long blockSize = sf.getBlockSize(); 
                //空闲的数据块的数量
                long freeBlocks = sf.getAvailableBlocks();
               //返回SDCard空闲大小
                return (freeBlocks * blockSize)/1024 /1024; //单位MB
            } 
			
			public boolean isConnectingToInternet(Context context) {
				ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivity != null) {
					NetworkInfo[] info = connectivity.getAllNetworkInfo();
					if (info != null) {
						for (int i = 0; i < info.length; i++) {
							// Returns on the first network in the CONNECTED state; any other
							// state, or a null manager or list, ends in false.
							if (info[i].getState() == NetworkInfo.State.CONNECTED) {
								return true;
							}
						}
					}
				}
				return false;
			}
	}
