package com.welvefen.adlib_android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * SDK configuration, device information and ad requests.
 */
public final class AdClient {
	public static int stateDirect = 1;
	public static int stateInternal  = 2;
	public static int stateInternalAlt  = 3;

	public static int stateProxy  = 4;
	public static volatile int connectionState = stateDirect;
	private static String publisherId, userId;
	private static boolean testMode;
	private static String simSerialNumber;
	private static String simSerial = null;
	private static TelephonyManager telephonyManager;
	private static Context appContext = null;
	private static volatile boolean threadStarted = false;
	private static String mobileLabel = null;
	private static String accessPointName = null;
	private static String simDetail = null;
	private static String placementId = null;

	private static int mobileId = -2;
	public static int oid = 0;
	private static int mediaId;
	private static int timeout = 3000;
	public static boolean isGif = true;

	public static String getAccessPointName() {
		return accessPointName;
	}

	public static void setAccessPointName(String accessPointName) {
		AdClient.accessPointName = accessPointName;
	}
	public static String getMobileLabel() {
		return mobileLabel;
	}

	public static void setMobileLabel(String mobileLabel) {
		AdClient.mobileLabel = mobileLabel;
	}

	public static int getMediaId() {
		return mediaId;
	}

	public static void setMediaId(int mediaId) {
		AdClient.mediaId = mediaId;
	}
	/**
	 * Initializes the application context for this device.
	 *
	 * @param context application context
	 */
	public static void initialize(Context context) {
		appContext = context;
		
		telephonyManager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
		simSerial = loadSimSerialNumber();
		if(simSerial != null && simDetail == null){
			simDetail = getSIMDetail(simSerial);
		}
	}
	
	protected static void startConnectionCheck(){
		try{
			final Thread thread = new Thread(){
				public void run(){
					AdClient.checkConnection();
				}
			};
			if(!threadStarted){
				thread.start();
				threadStarted = true;
			}
		}catch (Exception e) {
		}
		
	}

	/**
	 * This is being run as a background thread.
	 * Probes a fixed host; on timeout picks the connection mode from the operator id,
	 * otherwise uses the direct connection.
	 */
	private static void checkConnection(){

		HttpURLConnection conn = null;
		InputStream input = null;
		try {
			URL profileUrl = new URL("http://203.0.113.1/");

			conn = (HttpURLConnection) profileUrl.openConnection();
			conn.setDoInput(true);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.connect();
			input = conn.getInputStream();
	        if(input != null)input.close();
	        conn.disconnect();
			
		}catch(SocketTimeoutException ex) {
			if(oid == 5){
				connectionState = stateInternal;
			}
			else if(oid == 11){
				connectionState = stateInternalAlt;
			}
			else if(oid == 12){
				connectionState = stateProxy;
			}
			ex.printStackTrace();
			return;
		}catch (MalformedURLException e) {
			return;
		} catch (IOException e) {
			e.printStackTrace();
		return;
	}
		connectionState = stateDirect;
	}


	protected static void clientError(final String errorString) {
		Log.e("ExampleAds SDK", errorString);
		throw new IllegalArgumentException(errorString);
	}
	/**
	 * Get cell phone number.
	 */
	
	private static String getPhoneNumber(){
		 
		return (telephonyManager != null)? telephonyManager.getLine1Number() : null;
		
	}

	/**
	 * Retrieve SIM card serial number.
	 * Return the string of SIM number
	 */
	private static String loadSimSerialNumber() {
		String simSerial = null;
		if (telephonyManager != null) {
			simSerialNumber = telephonyManager.getSimSerialNumber();
			simSerial = simSerialNumber;
		}

		return simSerial;
	}

	/**
	 * Return the language code.
	 *
	 * @param context The current Context or Activity that this method is called from.
	 *
	 * @return The language code.
	 */
	protected static String getLanguageCode(final Context context) {
		String code = "2";
		final Locale locale = context.getResources().getConfiguration().locale;
		final String language = locale.getLanguage();

		if (language.contains("en"))
			code = "2";
		else if (language.contains("zh"))
			code = "0";
		else if (language.contains("ko"))
			code = "5";
		else if (language.contains("fr"))
			code = "3";
		else if (language.contains("es"))
			code = "8";
		else if (language.contains("de"))
			code = "6";
		else if (language.contains("it"))
			code = "7";
		else if (language.contains("ja"))
			code = "4";
		else if (language.contains("ru"))
			code = "9";

		return code;
	}

