/*
 * Converts strings to and from two escaped forms that share no state. forXML rewrites the five
 * characters < > " ' & as entities, and fromXML undoes them with chained replacements. toTransfert
 * rewrites a fixed set of control, punctuation and Latin-1 characters, plus Œ and œ, as
 * three-digit numeric entities through addCharEntity. fromTransfert reads those entities back
 * through its own switch. The two transfert tables must list the same code points, because a
 * number the decoder has no case for is dropped without a trace.
 */
package com.zaldedor.library.utils;

/**
 * Two separate encodings live here. forXML/fromXML use mostly named entities, while
 * toTransfert/fromTransfert use three-digit numeric ones. fromTransfert drops the "&amp;" that
 * forXML writes, and fromXML leaves toTransfert's "&#038;" untouched.
 */
public class EscapeChars {

	/**
	 * Writes i as a decimal entity padded to at least three digits. For example, 9 gives "&#009;"
	 * and 47 gives "&#047;", while 233 and 338 need no padding ("&#233;", "&#338;").
	 */
	private static void addCharEntity(Integer i, StringBuilder result) {
		String padding = "";
		// Values from 100 up get no padding, so the width is three digits or more rather than
		// fixed.
		if (i <= 9) {
			padding = "00";
		} else if (i <= 99) {
			padding = "0";
		}

		String number = padding.concat(i.toString());
		result.append("&#").append(number).append(";");
	}

