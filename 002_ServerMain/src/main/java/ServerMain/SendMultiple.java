/*
 * Sends a JSON command to open client connections looked up in GlobalFields.userConnection, which
 * maps a user id to the list of SocketConnection objects that Receive registers at login. Each
 * message is serialized with toJSONString and written through SocketConnection.Pack, so every
 * recipient gets it ending in ';'. The three methods differ only in who receives it: all
 * connections of one user, the connections of one user whose stored IP differs from the sender's,
 * or all connections of every id in GlobalFields.mtuser.
 */
package ServerMain;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.simple.JSONObject;

/* SendMultiple class is responsible for sending data to multiple connected clients */
public class SendMultiple {

    /**
     * send command to all connections of the user
     * @param userid
     * @param jsonObj
     */
    protected void cmdSend(int userid, JSONObject jsonObj) {

        // A user with no entry receives nothing. If an error happens partway through the list, it
        // is logged, and sockets earlier in the list have already been sent the message.
        if (GlobalFields.userConnection.containsKey(userid)) {

            try {
                ArrayList alist = GlobalFields.userConnection.get(userid);
                Iterator it = alist.iterator();

                while (it.hasNext()) {
                    SocketConnection instance = (SocketConnection) it.next();
                    instance.Pack(jsonObj.toJSONString());
                }
            } catch (Exception ie) {
                ie.printStackTrace();
                new writeLog(ie, "DBConnection.java", "cmdSend");
            }
        }
    }

    /**
     * send command to connected users except current one
     * @param userid
     * @param json
     */
    protected void cmdSendConnectedUsers(int userid, JSONObject json, String current) {

        if (GlobalFields.userConnection.containsKey(userid)) {

            ArrayList alist = GlobalFields.userConnection.get(userid);
            Iterator it = alist.iterator();

            while (it.hasNext()) {
                SocketConnection instance1 = (SocketConnection) it.next();
                String address = instance1.getIP();
                // The sender is recognized by IP, so every connection of this user that reports
                // the same IP is also skipped.
                if (!address.equalsIgnoreCase(current)) {
                    instance1.Pack(json.toJSONString());
                }
            }
        }
    }

    /**
     * it send cmd to all connected mind tracer
     * @param json
     */
    protected void sendMTCmd(JSONObject json) {
        try {
            // Each id in mtuser that has live connections gets the message on all of them; ids
            // with no connections are skipped.
            Iterator iterate = GlobalFields.mtuser.iterator();
            while (iterate.hasNext()) {
                Integer i = (Integer) iterate.next();
                if (GlobalFields.userConnection.containsKey(i)) {
                    ArrayList alist1 = GlobalFields.userConnection.get(i);
                    Iterator iter = alist1.iterator();
                    while (iter.hasNext()) {
                        SocketConnection instance = (SocketConnection) iter.next();
                        instance.Pack(json.toJSONString());
                    }
                }
            }
        } catch (Exception ie) {
            new writeLog(ie, "SendMultiple.java", "sendMTCmd");
        }
    }
}
