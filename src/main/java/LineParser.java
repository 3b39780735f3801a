/**
 * Splits text into lines, one per readLine call, keeping the read position between calls. A
 * backslash escapes a backslash or a newline, and either is kept in the line; any other escaped
 * character becomes '?'.
 */
public class LineParser {

    private final String text;
    private int position = 0;

    public LineParser(String text) {
        this.text = text;
    }

    /**
     * Gives "" for a blank line but null once the text is used up or is null, so "a\n" yields "a"
     * and then null.
     */
    public String readLine() {
        StringBuffer line = new StringBuffer();
        String lineString = null;
        if (text != null) {
            int length = text.length();
            char forward;
            for (; position < length; position++) {
                forward = text.charAt(position);
                if (forward == '\\') {
                    // A backslash that ends the text escapes nothing and is dropped.
                    if (++position == length) {
                        break;
                    }
                    forward = text.charAt(position);
                    if ((forward == '\\') || (forward == '\n')) {
                        line.append(forward);
                    } else {
                        line.append('?');
                    }
                } else if (forward == '\n') {
                    lineString = line.toString();
                    ++position;
                    break;
                } else {
                    line.append(forward);
                }
            }
            if ((lineString == null) && (line.length() > 0)) {
                lineString = line.toString();
            }
        }
        return lineString;
    }

    /**
     * A null line from readLine makes parseInt throw NumberFormatException.
     */
    public int readInt() throws NumberFormatException {
        return Integer.parseInt(readLine());
    }
}
