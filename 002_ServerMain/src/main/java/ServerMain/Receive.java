/*
 * Reads one client's byte stream on its own thread, splits it into commands ending in ';', parses
 * each as JSON and dispatches it by its numeric Id to a handler method. The constructor prepares
 * statements, wraps the socket in a SocketConnection for replies, starts a 30-second login timer
 * and launches run. Until a LOGIN succeeds, userid stays 0 and every other command is dropped. A
 * successful login stops the timer and registers this connection in GlobalFields.userConnection
 * under the user id. The timer handler and disconnect both close the socket and remove the
 * connection from that shared map.
 */
package ServerMain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Timer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/* ------------------- Receive class is responsible for receiving data from the Client -------------------- */
public class Receive extends DBConnection implements Runnable, CMD {

    InputStream in;
    /**
     * Stays 0 until a login succeeds; CmdProcess treats 0 as not logged in.
     */
    int userid;
    Timer timer;
    /**
     * RemainMsg holds the unterminated tail of the last read, so a command split across reads is
     * joined before parsing.
     */
    String remain = "", RemainMsg = "";
    SocketConnection socketObj;
    /**
     * This per-connection statement is passed to setSocketObj and also used directly by
     * setzeroorder.
     */
    Statement stat;

    Thread t;
    private int i = 0;

    /* closes the connection when the client does not log in before the timer fires */
    private ActionListener timerListener = new ActionListener() {

        // Fires 30 seconds after construction unless SetUserDetail has stopped the timer. It
        // clears flag so the read loop ends, stops the timer so it fires only once, closes the
        // socket and decrements the connection count if it is positive.
        public void actionPerformed(ActionEvent ae) {
            socketObj.flag = false;
            timer.stop();
            try {
                socketObj.clientSocket.close();
                    if (GlobalFields.ccount > 0) {
                        GlobalFields.ccount--;
                    }
            } catch (Exception ne) {
            }

            // If this socket is the user's only connection, the whole map entry is removed;
            // otherwise only this socket is dropped from the list.
            if (GlobalFields.userConnection.containsKey(userid)) {
                ArrayList connection = GlobalFields.userConnection.get(userid);
                if (connection.size() == 1) {
                    connection.remove(socketObj);
                    GlobalFields.userConnection.remove(userid);
                } else {
                    connection.remove(socketObj);
                }
            }
        }
    };

