/*
 * Works out a browser name and version from a user-agent string once, when the object is built.
 * The constructor stores the string and runs process, which fills both fields; the getters only
 * read them. Detection is a chain of substring tests where the first match wins, and the version
 * is then cut from the token after the marker that matched.
 */
package com.telnerex.webanalytics.useragent;

public class BrowserRecognitionModel {
	
	private String userAgent;
	
	private String browserName;
	
	private String browserVer;
	
	public BrowserRecognitionModel(String agent) {
		userAgent = agent;
		process();
	}
	
	public String getName() {
		return browserName;
	}
	
	public String getVersion() {
		return browserVer;
	}
	
	private void process() {
		
		String browser;
		String matchingPortion;
		// When no branch matches, the name stays "unknown" and the version is the whole agent
		// string.
		browserName = "unknown";
		browserVer = userAgent;
		
		// Branches are tested in order and the first match wins, so a string with several markers
		// gets the earliest branch's label: OPR is checked before Chrome, and Chrome before the
		// Safari test.
		if(userAgent.contains("Opera")) {
			matchingPortion = userAgent.substring(userAgent.indexOf("Opera"));
			browser = matchingPortion.split(" ")[0];
			browserName = "Opera";
			// For "Opera/9.80 (Windows NT 6.1)" splitting on runs of space, slash, semicolon or
			// bracket gives "Opera", "9.80", "(Windows"… so the version is "9.80"; with fewer than
			// two parts the whole string is kept.
			String[] operaParts = matchingPortion.split("[ /;)]+");
			browserVer = operaParts.length > 1 ? operaParts[1] : browserVer;
		}
		
		else if(userAgent.contains("OPR")) {
			matchingPortion = userAgent.substring(userAgent.indexOf("OPR"));
			browser = matchingPortion.split(" ")[0];
			browserName = "Opera";
			browserVer = browser.split("/")[1];
		}
		
		else if(userAgent.contains("Chrome")) {
			matchingPortion = userAgent.substring(userAgent.indexOf("Chrome"));
			browser = matchingPortion.split(" ")[0];
			browserName = "Chrome";
			browserVer = browser.split("/")[1];
		}
		
		// the stock Android browser and Safari report their version in the "Version/" token
		else if(userAgent.contains("Android") && userAgent.contains("Version")) {
			matchingPortion = userAgent.substring(userAgent.indexOf("Version"));
			browser = matchingPortion.split(" ")[0];
			browserName = "Android";
			browserVer = browser.split("/")[1];
		}
		
		else if(userAgent.contains("Safari") && userAgent.contains("Version")) {
			matchingPortion = userAgent.substring(userAgent.indexOf("Version")); 
			browser = matchingPortion.split(" ")[0];
			browserName = "Safari";
			browserVer = browser.split("/")[1];
		}
		
		else if(userAgent.contains("Firefox")) {
			matchingPortion = userAgent.substring(userAgent.indexOf("Firefox")); 
			browser = matchingPortion.split(" ")[0];
			browserName = "Firefox";
			browserVer = browser.split("/")[1];
		}
		
		else if(userAgent.contains("MSIE")) {
			matchingPortion = userAgent.substring(userAgent.indexOf("MSIE")); 
			browser = matchingPortion.split(";")[0];
			browserName = "Microsoft Internet Explorer";
			// For "MSIE 10.0; Windows NT" the text before ";" is "MSIE 10.0", and its second
			// space-separated word gives "10.0".
			browserVer = browser.split(" ")[1];
		}
		
		else if(userAgent.contains("Trident") && userAgent.contains("rv")) {
			matchingPortion = userAgent.substring(userAgent.indexOf("rv")); 
			browser = matchingPortion.split(";")[0];
			browserName = "Microsoft Internet Explorer";
			// For "rv:11.0) like Gecko" this takes the four characters after "rv:", giving "11.0".
			browserVer = browser.substring(3, 7);
		}
		
	}

}
