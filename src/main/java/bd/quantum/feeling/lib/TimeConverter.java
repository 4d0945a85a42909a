package bd.quantum.feeling.lib;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TimeConverter {

    /**
     * Reads a stored nod_published_date ("yyyy-MM-dd HH:mm:ss") as Unix seconds. Text that does
     * not parse gives 0.
     */
    public long convertToUnix(String dateTime) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime).getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