	/**
	 * Set publisher id.
	 * The publisher id must be 32 characters long.
	 */
	protected static void setPublisherId(final String id) {
		if (id == null || id.length() != 32) {
			clientError("CONFIGURATION ERROR:  Incorrect ExampleAds publisher ID.  Should 32 [a-z,0-9] characters:  " + id);
		} else {
			publisherId = id;
		}
	}

	
	/**
	 * Returns the user's publisher id.
	 *
	 * @return The user's publisher id.
	 */
	private static String getPublisherId() {
		return publisherId;
	}

	/**
	 * Returns whether or not the SDK should be in test mode.
	 *
	 * @return Whether or not the SDK should be in test mode.
	 */
	private static boolean isTestMode() {
		return testMode;
	}

	/**
	 * Set whether or not to turn on test mode.
	 * 
	 * @param testMode The user's testMode or not.
	 */
	protected static void setInTestMode(final boolean testMode) {
		AdClient.testMode = testMode;
	}
	/**
	 * Get user id.
	 * @return user id set via setUserId()
	 */
	public static String getUserId() {
		return AdClient.userId;
	}
	public static void setUserId(final String altUserId) {
		AdClient.userId = altUserId;
	}
	/**
	 * Get Android id.
	 */
	
	protected static  String getAndroidId(final Context context){
		String androidID = null;
		
		androidID = Settings.System.getString(context.getContentResolver(), "android_id"); 
		
		return androidID;
	}
	/**
	 * Get screen resolution code.
	 */
	protected static String getScreenSizeCode(final Context context){
		String screenResolution = "1";
		
		DisplayMetrics dm = new DisplayMetrics();
		
        dm = context.getApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        
        // Set screenResolution based on width.
        if (screenWidth >= 300){
        	screenResolution = "1";
        }
        else if ((screenWidth < 300)&(screenWidth >= 216)){
        	screenResolution = "2";
        }
        else if ((screenWidth < 216)&(screenWidth >= 168)){
        	screenResolution = "3";
        }
        else if ((screenWidth < 168)&(screenWidth >= 120)){
        	screenResolution = "4";
        }
        
		return screenResolution;
	}
	/**
	 * Make an ad request over the current connection mode and parse the response.
	 */
	public static FetchedAd requestAd(final Context context) {
		
		URL url = null;
		FetchedAd adContent = null; 
		

		if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED) {
			clientError("Cannot request an ad without Internet permissions!  "
					+ "Open manifest.xml and just before the final </manifest> tag add:  <uses-permission "
					+ "android:name=\"android.permission.INTERNET\" />");
		}

		final String query = buildRequestQuery();
		
		BufferedWriter outWriter = null;
		HttpURLConnection conn = null;
		InputStream input = null;
		
		try {
			String pit = getPlacementId();

			
			String dataForTest = "pit="+ pit + "&pf=android";
			
			// The request carries the phone number, SIM data and user id, so the direct and proxy
			// modes send it over HTTPS. The carrier gateway of the internal modes relays plain HTTP.
			if(connectionState == stateDirect){
				if(isTestMode()){
					url = new URL("https://ad.exampleads.example/t/test");
				}
				else{
					url = new URL("https://ad.exampleads.example/a/p1");
				}
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
			}
			else if(connectionState == stateInternal || connectionState == stateInternalAlt){
				if(isTestMode()){
					url = new URL("http://10.0.0.172/t/test");
				}
				else{
					url = new URL("http://10.0.0.172/a/p1");
				}
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestProperty("X-Online-Host", "ad.exampleads.example");
				conn.setConnectTimeout(timeout * 2);
				conn.setReadTimeout(timeout * 2);
			}
			else if(connectionState == stateProxy){
				if(isTestMode()){
					url = new URL("https://ad.exampleads.example/t/test");
				}
				else{
					url = new URL("https://ad.exampleads.example/a/p1");
				}
				Proxy proxyServer = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("10.0.0.200",80));
				conn = (HttpURLConnection) url.openConnection(proxyServer);
				conn.setConnectTimeout(timeout * 2);
				conn.setReadTimeout(timeout * 2);
				
			}
			
			// Unknown connection mode: no request
			if(conn == null)return null;

			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			if(isTestMode())conn.setRequestProperty("Content-Length",Integer.toString(dataForTest.length())); 
			else conn.setRequestProperty("Content-Length",Integer.toString(query.length()));
			
			OutputStream ou  = conn.getOutputStream();