    /**
     * it receive and parse the msg string into JSON and according to receive cmd it call particular receive method
     */
    private void CmdProcess(String rcmd) {
        try {

            // Prefixes any saved text, then parses. JSONValue.parse returns null on bad input, so
            // malformed text or a missing Id throws here, and the catch clears remain and logs the
            // error.
            remain += rcmd;

            JSONObject obj = (JSONObject) JSONValue.parse(remain);
            Long l = (Long) obj.get("Id");

            int cmd = l.intValue();
            remain = "";
            // For example, an ADD_TASK that arrives before LOGIN is ignored with no reply.
            if (cmd != LOGIN && userid == 0) {    // nothing but a login before the client has logged in
                return;
            }
            // Each case passes the parsed object, plus the logged-in userid for user-scoped work,
            // to a handler, and unknown ids fall to default. A handler exception is caught below
            // and logged, and the read loop keeps running.
            switch (cmd) {
                case LOGIN:
                    SetUserDetail(obj);
                    break;
                case ADD_TASK:
                    InsertRecord(obj, userid);                // for data insertion in database
                    break;
                case REQUEST_TASK:
                    ReceiveTaskDetail(obj);
                    break;
                case SEND_MT_USER:
                    setMTUser(obj);
                    break;
                case TASK_UPDATE:
                    TaskUpdate(obj, userid);
                    break;
                case DELETE_TASK:
                    DeleteRecord(obj, userid);
                    break;
                case SEND_STATUS:
                    setStatus(obj);
                    break;
                case GET_USER:
                    SendUser(userid);
                    break;
                case ADD_USER:
                    InsertUser(obj);
                    break;
                case DELETE_USER:
                    Deleteuser(obj);
                    break;
                case CHECK_TASK:
                    checkAvailableTask(obj, userid);
                    break;
                case GET_USER_TASK:
                    SendTaskToManageUser(obj);
                    break;
                case EDIT_USER:
                    EditUser(obj);
                    break;
                case EDIT_ADMIN_TASK:
                    EditTask(obj, userid);
                    break;
                case DELETE_ADMIN_TASK:
                    DeleteTask(obj);
                    break;
                case SEND_ADMIN_TASK:
                    SendTaskToUser(obj);
                    break;
                case EDIT_TASK:
                    ClientTaskEdit(obj, userid);
                    break;
                case ADD_GROUP:
                    // Some cases read their fields before the call: G is a group name, P a project
                    // name or id, S and K identify a user task, and PId and GId are Long ids.
                    String gname2 = (String)obj.get("G");
                    InsertGroup(gname2);
                    break;
                case REQUEST_GROUP_LIST:
                    l = (Long) obj.get("U");
                    SendGroupList(obj);
                    break;
                case DELETE_GROUP:
                    String gname = (String)obj.get("G");
                    DeleteGroup(gname);
                    break;
                case REQUEST_USER_TASK:
                    l = (Long) obj.get("S");
                    // S is read as a Long, so a missing S throws NullPointerException, which is
                    // caught and logged.
                    SendTaskUser(l.intValue(), (String) obj.get("K"));
                    break;
                case SEND_REMINDER:
                    SetReminder(obj);
                    break;
                case ADD_PROJECT:
                    String pname = (String)obj.get("P");
                    new InsertProject(pname, socketObj);
                    break;
                case REQUEST_PROJECT_LIST:
                    SendProjectList();
                    break;
                case DELETE_PROJECT:
                    l = (Long)obj.get("P");
                    new DeleteProject(l.intValue());
                    break;
                case ADD_REPORT_TEMPLATE:
                    AddReportTemplate(obj);
                    break;
                case DELETE_REPORT_TEMPLATE:
                    String title = (String) obj.get("T");
                    DeleteReportTemplate(title);
                    break;
                case SEND_TEMPLATE_REQUEST:
                    SendTemplate();
                    break;
                case SEND_STATUS_REPORT:
                    // Both report commands share one handler and differ only in the boolean flag.
                    SetUserReport(obj, userid, true);
                    break;
                case SEND_USER_REPORT:
                    SetUserReport(obj, userid, false);
                    break;
                case REQUEST_REPORT:				// report asked by user in admin side
                    SendTaskReport(obj);
                    break;
                case GET_PROJECT_TASK:
                    SendProjectTask(obj);
                    break;
                case EDIT_PROJECT:
                    String pname1 = (String)obj.get("P");
                    Long pid = (Long)obj.get("PId");

                    EditProject(pname1, pid);
                    break;
                case EDIT_GROUP:
                    gname = (String)obj.get("G");
                    Long gid = (Long)obj.get("GId");

                    EditGroup(gname, gid);
                    break;
                case EDIT_REPORT_TEMPLATE:
                    EditReportTemplate(obj);
                    break;
                case REQUEST_CLIENT_REPORT:
                    SendStatusReport(obj);
                    break;
                case UPDATE_REMINDER:
                    UpdateReminder(obj);
                    break;
                case DELETE_REMINDER:
                    DeleteReminder(obj);
                    break;
                case REQUEST_CLIENT_REMINDER:
                    SendReminder(obj);
                    break;
                case DES_REQUEST:
                    sendTaskDescription(obj);
                    break;
                case GET_ALL_USER_TASKS:
                    getAllTask(obj);
                    break;
                case CHECK_REMINDER:
                    checkAvailableReminder(obj, userid);
                    break;
                case SEND_PRIVATE_ORDER:
                    setPrivateTaskOrder(obj, userid);
                    break;
                case ZERO_SORT_ORDER:
                    setzeroorder(obj);
                    break;
                case SEND_REPEAT_UPDATE:
                    setRepeatUpdate(obj);
                    break;
                case REFRESH_USER:
                    SendUser(userid);
                    break;
                case STOPSEND:
                	// Only sets a flag that is global to all connections; nothing is sent back.
                	GlobalFields.stopsend = true;
                    break;
                case STATUS_SEND:
                    Statussendtoadmin(obj);
                    break;
                default:
                    break;
            }
        } catch (Exception ne) {
            remain = "";
            new writeLog(ne, "Receive.java", "CmdProcess");
        }
    }

