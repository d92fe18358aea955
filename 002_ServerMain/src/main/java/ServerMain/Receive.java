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
    int userid;
    Timer timer;
    String remain = "", RemainMsg = "";
    SocketConnection socketObj;
    Statement stat;

    Thread t;
    private int i = 0;

    /* closes the connection when the client does not log in before the timer fires */
    private ActionListener timerListener = new ActionListener() {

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

            if (GlobalFields.userConnection.containsKey(userid)) {
                ArrayList connection = (ArrayList) GlobalFields.userConnection.get(userid);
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

            remain += rcmd;

            JSONObject obj = (JSONObject) JSONValue.parse(remain);
            Long l = (Long) obj.get("Id");

            int cmd = l.intValue();
            remain = "";
            if (cmd != LOGIN && userid == 0) {    // nothing but a login before the client has logged in
                return;
            }
            switch (cmd) {
                case 1:
                    SetUserDetail(obj);
                    break;
                case 3:
                    InsertRecord(obj, userid);                // for data insertion in database
                    break;
                case 5:
                    ReceiveTaskDetail(obj);
                    break;
                case 6:
                    setMTUser(obj);
                    break;
                case 7:
                    TaskUpdate(obj, userid);
                    break;
                case 8:
                    DeleteRecord(obj, userid);
                    break;
                case 10:
                    setStatus(obj);
                    break;
                case 12:
                    SendUser(userid);
                    break;
                case 13:
                    InsertUser(obj);
                    break;
                case 14:
                    Deleteuser(obj);
                    break;
                case 15:
                    checkAvailableTask(obj, userid);
                    break;
                case 16:
                    SendTaskToManageUser(obj);
                    break;
                case 19:
                    EditUser(obj);
                    break;
                case 20:
                    EditTask(obj, userid);
                    break;
                case 21:
                    DeleteTask(obj);
                    break;
                case 22:
                    SendTaskToUser(obj);
                    break;
                case 25:
                    ClientTaskEdit(obj, userid);
                    break;
                case 26:
                    String gname2 = (String)obj.get("G");
                    InsertGroup(gname2);
                    break;
                case 28:
                    l = (Long) obj.get("U");
                    SendGroupList(obj);
                    break;
                case 30:
                    String gname = (String)obj.get("G");
                    DeleteGroup(gname);
                    break;
                case 32:
                    l = (Long) obj.get("S");
                    SendTaskUser(l.intValue(), (String) obj.get("K"));
                    break;
                case 34:
                    SetReminder(obj);
                    break;
                case 36:
                    String pname = (String)obj.get("P");
                    new InsertProject(pname, socketObj);
                    break;
                case 38:
                    SendProjectList();
                    break;
                case 40:
                    l = (Long)obj.get("P");
                    new DeleteProject(l.intValue());
                    break;
                case 41:
                    AddReportTemplate(obj);
                    break;
                case 42:
                    String title = (String) obj.get("T");
                    DeleteReportTemplate(title);
                    break;
                case 43:
                    SendTemplate();
                    break;
                case 45:
                    SetUserReport(obj, userid, true);
                    break;
                case 46:
                    SetUserReport(obj, userid, false);
                    break;
                case 47:				// report asked by user in admin side
                    SendTaskReport(obj);
                    break;
                case 49:
                    SendProjectTask(obj);
                    break;
                case 51:
                    String pname1 = (String)obj.get("P");
                    Long pid = (Long)obj.get("PId");

                    EditProject(pname1, pid);
                    break;
                case 52:
                    gname = (String)obj.get("G");
                    Long gid = (Long)obj.get("GId");

                    EditGroup(gname, gid);
                    break;
                case 53:
                    EditReportTemplate(obj);
                    break;
                case 54:
                    SendStatusReport(obj);
                    break;
                case 57:
                    UpdateReminder(obj);
                    break;
                case 58:
                    DeleteReminder(obj);
                    break;
                case 60:
                    SendReminder(obj);
                    break;
                case 63:
                    sendTaskDescription(obj);
                    break;
                case 67:
                    getAllTask(obj);
                    break;
                case 68:
                    checkAvailableReminder(obj, userid);
                    break;
                case 71:
                    setPrivateTaskOrder(obj, userid);
                    break;
                case 72:
                    setzeroorder(obj);
                    break;
                case 75:
                    setRepeatUpdate(obj);
                    break;
                case 79:
                    SendUser(userid);
                    break;
                case 86:
                	GlobalFields.stopsend = true;
                    break;
                case 87:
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

            if (timer.isRunning()) {
                timer.stop();
            }
            String username = (String) obj.get("U");
            String password = (String) obj.get("P");
            result = LoginCheck(username, password);

            if (result.isEmpty()) {
                JSONObject obj1 = new JSONObject();
                obj1.put("Id", new Integer(4));
                obj1.put("F", "A");
                String s = obj1.toJSONString();
                socketObj.Pack(s);
            } else {
                userid = (Integer) result.get(0);
                String currentAddress = (String) obj.get("IP");
                socketObj.setIP(currentAddress);

                if (!GlobalFields.userConnection.containsKey(userid)) {	//if its first user
                    ArrayList connection = new ArrayList();
                    connection.add(socketObj);
                    GlobalFields.userConnection.put(userid, connection);
                } else {											// if already one or more user connected to server
                    ArrayList connection = (ArrayList) GlobalFields.userConnection.get(userid);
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
                obj1.put("Id", new Integer(2));
                obj1.put("uid", userid);
                obj1.put("R", result.get(1));
                obj1.put("D", result.get(2));
				/* if user login then send OK to client machine */
                socketObj.Pack(obj1.toJSONString());
            }
        } catch (Exception ie) {
            ie.printStackTrace();
            new writeLog(ie, "Receive.java", "SetUserDetail");
            if (result.isEmpty()) {
                JSONObject obj1 = new JSONObject();
                obj1.put("Id", new Integer(4));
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
            stat = GlobalFields.db.conn.createStatement();
            Statement stat2 = GlobalFields.db.conn.createStatement();
            socketObj = new SocketConnection(clientSocket);
            setSocketObj(socketObj, stat, stat2);
            in = clientSocket.getInputStream();
            timer = new Timer(30 * 1000, timerListener);
            timer.start();
            t = new Thread(this);
            t.start();
        } catch (Exception ie) {
            new writeLog(ie, "Receive.java", "Receive");
        }
    }

    /**
     * it is responsible for disconnect connection of server
     */
    protected void disconnect(boolean shutdown) {

        if (!GlobalFields.shutdown) {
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
                GlobalFields.ccount--;
            } catch (Exception ne) {
            }

            if (GlobalFields.userConnection.containsKey(userid)) {
                ArrayList connection = (ArrayList) GlobalFields.userConnection.get(userid);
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

        while (socketObj.flag) {
            try {
            	int b1 = in.read();
            	if (b1 == -1) {
            		disconnect(false);
            		break;
				}
            	int count = in.available();
            	byte[] b = new byte[count];
				in.read(b);
				byte[] buf = new byte[count + 1];
				buf[0] = (byte)b1;
				System.arraycopy(b, 0, buf, 1, b.length);	
				if (buf != null) {
					String rcmd = new String(buf, "Cp1252");
					String[] split_cmd = rcmd.split(";");
					
					int s_len = split_cmd.length;
					for (int i = 0; i < s_len - 1; i++) {
					String value = RemainMsg + split_cmd[i];	
					RemainMsg = "";
					CmdProcess(value);
					}
					
					if (rcmd.endsWith(";")) {
						String value = RemainMsg + split_cmd[s_len - 1];
						RemainMsg = "";
						CmdProcess(value);
					} else {
						RemainMsg += split_cmd[s_len - 1];
					}
				}
            	
            } catch (SocketException s) {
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