			outWriter = new BufferedWriter(new OutputStreamWriter(ou));
			if(isTestMode()) outWriter.write(dataForTest);	
			else outWriter.write(query);
			outWriter.close();
			
			input = conn.getInputStream();
			
			byte[] response = input.readAllBytes();
			if(response.length > 0){
				adContent = FetchedAd.create(context, response);

			}
			

		} catch (Exception e) {
			Log.w("ExampleAds SDK","Could not get ad from ExampleAds servers.");
		} finally {
			try {
				if (input != null)
					input.close();
				if (conn != null)
					conn.disconnect();
			} catch (Exception e) {
			}
		}
		
		return adContent;
	}

	/**
	 * Get handset model Id.
	 */
	public static int getMobileId(){
		return mobileId;
	}
	
	public static void setMobileId(final int mid){
		 
		mobileId = mid;
	}

	public static String getPlacementId() {
		return placementId;
	}

	public static void setPlacementId(final String pit) {
		  placementId = pit;

	}
	
	
	/**
	 * Build the URL query that will be used to fetch the ad.
	 *
	 * @return The built ad request URL query.
	 */
	
	public static String buildRequestQuery(){
		String key, val;
		final StringBuilder param = new StringBuilder();
		final String testString = null;
		
		
		// Before a view sets it, the placement is the screen size code that the views set (once
		// initialize has given the context).
		if(placementId == null && appContext != null){
			placementId = getScreenSizeCode(appContext);
		}
		
		
		
		val = placementId;
		key = "pit";
		param.append(key).append("=").append(val);	

		val = "4";
		key = "ifm";
		param(param, key, val);
		
		// Before a view sets it, the model id is looked up as the views look it up.
		if(mobileId == -2 && appContext != null)mobileId = UserAgentConfig.getInstance(appContext).getValue(Build.MODEL);
		if(mobileId == -1){
			val = Build.MODEL;
			key = "mt";
			param(param, key, val);
		}
		else{
			val = "" + mobileId;
			key = "mi";
			param(param, key, val);
		}


		val = "7";
		key = "bs";
		param(param, key, val);

		val = getPublisherId();
		key = "pid";
		param(param, key, val);

		val = Build.VERSION.RELEASE;
		key = "csdk";
		param(param, key, val);
		
		val = "v1.0";
		key = "sdk";
		param(param, key, val);
		
		val = getUserId();
		key = "uid";
		param(param, key, val);


		if(simSerial != null && simDetail == null){
			simDetail = getSIMDetail(simSerial);
		}
		if(simDetail != null && simDetail.length() > 0){
			param.append("&").append(simDetail);
		}
		
		
		val = getMobileLabel();
		key = "ml";
		param(param, key, val);
	
		
		val = getPhoneNumber();
		key = "pn";
		param(param, key, val);

		val = getAccessPointName();
		key = "apn";
		param(param, key, val);
		

		val = testString;
		key = "sw";
		param(param, key, val);

		val = String.valueOf(getMediaId());
		key = "mid";
		param(param, key, val);

		return param.toString();
	}



	private static void param(final StringBuilder param, final String key, final String val) {
		if ((val != null)&&(val.length() > 0)) {
			try {
				param.append("&").append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(val, "UTF-8"));

			} catch (UnsupportedEncodingException uee) {
				Log.e("ExampleAds SDK", "UTF-8 encoding is not supported on this device.  Ad requests are impossible.", uee);
			}
		}
	}





	/**
	 * Get more detailed information about SIM card.
	 * Map the SIM serial number to operator, province and area code query parameters.
	 * @param ssn simSerialNumber
	 * @return simDetail
	 */
	public static String getSIMDetail(final String ssn){
		int len = ssn.length();
		final StringBuilder simDetailBuilder = new StringBuilder();


		// Get SIM op_id
		if(len >= 6){
			String on = ssn.substring(4, 6);


			if(on.endsWith("0") || on.endsWith("2") || on.endsWith("7")){
				// Operator 5 - judge AreaCode
				{
					simDetailBuilder.append("on").append("=").append(5);
					oid = 5;	// op_id = 5

					if(len >= 7){
						String so = ssn.substring(6, 7);

						if(so.equals("0")){
							param(simDetailBuilder, "so", "0");
						}
						else if ("1".equals(so)) {
							param(simDetailBuilder, "so", "1");
						} else if("2".equals(so)) {
							param(simDetailBuilder, "so", "2");
						} else if("3".equals(so)) {
							param(simDetailBuilder, "so", "3");
						} else if("4".equals(so)) {
							param(simDetailBuilder, "so", "4");
						} else if("5".equals(so)) {
							param(simDetailBuilder, "so", "5");
						} else if("6".equals(so)) {
							param(simDetailBuilder, "so", "6");
						} else if("7".equals(so)) {
							param(simDetailBuilder, "so", "7");
						} else if("8".equals(so)) {
							param(simDetailBuilder, "so", "8");
						} else if("9".equals(so)) {
							param(simDetailBuilder, "so", "9");
						}else if ("A".equals(so)) {
							param(simDetailBuilder, "so", "10");
						} else if("B".equals(so)) {
							param(simDetailBuilder, "so", "11");
						} else if("C".equals(so)) {
							param(simDetailBuilder, "so", "12");
						} else if("D".equals(so)) {
							param(simDetailBuilder, "so", "13");
						} else if("E".equals(so)) {
							param(simDetailBuilder, "so", "14");
						}
						
						if(len >= 10){
							String ac = ssn.substring(8,10);

							if("01".equals(ac)){
								param(simDetailBuilder, "ac", "01");
							}
							else if ("02".equals(ac)) {
								param(simDetailBuilder, "ac", "03");
							}
							else if ("03".equals(ac)) {
								param(simDetailBuilder, "ac", "09");
							}
							else if ("04".equals(ac)) {
								param(simDetailBuilder, "ac", "12");
							}
							else if ("05".equals(ac)) {
								param(simDetailBuilder, "ac", "08");
							}
							else if ("06".equals(ac)) {
								param(simDetailBuilder, "ac", "07");
							}
							else if ("07".equals(ac)) {
								param(simDetailBuilder, "ac", "06");
							}
							else if ("08".equals(ac)) {
								param(simDetailBuilder, "ac", "05");
							}
							else if ("09".equals(ac)) {
								param(simDetailBuilder, "ac", "02");
							}
							else if ("10".equals(ac)) {
								param(simDetailBuilder, "ac", "14");
							}
							else if ("11".equals(ac)) {
								param(simDetailBuilder, "ac", "18");
							}
							else if ("12".equals(ac)) {
								param(simDetailBuilder, "ac", "13");
							}
							else if ("13".equals(ac)) {
								param(simDetailBuilder, "ac", "19");
							}
							else if ("14".equals(ac)) {
								param(simDetailBuilder, "ac", "15");
							}
							else if ("15".equals(ac)) {
								param(simDetailBuilder, "ac", "11");
							}
							else if ("16".equals(ac)) {
								param(simDetailBuilder, "ac", "10");
							}
							else if ("17".equals(ac)) {
								param(simDetailBuilder, "ac", "17");
							}
							else if ("18".equals(ac)) {
								param(simDetailBuilder, "ac", "16");
							}
							else if ("19".equals(ac)) {
								param(simDetailBuilder, "ac", "20");
							}
							else if ("20".equals(ac)) {
								param(simDetailBuilder, "ac", "29");
							}
							else if ("21".equals(ac)) {
								param(simDetailBuilder, "ac", "27");
							}
							else if ("22".equals(ac)) {
								param(simDetailBuilder, "ac", "24");
							}
							else if ("23".equals(ac)) {
								param(simDetailBuilder, "ac", "25");
							}
							else if ("24".equals(ac)) {
								param(simDetailBuilder, "ac", "26");
							}
							else if ("25".equals(ac)) {
								param(simDetailBuilder, "ac", "30");
							}
							else if ("26".equals(ac)) {
								param(simDetailBuilder, "ac", "21");
							}
							else if ("27".equals(ac)) {
								param(simDetailBuilder, "ac", "22");
							}
							else if ("28".equals(ac)) {
								param(simDetailBuilder, "ac", "23");
							}
							else if ("29".equals(ac)) {
								param(simDetailBuilder, "ac", "28");
							}
							else if ("30".equals(ac)) {
								param(simDetailBuilder, "ac", "31");
							}
							else if ("31".equals(ac)) {
								param(simDetailBuilder, "ac", "04");
							}
							
							
						}
					}
				}

			}
			else if (on.endsWith("1")) {

				// Operator 11 - judge AreaCode
				{
					simDetailBuilder.append("on").append("=").append(11);
					oid = 11;

					if(len >= 9){
						String so = ssn.substring(8, 9);

						if("0".equals(so)) {
							param(simDetailBuilder, "so", "24");
						} else if ("1".equals(so)) {
							param(simDetailBuilder, "so", "15");
						} else if("2".equals(so)) {
							param(simDetailBuilder, "so", "16");
						}  else if("5".equals(so)) {
							param(simDetailBuilder, "so", "19");
						} else if("6".equals(so)) {
							param(simDetailBuilder, "so", "20");
						}
						
						if(len >= 13){
							String ac = ssn.substring(10,13);

							if(ac.equals("010")){
								param(simDetailBuilder, "ac", "01");
							}
							else if (ac.equals("022")) {
								param(simDetailBuilder, "ac", "03");
							}
							else if (ac.startsWith("31")||ac.startsWith("33")) {
								param(simDetailBuilder, "ac", "09");
							}
							else if (ac.startsWith("35")||ac.startsWith("34")) {
								param(simDetailBuilder, "ac", "12");
							}
							else if (ac.startsWith("47")||ac.startsWith("48")) {
								param(simDetailBuilder, "ac", "08");
							}
							else if (ac.equals("024")||ac.startsWith("41")||ac.startsWith("42")) {
								param(simDetailBuilder, "ac", "07");
							} 
							else if (ac.startsWith("43")) {
								param(simDetailBuilder, "ac", "06");
							}
							else if (ac.startsWith("45")||ac.startsWith("46")) {
								param(simDetailBuilder, "ac", "05");
							}
							else if (ac.equals("021")) {
								param(simDetailBuilder, "ac", "02");
							}
							else if (ac.equals("025")||ac.startsWith("51")||ac.startsWith("52")) {
								param(simDetailBuilder, "ac", "14");
							}
							else if (ac.startsWith("57")) {
								param(simDetailBuilder, "ac", "18");
							}
							else if (ac.startsWith("55")||ac.startsWith("56")) {
								param(simDetailBuilder, "ac", "13");
							}
							else if (ac.startsWith("59")) {
								param(simDetailBuilder, "ac", "19");
							}
							else if (ac.startsWith("79")||ac.startsWith("70")) {
								param(simDetailBuilder, "ac", "15");
							}
							else if (ac.startsWith("53")||ac.startsWith("54")||ac.startsWith("63")) {
								param(simDetailBuilder, "ac", "11");
							}
							else if (ac.startsWith("37")||ac.startsWith("39")) {
								param(simDetailBuilder, "ac", "10");
							}
							else if (ac.equals("027")||ac.startsWith("71")||ac.startsWith("72")) {
								param(simDetailBuilder, "ac", "17");
							}
							else if (ac.startsWith("73")||ac.startsWith("74")) {
								param(simDetailBuilder, "ac", "16");
							}
							else if (ac.equals("020")||ac.startsWith("75")||ac.startsWith("76")||ac.startsWith("66")) {
								param(simDetailBuilder, "ac", "20");
							}
							else if (ac.startsWith("77")) {
								param(simDetailBuilder, "ac", "29");
							}
							else if (ac.equals("898")) {
								param(simDetailBuilder, "ac", "27");
							}
							else if (ac.equals("028")||ac.startsWith("81")||ac.startsWith("82")||ac.startsWith("83")) {
								param(simDetailBuilder, "ac", "24");
							}
							else if (ac.startsWith("85")) {
								param(simDetailBuilder, "ac", "25");
							}
							else if (ac.startsWith("87")||ac.startsWith("88")||ac.startsWith("69")) {
								param(simDetailBuilder, "ac", "26");
							}
							else if (ac.startsWith("89")) {
								param(simDetailBuilder, "ac", "30");
							}
							else if (ac.equals("029")||ac.startsWith("91")) {
								param(simDetailBuilder, "ac", "21");
							}
							else if (ac.startsWith("93")||ac.startsWith("94")) {
								param(simDetailBuilder, "ac", "22");
							}
							else if (ac.startsWith("97")) {
								param(simDetailBuilder, "ac", "23");
							}
							else if (ac.startsWith("95")) {
								param(simDetailBuilder, "ac", "28");
							}
							else if (ac.startsWith("90")||ac.startsWith("99")) {
								param(simDetailBuilder, "ac", "31");
							}
							else if (ac.equals("023")) {
								param(simDetailBuilder, "ac", "04");
							}
							
							
						}
					}
				}


			}
			else if (on.endsWith("3")) {
				// Operator 12 - judge AreaCode
				{
					simDetailBuilder.append("on").append("=").append(12);
					oid = 12;

					if(len >= 9){
						String so = ssn.substring(8, 9);

						if("3".equals(so)) {
							param(simDetailBuilder, "so", "17");
						} else if ("4".equals(so)) {
							param(simDetailBuilder, "so", "18");
						} else if("7".equals(so)) {
							param(simDetailBuilder, "so", "21");
						} else if("8".equals(so)) {
							param(simDetailBuilder, "so", "22");
						} else if("9".equals(so)) {
							param(simDetailBuilder, "so", "23");
						}
						
						if(len >= 13){
							String ac = ssn.substring(10,13);

							if("010".equals(ac)){
								param(simDetailBuilder, "ac", "01");
							}
							else if ("022".equals(ac)) {
								param(simDetailBuilder, "ac", "03");
							}
							else if (ac.startsWith("31")||ac.startsWith("33")) {
								param(simDetailBuilder, "ac", "09");
							}
							else if (ac.startsWith("35")||ac.startsWith("34")) {
								param(simDetailBuilder, "ac", "12");
							}
							else if (ac.startsWith("47")||ac.startsWith("48")) {
								param(simDetailBuilder, "ac", "08");
							}
							else if ("024".equals(ac)||ac.startsWith("41")||ac.startsWith("42")) {
								param(simDetailBuilder, "ac", "07");
							} 
							else if (ac.startsWith("43")) {
								param(simDetailBuilder, "ac", "06");
							}
							else if (ac.startsWith("45")||ac.startsWith("46")) {
								param(simDetailBuilder, "ac", "05");
							}
							else if ("021".equals(ac)) {
								param(simDetailBuilder, "ac", "02");
							}
							else if (ac.equals("025")||ac.startsWith("51")||ac.startsWith("52")) {
								param(simDetailBuilder, "ac", "14");
							}
							else if (ac.startsWith("57")||ac.startsWith("58")) {
								param(simDetailBuilder, "ac", "18");
							}
							else if (ac.startsWith("55")||ac.startsWith("56")) {
								param(simDetailBuilder, "ac", "13");
							}
							else if (ac.startsWith("59")) {
								param(simDetailBuilder, "ac", "19");
							}
							else if (ac.startsWith("79")||ac.startsWith("70")) {
								param(simDetailBuilder, "ac", "15");
							}
							else if (ac.startsWith("53")||ac.startsWith("54")||ac.startsWith("63")) {
								param(simDetailBuilder, "ac", "11");
							}
							else if (ac.startsWith("37")||ac.startsWith("39")) {
								param(simDetailBuilder, "ac", "10");
							}
							else if ("027".equals(ac)||ac.startsWith("71")||ac.startsWith("72")) {
								param(simDetailBuilder, "ac", "17");
							}
							else if (ac.startsWith("73")||ac.startsWith("74")) {
								param(simDetailBuilder, "ac", "16");
							}
							else if ("020".equals(ac)||ac.startsWith("75")||ac.startsWith("76")||ac.startsWith("66")) {
								param(simDetailBuilder, "ac", "20");
							}
							else if (ac.startsWith("77")) {
								param(simDetailBuilder, "ac", "29");
							}
							else if ("898".equals(ac)) {
								param(simDetailBuilder, "ac", "27");
							}
							else if ("028".equals(ac)||ac.startsWith("81")||ac.startsWith("82")||ac.startsWith("83")) {
								param(simDetailBuilder, "ac", "24");
							}
							else if (ac.startsWith("85")) {
								param(simDetailBuilder, "ac", "25");
							}
							else if (ac.startsWith("87")||ac.startsWith("88")||ac.startsWith("69")) {
								param(simDetailBuilder, "ac", "26");
							}
							else if (ac.startsWith("89")) {
								param(simDetailBuilder, "ac", "30");
							}
							else if ("029".equals(ac)||ac.startsWith("91")) {
								param(simDetailBuilder, "ac", "21");
							}
							else if (ac.startsWith("93")||ac.startsWith("94")) {
								param(simDetailBuilder, "ac", "22");
							}
							else if (ac.startsWith("97")) {
								param(simDetailBuilder, "ac", "23");
							}
							else if (ac.startsWith("95")) {
								param(simDetailBuilder, "ac", "28");
							}
							else if (ac.startsWith("90")||ac.startsWith("99")) {
								param(simDetailBuilder, "ac", "31");
							}
							else if ("023".equals(ac)) {
								param(simDetailBuilder, "ac", "04");
							}
							
							
						}
					}
				}


			}

		}


		return simDetailBuilder.toString();
		
	}

}
