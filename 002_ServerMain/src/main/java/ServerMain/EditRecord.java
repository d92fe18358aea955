/*
 * One bound value for an EditQuery placeholder; flag 0, 1, 2 or 3 selects i, b, d or s.
 */
package ServerMain;

import java.sql.Date;

public class EditRecord {

	String s;
	int i;
	int flag;
	Date d;
	boolean b;
	
}
