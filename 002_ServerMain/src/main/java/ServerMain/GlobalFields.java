/*
 * Process-wide static state shared by the server classes: the one database handle and a registry
 * of open sockets per user.
 */
package ServerMain;

import java.util.ArrayList;
import java.util.HashMap;

public class GlobalFields
{
	/**
	 * A user may hold several sockets; DeleteProject treats a user id with no key as offline.
	 */
	static HashMap<Integer,ArrayList<SocketConnection>> userConnection=new HashMap<Integer,ArrayList<SocketConnection>>();
	static ServerBean beanObj;
	public static String comname,regkey;
	public static String version="1.0.0.0";
	public static String logPath="";
	static int ccount=0;
	static InitDB db=new InitDB();
	public static ArrayList<Integer> mtuser=new ArrayList<Integer>();
	public static boolean stopsend=false;
	public static boolean shutdown=false;
}
