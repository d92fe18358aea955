package ServerMain;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Serializable holder for a single Calendar value.
 */
public class ServerBean implements Serializable {

    Calendar date;           // date member and corresponding get and set (getter and setter) methods to get and set date

    void setDate(Calendar date) {
        this.date = date;
    }

    Calendar getDate() {
        return date;
    }
}
