/*
 * Shared helpers: the 1/0 Integer encoding used for the yes/no columns, the picture URL base, and
 * an MD5 hex digest of text.
 */
package cr.ole.appxi.db;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;

public class Generics {

	/**
	 * Read from the appxi.pictures.url system property, falling back to the built-in value when it
	 * is unset.
	 */
	public static final String PICTURE_BASE_URL = System.getProperty("appxi.pictures.url", "https://pictures.example/serve?blob-key=");
	public static final Integer YES = 1;
	public static final Integer NO = 0;

	public static Integer booleanToInteger(Boolean flag) {
		// flag must be non-null, because unboxing a null throws NullPointerException.
		return flag ? YES : NO;
	}

	public static Boolean integerToBoolean(Integer flag) {
		return flag != null && flag.equals(YES);
	}

	/**
	 * Null or empty text gives the empty string; if the digest throws, the input text is returned
	 * as it is. Bytes come from the platform default charset.
	 */
	public static String md5(String text) {
		String r = "";
		if (text != null && text.length() > 0) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] input = text.getBytes();
				r = Generics.toHexadecimal(md.digest(input));
			} catch (Exception e) {
				r = text;
			}
		}

		return r;
	}

	private static String toHexadecimal(byte[] datos) {
		String cadAux;
		int leido;
		String resultado = "";
		boolean ult0 = false;

		ByteArrayInputStream input = new ByteArrayInputStream(datos);
		leido = input.read();
		while (leido != -1) {
			// toHexString gives one digit for values below 16, so a "0" is put in front: 10
			// becomes "0a", while 171 becomes "ab".
			cadAux = Integer.toHexString(leido);
			if (cadAux.length() < 2) {
				resultado += "0";
				if (cadAux.length() == 0) {
					ult0 = true;
				}
			} else {
				ult0 = false;
			}
			resultado += cadAux;
			leido = input.read();
		}

		if (ult0) {
			resultado = resultado.substring(0, resultado.length() - 2) + resultado.charAt(resultado.length() - 1);
		}

		return resultado;
	}

}
