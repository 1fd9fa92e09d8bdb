// Stand-in for may.will.emojitextview.EmojiHandler (not served): encodeJava, written from its caller, which
// encodes a text message before it is sent.
package may.will.emojitextview;

public class EmojiHandler {

    // Emoji (characters outside the BMP, and BMP symbols such as U+263A) become Java-style backslash-u
    // escapes, one per UTF-16 unit; a backslash is doubled so that the result decodes back unambiguously.
    public static String encodeJava(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            int n = Character.charCount(cp);
            if (cp == '\\') {
                out.append("\\\\");
            } else if (n == 2 || Character.getType(cp) == Character.OTHER_SYMBOL) {
                for (int j = i; j < i + n; j++) out.append(String.format("\\u%04X", (int) text.charAt(j)));
            } else {
                out.append(text, i, i + n);
            }
            i += n;
        }
        return out.toString();
    }
}