    /**
     * Receive Client request for TaskDetails and it send Task Details which are updated after the given date
     */
    private void ReceiveTaskDetail(JSONObject obj) {
        // LUD is a time in epoch milliseconds sent as a string. When present, the date is built
        // from it; otherwise null is passed. An empty result string is not sent. A non-numeric LUD
        // throws, and CmdProcess catches it.
        String date = (String) obj.get("LUD");
        if (date != null && !date.equals("")) {
            Long l = Long.valueOf(date);
            String task = getTaskDetail(new Date(l), userid);
            if (!task.isEmpty()) {
                socketObj.Pack(task);
            }
        } else {
            String task = getTaskDetail(null, userid);
            if (!task.isEmpty()) {
                socketObj.Pack(task);
            }
        }
    }

    /**
     * Receive Client username, password and IP address and in return send userid and account details
     */
    private void SetUserDetail(JSONObject obj) {
        ArrayList result = new ArrayList();

        try {

            // The timer is stopped before the check, so after a failed login the connection stays
            // open with no timeout and the client can try again.
            if (timer.isRunning()) {
                timer.stop();
            }
            String username = (String) obj.get("U");
            String password = (String) obj.get("P");
            // The LoginCheck result is read by position: index 0 is the user id as an Integer, and
            // indexes 1 and 2 are sent back as R and D. An empty list means the login was
            // rejected.
            result = LoginCheck(username, password);

            if (result.isEmpty()) {
                JSONObject obj1 = new JSONObject();
                obj1.put("Id", SERVER_LOGIN_FAIL);
                obj1.put("F", "A");
                String s = obj1.toJSONString();
                socketObj.Pack(s);
            } else {
                userid = (Integer) result.get(0);
                // The IP reported by the client is stored on the connection;
                // SendMultiple.cmdSendConnectedUsers compares against it to skip the sender.
                String currentAddress = (String) obj.get("IP");
                socketObj.setIP(currentAddress);

                // Each login of the same user adds its socket to one shared list, so one user can
                // hold several live connections. An entry whose list is null is replaced with a
                // new list.
                if (!GlobalFields.userConnection.containsKey(userid)) {	//if its first user
                    ArrayList connection = new ArrayList();
                    connection.add(socketObj);
                    GlobalFields.userConnection.put(userid, connection);
                } else {											// if already one or more user connected to server
                    ArrayList connection = GlobalFields.userConnection.get(userid);
                    if (connection != null) {
                        connection.add(socketObj);
                        GlobalFields.userConnection.put(userid, connection);
                    } else {
                        ArrayList connection1 = new ArrayList();
                        connection1.add(socketObj);
                        GlobalFields.userConnection.put(userid, connection1);
                    }
                }
                JSONObject obj1 = new JSONObject();
                obj1.put("Id", SEND_USERID);
                obj1.put("uid", userid);
                obj1.put("R", result.get(1));
                obj1.put("D", result.get(2));
				/* if user login then send OK to client machine */
                socketObj.Pack(obj1.toJSONString());
            }
        } catch (Exception ie) {
            ie.printStackTrace();
            new writeLog(ie, "Receive.java", "SetUserDetail");
            // A failure reply goes out only when no login result was obtained.
            if (result.isEmpty()) {
                JSONObject obj1 = new JSONObject();
                obj1.put("Id", SERVER_LOGIN_FAIL);
                obj1.put("F", "A");
                String s = obj1.toJSONString();
                socketObj.Pack(s);
            }
        }
    }
    
    private void getAllTask(JSONObject obj) {
        JSONArray ar = (JSONArray) obj.get("U");    // getting staskid from client machine
        sendallTask(ar);
    }
    
    /**
     * sets the sort order of the given tasks of a user to zero
     * @param obj
     */
    private void setzeroorder(JSONObject obj){
        // U is the target user id, which is not necessarily the logged-in user, and Sid is a list
        // of server task ids. Parsing through toString accepts Long or numeric String values. An
        // error stops at the failing id, and earlier updates stay applied.
        int userid1 = Integer.parseInt(obj.get("U").toString());

        JSONArray ar =(JSONArray)obj.get("Sid");

        Iterator it = ar.iterator();
        
        try{
            while(it.hasNext()){
                int sid = Integer.parseInt(it.next().toString());
                stat.executeUpdate("update TaskUser set sortorder = 0 where UserId = "+userid1+
                " and STaskId = "+sid+";");
            }
            
        }
        catch(Exception ne){
            new writeLog(ne, "Receive.java", "setzeroorder");
        }
    }

