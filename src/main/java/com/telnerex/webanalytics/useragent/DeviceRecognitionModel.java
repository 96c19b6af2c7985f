/*
 * Gives a user-agent string a coarse device label when the object is built, using ordered
 * substring tests where the first match wins and "unknown" is the default.
 */
package com.telnerex.webanalytics.useragent;

public class DeviceRecognitionModel {
	
	private String userAgent;

	private String deviceName;
	
	public DeviceRecognitionModel(String agent) {
		userAgent = agent;
		process();
	}
	
	public String getName() {
		return deviceName;
	}
	
	private void process() {
		
		deviceName = "unknown";
		
		// Windows Phone must be tested before plain Windows, which would otherwise label it
		// Desktop.
		if(userAgent.contains("Windows Phone")) {
			deviceName = "Windows Phone";
		}
		
		else if(userAgent.contains("Windows")) {
			deviceName = "Desktop";
		}
		
		else if(userAgent.contains("iPhone")) {
			deviceName = "iPhone";
		}
		
		else if(userAgent.contains("iPad")) {
			deviceName = "iPad";
		}
		
		else if(userAgent.contains("Macintosh")) {
			deviceName = "Macintosh";
		}
		
		else if(userAgent.contains("Android")) {
			
			// Android without a "Mobile" token is labelled a tablet.
			if(userAgent.contains("Mobile")) {
				deviceName = "Android Mobile";
			}
			
			else {
				deviceName = "Android Tablet";
			}
			
		}
		
		else if(userAgent.contains("BlackBerry")) {
			deviceName = "BlackBerry Mobile";
		}

	}

}
