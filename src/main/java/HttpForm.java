/**
 * Builds the request body that UploadThread posts: one line per field, in the order added. A
 * backslash or newline inside a field is preceded by a backslash, so LineParser reads each field
 * back as it was.
 */
public class HttpForm {

    private final StringBuffer body = new StringBuffer();

    public void addField(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c == '\\') || (c == '\n')) {
                body.append('\\');
            }
            body.append(c);
        }
        body.append('\n');
    }

    public String submit() {
        return body.toString();
    }
}
