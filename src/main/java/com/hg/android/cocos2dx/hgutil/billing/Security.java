package com.hg.android.cocos2dx.hgutil.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's signature of a purchase against the game's public key.
 */
public class Security {

	private static final String LOG_TAG = "BillingBackend-Security";
	
	/**
	 * Generates a PublicKey instance from a string containing the
	 * Base64-encoded public key.
	 *
	 * @param encodedPublicKey Base64-encoded public key
	 */
	private static PublicKey generatePublicKey(String encodedPublicKey) {
		
		// Returns null on any failure, such as invalid Base64 or key data, and verifyPurchase then
		// reports failure.
		PublicKey result = null;
		try {
			
			byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			result = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
			
		} catch (Exception e) {
			
			Log.e(LOG_TAG, "Error generating public key: " + e.getMessage());
		}
		return result;
	}
	
	/**
	 * Verifies that the data was signed with the given signature, and returns
	 * the verification result.
	 * 
	 * @param base64PublicKey the base64-encoded public key to use for verifying.
	 * @param signedData the signed JSON string (signed, not encrypted)
	 * @param signature the signature for the data, signed with the private key
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		
		// Empty key, data or signature fails before any key parsing.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
			
			Log.e(LOG_TAG, "Purchase verification failed: missing data.");
			return false;
		}
		PublicKey key = generatePublicKey(base64PublicKey);
		if (key == null) {
			return false;
		}
		return verify(key, signedData, signature);
	}
	
	/**
	 * Verifies that the signature from the server matches the computed signature on the data.
	 * Returns true if the data is correctly signed. 
	 *
	 * @param publicKey public key associated with the developer account
	 * @param signedData signed data from server
	 * @param signature server signature
	 */
	private static boolean verify(PublicKey publicKey, String signedData, String signature) {
		
		Signature sig;
		try {
			
			// The signature covers the raw JSON string exactly as received, so purchaseData must
			// be passed through unchanged.
			sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes());
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				
				Log.e(LOG_TAG, "Error verifying purchase");
				return false;
			}
			return true;
			
		} catch (Exception e) {
			
			// Any exception, including bad Base64 in the signature, counts as a failed
			// verification.
			Log.e(LOG_TAG, "Exception verifying purchase: " + e.getMessage());
		} 
		return false;
	}
}
