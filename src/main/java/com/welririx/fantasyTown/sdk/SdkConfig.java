/*
 * Constants for SdkApi: the token-check address used by check_login, the pay callback address, and
 * the debug flag passed to SwitchUrl.
 */
package com.welririx.fantasyTown.sdk;

public class SdkConfig {	
		public static final String VALID_TOKEN_ADDR = "http://api.example/game/3rd/yijie/login/demo.php";	
		public static final String URL_PAY_CALLBACK = "http://api.example/game/pay/payYijie.php" ;	// 支付回调的路径
		
		public static final boolean DEBUG = false;
		public static final String SDK_ID = "yijie";

}
