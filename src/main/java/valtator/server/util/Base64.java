package valtator.server.util;

public final class Base64 {

	private Base64() {
	}

	/**
	 * Decodes Base64 text; line breaks in it, as XML text may hold, are skipped.
	 */
	public static byte[] decode(byte[] b64) {
		// The MIME decoder skips characters outside the Base64 alphabet, line breaks included.
		return java.util.Base64.getMimeDecoder().decode(b64);
	}
}
