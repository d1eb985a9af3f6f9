/*
 * Derives a PIN hash with PBKDF2-HMAC-SHA256, 20000 iterations and a 256-bit key, returned as
 * unwrapped Base64 (NO_WRAP). The 32 bytes become a 44-character string, and the same PIN and salt
 * always give the same string. Any failure is rethrown as IllegalStateException.
 */
package app.guard.support;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public abstract class PinHasher {

	private static final int PBKDF2_ITERATIONS = 20000;
	public static final SecureRandom random = new SecureRandom();

	public static String hashPin(String pin, byte[] salt) {
		try {
			PBEKeySpec keySpec = new PBEKeySpec(pin.toCharArray(), salt, PBKDF2_ITERATIONS, 256);
			
			return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec).getEncoded(), Base64.NO_WRAP);
			
			
		
		} catch(Exception exception) {
			throw new IllegalStateException(exception);
		}
	}

}
