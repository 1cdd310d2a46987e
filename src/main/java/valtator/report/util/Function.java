package valtator.report.util;

import java.util.List;

public final class Function {

	private Function() {
	}

	/**
	 * Splits text[from, to) at any character of delimiters and adds each token, empty ones too, to
	 * tokens. A part quoted with a character of quotes, up to the same character, and a part between
	 * an open bracket and its closing one (same position in the two strings) are not split. An escape
	 * character makes the next character plain. With strip set, quote and escape characters are left
	 * out of the tokens.
	 */
	public static void tokenizer(String text, int from, int to, List tokens, String delimiters,
			String openBrackets, String closeBrackets, String quotes, String escapes, boolean strip) {
		StringBuilder token = new StringBuilder();
		// the closing brackets awaited, innermost last
		StringBuilder closers = new StringBuilder();
		// 0 means not inside a quote.
		char quote = 0;
		for (int i = from; i < to; i++) {
			char c = text.charAt(i);
			// Checked first, so escapes also work inside quotes. An escape in the last position is
			// not treated as one and falls through to the other checks.
			if (escapes.indexOf(c) != -1 && i + 1 < to) {
				if (!strip) token.append(c);
				token.append(text.charAt(++i));
			} else if (quote != 0) {
				if (c != quote) {
					token.append(c);
				} else {
					quote = 0;
					if (!strip) token.append(c);
				}
			} else if (quotes.indexOf(c) != -1) {
				quote = c;
				if (!strip) token.append(c);
			} else if (openBrackets.indexOf(c) != -1) {
				// Brackets stay in the token even with strip set.
				closers.append(closeBrackets.charAt(openBrackets.indexOf(c)));
				token.append(c);
			} else if (closers.length() > 0 && c == closers.charAt(closers.length() - 1)) {
				closers.setLength(closers.length() - 1);
				token.append(c);
			} else if (closers.length() == 0 && delimiters.indexOf(c) != -1) {
				tokens.add(token.toString());
				token.setLength(0);
			} else {
				token.append(c);
			}
		}
		// The last token is always added: "a,b," gives "a", "b" and "", and an empty range gives
		// one "".
		tokens.add(token.toString());
	}
}