	/*
	 * @param pText the text to be treated @return The same text but with
	 * special characters like < > & replaced by their equivalent XML
	 * characters.
	 */
	public static String forXML(String pText) {

		// Null and empty input both give "", never null. toTransfert instead returns null for
		// null.
		if (pText == null || pText.length() == 0) {
			return "";
		}

		StringBuilder result = new StringBuilder();
		// Single pass over the input, so text that is already escaped gets escaped again: "&lt;"
		// becomes "&amp;lt;".
		for (int i = 0; i < pText.length(); i++) {
			char c = pText.charAt(i);
			if (c == '<') {
				result.append("&lt;");
			} else if (c == '>') {
				result.append("&gt;");
			} else if (c == '"') {
				result.append("&quot;");
			} else if (c == '\'') {
				// fromXML looks for exactly "&#039;", so the two methods must keep the same
				// spelling.
				result.append("&#039;");
			} else if (c == '&') {
				result.append("&amp;");
			} else {
				// Only the five characters above are changed. Control characters, letters with
				// accents and every other character are copied as they are.
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * From text with XML escapes to real text.
	 */
	public static String fromXML(String val) {
		// Like forXML, this returns "" for null, where fromTransfert returns null.
		if (val == null || val.length() == 0) {
			return "";
		} else {
			// "&amp;" must be replaced last. If it went first, "&amp;lt;" would become "&lt;" and
			// then "<", decoding twice; in this order it correctly ends as "&lt;". replaceAll
			// takes regular expressions, but none of these patterns or replacements contain
			// metacharacters, so they match literally.
			return val.replaceAll("&lt;", "<").replaceAll("&gt;", ">")
					.replaceAll("&quot;", "\"").replaceAll("&#039;", "'")
					.replaceAll("&amp;", "&");
		}
	}

	/**
	 * From text to text with html equivalent.
	 */
	public static String toTransfert(String val) {
		// An empty string skips the loop and comes back as "".
		if (val == null) {
			return null;
		}
		// val is only reassigned after the loop finishes. If anything in the block throws, the
		// catch prints the trace and the untouched input is returned.
		try {
			StringBuilder buf = new StringBuilder();
			// The loop walks UTF-16 code units. A character outside the Basic Multilingual Plane
			// arrives as two surrogate chars, matches no case, and both halves are copied raw in
			// order.
			for (int i = 0; i < val.length(); i++) {
				char c = val.charAt(i);

				// Each numeric case passes the char's own code to addCharEntity. The number
				// written is therefore the one that the matching case in fromTransfert's numeric
				// switch turns back into the same character.
				switch (c) {
				case '<':
					buf.append("&lt;");
					break;
				case '>':
					buf.append("&gt;");
					break;
				case '\"':
					buf.append("&quot;");
					break;
				// Together with the '\r' case below, this means no tab, line feed or carriage
				// return stays raw in the output. Other control characters, such as code 11
				// itself, fall to default and are copied raw.
				case 9:
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 10:
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '\r':
					// carriage return is sent as entity 11, read back by fromTransfert
					EscapeChars.addCharEntity(11, buf);
					break;
				case 33:
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 35:
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 36:
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 37:
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				// '&' itself becomes "&#038;", so no raw '&' ever reaches the output.
				case 38:
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 39:
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 40:
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 41:
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 42:
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 43:
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 44:
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 45:
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 46:
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 47:
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 58:
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 59:
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 61:
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 63:
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 64:
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				// From here the cases are written as character literals instead of numbers. The
				// decoder lists the same characters by number, under 91 to 96 and 123 to 126.
				case '[':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '\\':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case ']':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '^':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '_':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '`':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '{':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '|':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '}':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '~':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				// Only part of the range above 127 is listed. Any character with no case here,
				// such as the uppercase accented letters other than Œ, reaches default and is
				// copied raw.
				case '¡':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '¢':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '£':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '¤':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '¥':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '¦':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '§':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '¨':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '©':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '®':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '²':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '³':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '¹':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'º':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '»':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '¼':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '½':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '¾':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '¿':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'à':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'á':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'â':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'ã':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'ä':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'å':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'æ':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'ç':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'è':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'é':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'ê':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'ë':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'ì':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'í':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'î':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'ï':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'ð':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'ñ':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'ò':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'ó':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'ô':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'õ':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'ö':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case '÷':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'ø':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'ù':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'ú':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'û':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'ü':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'ý':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'þ':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'ÿ':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				// These two cases are the only ones above 255. Their codes already have three
				// digits, so addCharEntity adds no padding, and the decoder's cases 338 and 339
				// map them back.
				case 'Œ':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				case 'œ':
					EscapeChars.addCharEntity(Integer.valueOf(c), buf);
					break;
				// Letters, digits, space and every unlisted character are copied unchanged.
				// Because '&' and ';' are always encoded, each '&' in the output starts an entity
				// whose first ';' is its own terminator. For that reason
				// fromTransfert(toTransfert(s)) gives back s for any non-null s.
				default:
					buf.append(c);
					break;
				}
			}
			val = buf.toString();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return val;
	}

	/**
	 * From equivalent html text to text.
	 */
	public static String fromTransfert(String val) {

		// Unlike fromXML, null stays null. Empty input skips the loop and returns "".
		if (val == null) {
			return null;
		}
		// A numeric entity whose text is not a valid integer, such as "&#x41;" or "&#;", makes
		// parseInt throw NumberFormatException. The catch prints it, and the method returns its
		// input unchanged, with none of the other entities decoded.
		try {
			StringBuilder res = new StringBuilder();

			for (int i = 0; i < val.length(); i++) {
				char c = val.charAt(i);
				// Decoding is one pass, and the character an entity produces is not rescanned:
				// "&#038;lt;" gives "&lt;", not "<".
				if (c != '&') {
					res.append(c);
				} else {
					// unknown escapes and a '&' without trailing ';' are dropped
					int semicolon = val.indexOf(';', i + 1);
					// indexOf returns -1 when no ';' follows. That fails this test, so i is not
					// advanced and only the '&' itself is lost: "a&b" gives "ab".
					if (semicolon > i) {
						// The escape runs to the first ';' whatever lies between. In "a & b; c"
						// the escape is " b", which matches nothing, so it is discarded together
						// with its '&' and ';', giving "a  c".
						String escape = val.substring(i + 1, semicolon);

						// Only lt, gt and quot are recognized by name, so "&amp;" and "&apos;" are
						// dropped.
						if ("lt".equals(escape)) {
							res.append('<');
						} else if ("gt".equals(escape)) {
							res.append('>');
						} else if ("quot".equals(escape)) {
							res.append('"');
						} else if (escape.startsWith("#")) {
							// parseInt accepts leading zeros and a sign, so "&#38;", "&#038;" and
							// "&#+38;" all give '&'. The padding from addCharEntity is not
							// required here.
							int c2 = Integer.parseInt(escape.substring(1));
							// The table mirrors toTransfert's cases, with '\r' carried as 11. A
							// number with no case, for example 65, produces no character at all.
							switch (c2) {
							case 9:
								res.append('\t');
								break;
							case 10:
								res.append('\n');
								break;
							// 11 maps back to '\r' to match the encoder, while "&#013;" falls to
							// the default and is dropped.
							case 11:
								res.append('\r');
								break;
							case 33:
								res.append('!');
								break;
							case 35:
								res.append('#');
								break;
							case 36:
								res.append('$');
								break;
							case 37:
								res.append('%');
								break;
							case 38:
								res.append("&");
								break;
							case 39:
								res.append('\'');
								break;
							case 40:
								res.append('(');
								break;
							case 41:
								res.append(')');
								break;
							case 42:
								res.append('*');
								break;
							case 43:
								res.append('+');
								break;
							case 44:
								res.append(',');
								break;
							case 45:
								res.append('-');
								break;
							case 46:
								res.append('.');
								break;
							case 47:
								res.append('/');
								break;
							case 58:
								res.append(':');
								break;
							case 59:
								res.append(';');
								break;
							case 61:
								res.append('=');
								break;
							case 63:
								res.append('?');
								break;
							case 64:
								res.append('@');
								break;
							case 91:
								res.append('[');
								break;
							case 92:
								res.append('\\');
								break;
							case 93:
								res.append(']');
								break;
							case 94:
								res.append('^');
								break;
							case 95:
								res.append('_');
								break;
							case 96:
								res.append('`');
								break;
							case 123:
								res.append('{');
								break;
							case 124:
								res.append('|');
								break;
							case 125:
								res.append('}');
								break;
							case 126:
								res.append('~');
								break;
							case 161:
								res.append('¡');
								break;
							case 162:
								res.append('¢');
								break;
							case 163:
								res.append('£');
								break;
							case 164:
								res.append('¤');
								break;
							case 165:
								res.append('¥');
								break;
							case 166:
								res.append('¦');
								break;
							case 167:
								res.append('§');
								break;
							case 168:
								res.append('¨');
								break;
							case 169:
								res.append('©');
								break;
							case 174:
								res.append('®');
								break;
							case 178:
								res.append('²');
								break;
							case 179:
								res.append('³');
								break;
							case 185:
								res.append('¹');
								break;
							case 186:
								res.append('º');
								break;
							case 187:
								res.append('»');
								break;
							case 188:
								res.append('¼');
								break;
							case 189:
								res.append('½');
								break;
							case 190:
								res.append('¾');
								break;
							case 191:
								res.append('¿');
								break;
							case 224:
								res.append('à');
								break;
							case 225:
								res.append('á');
								break;
							case 226:
								res.append('â');
								break;
							case 227:
								res.append('ã');
								break;
							case 228:
								res.append('ä');
								break;
							case 229:
								res.append('å');
								break;
							case 230:
								res.append('æ');
								break;
							case 231:
								res.append('ç');
								break;
							case 232:
								res.append('è');
								break;
							case 233:
								res.append('é');
								break;
							case 234:
								res.append('ê');
								break;
							case 235:
								res.append('ë');
								break;
							case 236:
								res.append('ì');
								break;
							case 237:
								res.append('í');
								break;
							case 238:
								res.append('î');
								break;
							case 239:
								res.append('ï');
								break;
							case 240:
								res.append('ð');
								break;
							case 241:
								res.append('ñ');
								break;
							case 242:
								res.append('ò');
								break;
							case 243:
								res.append('ó');
								break;
							case 244:
								res.append('ô');
								break;
							case 245:
								res.append('õ');
								break;
							case 246:
								res.append('ö');
								break;
							case 247:
								res.append('÷');
								break;
							case 248:
								res.append('ø');
								break;
							case 249:
								res.append('ù');
								break;
							case 250:
								res.append('ú');
								break;
							case 251:
								res.append('û');
								break;
							case 252:
								res.append('ü');
								break;
							case 253:
								res.append('ý');
								break;
							case 254:
								res.append('þ');
								break;
							case 255:
								res.append('ÿ');
								break;
							case 338:
								res.append('Œ');
								break;
							case 339:
								res.append('œ');
								break;
							default:
								break;
							}

						}

						// This skip applies to recognized and unrecognized escapes alike. The
						// loop's i++ then resumes at the character after the ';'.
						i = semicolon;
					}

				}
			}
			// Reached only if the whole input was scanned without an exception. Otherwise the
			// original val is returned.
			val = res.toString();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return val;
	}
}
