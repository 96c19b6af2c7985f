/*
 * Decrypts authentication values in an inputs map in place, and splits and encrypts long values
 * into dot-separated encrypted chunks. CVEncryptChunks produces values of the form c1.c2.c3., and
 * CVDecryptChunks reverses that by splitting on dots and concatenating the decrypted parts. The
 * logger and the crypto helpers come from the inherited class and CommonUtils.
 */
package com.telnerex.app.utils;

import com.telnerex.common.util.CommonUtils;
import com.telnerex.config.CvConfig;
import com.google.common.base.Splitter;

import java.util.Map;

public class HttpUtil extends com.telnerex.common.util.HttpUtil {

	/**
	 * password and apiSecret are decrypted whole, and the five token-like keys chunk by chunk.
	 * Absent values are read as an empty string, and every result is written back, so after the
	 * call all seven keys are present in the map.
	 */
	public static void CVDecryptAuthInputs(CvConfig cvConfig, Map<String, Object> inputs) {
		logger.info("Decrypting Authentication Properties");

		// encrypted password
		String decryptedPassword = CommonUtils.CVDecrypt(cvConfig,CommonUtils.getString(inputs.get("password"), ""));
		inputs.put("password", decryptedPassword);
		
		// encrypted apisecret
		String decryptedApiSecret = CommonUtils.CVDecrypt(cvConfig,CommonUtils.getString(inputs.get("apiSecret"), ""));
		inputs.put("apiSecret", decryptedApiSecret);

		// encrypted request token
		String decryptedRequestToken = CVDecryptChunks(cvConfig, CommonUtils.getString(inputs.get("requestToken"), ""));
		inputs.put("requestToken", decryptedRequestToken);

		// encrypted access token
		String accessToken = CVDecryptChunks(cvConfig, CommonUtils.getString(inputs.get("token"), ""));
		inputs.put("token", accessToken);

		// encrypted access token secret
		String accessTokenSecret = CVDecryptChunks(cvConfig,
				CommonUtils.getString(inputs.get("tokenSecret"), ""));
		inputs.put("tokenSecret", accessTokenSecret);

		// encrypted refresh token
		String refreshToken = CVDecryptChunks(cvConfig, CommonUtils.getString(inputs.get("refreshToken"), ""));
		inputs.put("refreshToken", refreshToken);
		
		// encrypted authorization header
		String authorizationHeader = CVDecryptChunks(cvConfig, CommonUtils.getString(inputs.get("authorizationHeader"), "")); 
		inputs.put("authorizationHeader", authorizationHeader);
	}

	public static String CVDecryptChunks(CvConfig cvConfig, String input) {
		String decryptedVal = input;
		if (!CommonUtils.StringNullOrWhiteSpace(input)) {
			// String.split drops trailing empty strings, so the trailing dot added by
			// CVEncryptChunks adds no extra chunk. Input made only of dots splits to length zero
			// and is returned unchanged.
			String[] chunks = input.split("\\.");
			if (chunks.length != 0) {
				StringBuilder decryptedChunks = new StringBuilder();
				for (String chunk : chunks) {
					decryptedChunks.append(CommonUtils.CVDecrypt(cvConfig,chunk));
				}
				decryptedVal = decryptedChunks.toString();
			}
		}
		return decryptedVal;
	}

	public static String CVEncryptChunks(String plainText, int chunkSize) {
		if (!CommonUtils.StringNullOrWhiteSpace(plainText) && chunkSize > 0) {
			// With chunkSize 4, "abcdefghij" splits into "abcd", "efgh" and "ij", each encrypted
			// and followed by a dot. Decryption splits on dots, so encrypted pieces must
			// themselves contain no dot for the value to round-trip. Blank text or a chunkSize of
			// zero or less returns plainText unchanged.
			Iterable<String> chunks = Splitter.fixedLength(chunkSize).split(plainText);
			StringBuilder encryptedChunks = new StringBuilder();
			chunks.forEach(string ->{
				encryptedChunks.append(CommonUtils.CVEncrpt(string)).append(".");
			});
			return encryptedChunks.toString();
		}
		return plainText;
	}
}
