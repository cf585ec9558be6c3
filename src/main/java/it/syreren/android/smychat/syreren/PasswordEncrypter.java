package it.syreren.android.smychat.syreren;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordEncrypter {

	private static final String FILLER = "<FILLER_PLACEHOLDER>";

	/**
	 * Encrypts a password into a SHA-1 hash.
	 *
	 * @param password - the password
	 *
	 * @return the encrypted password
	 */
	public static String encryptPassword(String password) {
		try {

			// add filler to password
			String filledPassword = FILLER + password + FILLER;

			MessageDigest md = MessageDigest.getInstance("SHA-1");     // using SHA-1 algorithm
			md.update(filledPassword.getBytes());
			byte byteData[] = md.digest();

			//convert the byte to hex format
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
			}

			return sb.toString();

		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

}
