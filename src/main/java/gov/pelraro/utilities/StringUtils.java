package gov.pelraro.utilities;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * String helpers. Javascript escaping is done with JSONStringer, which escapes more characters than strictly
 * needed.
 */
public class StringUtils {
	/**
	 * Escape the given string in a way that is safe to go into Javascript. 
	 */
	public static String escapeJavascript(String string) {
		try {
			// Serialize as a one-element JSON array and strip the surrounding [" and "].
			String jsonStr = new JSONStringer().array().value(string).endArray().toString();
			// JSONStringer yields ["..."], so two characters are cut from each end. For example,
			// the string a"b becomes ["a\"b"], which is trimmed to a\"b.
			return jsonStr.substring(2, jsonStr.length() - 2);
		}
		catch (JSONException je) {
			throw new RuntimeException(je); // Should never happen.
		}
	}
	
	
	
	
	// ============================================ FATFS FILE MANIPULATION HELPERS ============================================
	
	
	
	/**
	 * Converts a string into a path that is valid on FAT file systems. Slashes, backslashes and colons become '/',
	 * the characters + ; * ? " ' = , are dropped, '<' and '[' become '(', '>' and ']' become ')', and control
	 * characters become '_'. If nothing had to change, the original string is returned.
	 */
	public static String cleanFatPath(String value) {
		StringBuilder buf = new StringBuilder();
		
		boolean changed = false;
		int index = 0, len = value.length();
		while(index < len) {
			// Walking by code point keeps surrogate pairs together, and index advances by 1 or 2.
			int character = value.codePointAt(index);
			index += Character.charCount(character);
			
			// Characters that are not reserved are appended unchanged.
			if (character != '/' && character != '\\' && character != ':') {
				if (character == '+' || character == ';' || character == '*' || character == '?' || character == '"' || character == '\'' || character == '=' || character == ',') {
					changed = true;
				}
				else if (character == '<' || character == '[') {
					buf.append('(');
					changed = true;
				}
				else if (character == '>' || character == ']') {
					buf.append(')');
					changed = true;
				}
				else if (character < 32 || character == 127) {
					buf.append('_');
					changed = true;
				}
				else {
					buf.appendCodePoint(character);
				}
			}
			else {
				buf.append('/');
				changed = true;
			}
		}
		
		// When nothing changed, the original instance is returned rather than a copy.
		return changed ? buf.toString() : value;
	}	
}
