package bd.quantum.feeling.lib;

public class Common {

    /**
     * True for null, "" and the text "null", which the server sends for an empty field.
     */
    public static boolean isNull(String value) {
        return value == null || value.isEmpty() || value.equals("null");
    }
}