    /**
     * constructor assign socket instance to Receive clientSocket data member and get input/output stream from clientSocket
     * @params clientSocket
     */
    protected Receive(Socket clientSocket) {
        try {
            // Two statements are created for each connection and handed to setSocketObj together
            // with the socket wrapper.
            stat = GlobalFields.db.conn.createStatement();
            Statement stat2 = GlobalFields.db.conn.createStatement();
            socketObj = new SocketConnection(clientSocket);
            setSocketObj(socketObj, stat, stat2);
            in = clientSocket.getInputStream();
            // The login deadline counts from construction, because the timer starts before the
            // reading thread.
            timer = new Timer(30 * 1000, timerListener);
            timer.start();
            // The thread starts only after socketObj, in and timer are set, since run uses
            // socketObj and in.
            t = new Thread(this);
            t.start();
        } catch (Exception ie) {
            // A failure before this point leaves no reader thread running; the error is only
            // logged.
            new writeLog(ie, "Receive.java", "Receive");
        }
    }

    /**
     * it is responsible for disconnect connection of server
     */
    protected void disconnect(boolean shutdown) {

        // Teardown is skipped entirely once GlobalFields.shutdown is set.
        if (!GlobalFields.shutdown) {
            // Clearing flag ends run's loop once the current iteration finishes.
            socketObj.flag = false;
            try {
                in.close();
            } catch (Exception e) {
                new writeLog(e, "Receive.java", "disconnect");
            }
            
            socketObj.closeOuputStream();
            try {
                socketObj.clientSocket.close();
                socketObj.clientSocket = null;
                // On a second call clientSocket is null, so close throws and the count is not
                // decremented again.
                GlobalFields.ccount--;
            } catch (Exception ne) {
            }

            if (GlobalFields.userConnection.containsKey(userid)) {
                ArrayList connection = GlobalFields.userConnection.get(userid);
                if (connection.size() == 1) {
                    connection.remove(socketObj);
                    GlobalFields.userConnection.remove(userid);
                } else {
                    connection.remove(socketObj);
                }
            }
        }
    }
    
    /**
     * Continuously listen for client data and send data to parsing. 
     * 
     */
    public void run() {

        // Runs until flag is cleared by disconnect, by the login timer or by
        // SocketConnection.disconnect.
        while (socketObj.flag) {
            try {
            	// Blocks for one byte, then takes whatever is already buffered. A result of -1
            	// means the client closed its side.
            	int b1 = in.read();
            	if (b1 == -1) {
            		disconnect(false);
            		break;
				}
            	int count = in.available();
            	byte[] b = new byte[count];
				in.read(b);
				// Puts the first byte back in front of the rest; for example, one byte plus 9
				// available bytes gives a 10-byte buffer.
				byte[] buf = new byte[count + 1];
				buf[0] = (byte)b1;
				System.arraycopy(b, 0, buf, 1, b.length);	
				if (buf != null) {
					// Bytes are decoded as Cp1252 and split on ';', the same terminator
					// SocketConnection.Pack appends to replies.
					String rcmd = new String(buf, "Cp1252");
					String[] split_cmd = rcmd.split(";");
					
					int s_len = split_cmd.length;
					// Every piece but the last is a complete command, and only the first one is
					// joined to the saved RemainMsg. For "a;b", a is processed and b is kept.
					for (int i = 0; i < s_len - 1; i++) {
					String value = RemainMsg + split_cmd[i];	
					RemainMsg = "";
					CmdProcess(value);
					}
					
					// String.split drops a trailing empty piece, so "a;b;" gives two parts: a is
					// handled in the loop and b here.
					if (rcmd.endsWith(";")) {
						String value = RemainMsg + split_cmd[s_len - 1];
						RemainMsg = "";
						CmdProcess(value);
					} else {
						RemainMsg += split_cmd[s_len - 1];
					}
				}
            	
            } catch (SocketException s) {
                // Any I/O failure ends the connection, because disconnect clears flag unless a
                // shutdown is in progress.
                new writeLog(s, "Receive.java", "run");
                disconnect(false);
            } catch (EOFException eof) {
                new writeLog(eof, "Receive.java", "run");
                disconnect(false);
            } catch (IOException ie) {
                new writeLog(ie, "Receive.java", "run");
                disconnect(false);
            }
        }
    }
}
