package ServerMain;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/* Test helper: starts the server once per test JVM in a fresh home folder and talks to it as a client does */
class Client implements AutoCloseable {

    /**
     * Guarded by the synchronized startServer, so the server starts once per JVM while tests share
     * it.
     */
    private static boolean started;
    private static int names;

    Socket socket;
    InputStream in;
    String rest = "";
    List<JSONObject> inbox = new ArrayList<JSONObject>();
    int uid;

    static synchronized void startServer() throws Exception {
        if (started) {
            return;
        }
        // A fresh home gives a fresh database in which the first start creates admin; it must be
        // set before StartServer runs.
        System.setProperty("user.home", Files.createTempDirectory("taskserver-home").toString());
        // The server runs in this JVM so tests can read GlobalFields.db and userConnection; as a
        // daemon it does not keep the JVM alive.
        Thread server = new Thread(StartServer::new);
        server.setDaemon(true);
        server.start();
        // Waits up to 20 seconds, checking the port every 100 ms.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                new Socket(InetAddress.getLoopbackAddress(), 15110).close();
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(100);
            }
        }
        started = true;
    }

    /** a name no other test uses */
    static synchronized String unique(String prefix) {
        // The counter keeps names apart within one JVM; the time part adds up to five digits, e.g.
        // "a7x31415".
        return prefix + (++names) + "x" + System.nanoTime() % 100000;
    }

    Client() throws Exception {
        startServer();
        socket = new Socket(InetAddress.getLoopbackAddress(), 15110);
        in = socket.getInputStream();
    }

    /** connects and logs in; fails unless the server answers with SEND_USERID (2) */
    static Client login(String user, String password) throws Exception {
        Client c = new Client();
        c.send("{\"Id\":1,\"U\":\"" + user + "\",\"P\":\"" + password + "\",\"IP\":\"" + unique("ip") + "\"}");
        c.uid = ((Long) c.reply(2).get("uid")).intValue();
        return c;
    }

    static Client admin() throws Exception {
        return login("admin", "password");
    }

    /** adds a user through ADD_USER (13) as admin and returns its id */
    static int addUser(Client admin, String name) throws Exception {
        admin.send("{\"Id\":13,\"k\":[\"" + name + "\",\"" + name + "\",\"\",\"pw\",\"\",\"\",\"\",\"U\",{},\"t\"]}");
        return ((Long) admin.reply(23).get("U")).intValue();
    }

    /** sends a task through SEND_ADMIN_TASK (22) to the receivers in rid ({"uid":"template",...}) and returns its STaskId */
    static int sendTask(Client admin, String title, String status, int pid, String pname, String rid) throws Exception {
        admin.send("{\"Id\":22,\"RId\":" + rid + ",\"T\":[\"" + title + "\",\"about " + title + "\",null,null,1,0,\"" + status
                + "\",\"Admin\"," + pid + ",false,false,0," + admin.uid + ",\"\",\"" + pname + "\",\"\",5,0]}");
        return ((Long) admin.reply(62).get("S")).intValue();
    }

    void send(String json) throws IOException {
        // ';' ends each command; Cp1252 matches how replies are decoded.
        socket.getOutputStream().write((json + ";").getBytes("Cp1252"));
        socket.getOutputStream().flush();
    }

    /** sends a command and waits for the message with the Id of its answer */
    JSONObject ask(String json, int id) throws Exception {
        send(json);
        return reply(id);
    }

    /** waits until the server has handled all that this client sent before */
    void sync() throws Exception {
        ask("{\"Id\":43}", 44);
    }

    /** adds a task of this user through ADD_TASK (3) under the client's task id and returns its STaskId */
    int addTask(int tid, String title, int sortorder) throws Exception {
        JSONObject r = ask("{\"Id\":3,\"S\":1,\"" + tid + "\":[\"" + title + "\",\"about " + title + "\",null,null,null,2,0,\"O\",\"A\",\"me\",0,false,false,0,"
                + uid + ",\"\",\"\",\"\"," + sortorder + ",false]}", 9);
        reply(11);
        return ((Long) r.get("Sid")).intValue();
    }

    /** the next message with this Id, waiting up to 5 seconds; other messages stay in the inbox */
    JSONObject reply(int id) throws Exception {
        return reply(id, 5000);
    }

    JSONObject reply(int id, long wait) throws Exception {
        long end = System.currentTimeMillis() + wait;
        while (true) {
            for (Iterator<JSONObject> it = inbox.iterator(); it.hasNext();) {
                JSONObject o = it.next();
                // json-simple parses numbers as Long.
                if (((Long) o.get("Id")).intValue() == id) {
                    it.remove();
                    return o;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                // null means no such message came in time; tests use this to check that nothing
                // was sent.
                return null;
            }
            // A timeout of at most 200 ms lets the deadline be checked often; a timed-out read
            // leaves the socket usable.
            socket.setSoTimeout((int) Math.min(left, 200));
            byte[] b = new byte[65536];
            int n;
            try {
                n = in.read(b);
            } catch (java.net.SocketTimeoutException e) {
                continue;
            }
            if (n < 0) {
                // -1 means the server closed the connection.
                return null;
            }
            // A chunk may end inside a message; rest keeps the unfinished part until its ';'
            // arrives. Cp1252 is one byte per char, so no char is split.
            rest += new String(b, 0, n, "Cp1252");
            int end1;
            while ((end1 = rest.indexOf(';')) >= 0) {
                inbox.add((JSONObject) JSONValue.parse(rest.substring(0, end1)));
                rest = rest.substring(end1 + 1);
            }
        }
    }

    /** the first column of the first row, as a string, or null when there is no row */
    static String query(String sql) throws Exception {
        ResultSet rs = GlobalFields.db.conn.createStatement().executeQuery(sql);
        try {
            return rs.next() ? rs.getString(1) : null;
        } finally {
            rs.close();
        }
    }

    /** closes the connection and waits until the server has let it go */
    public void close() throws IOException {
        // Counts this user's connections before closing; uid 0 from a client that never logged in
        // finds none and skips the wait.
        List<SocketConnection> connections = GlobalFields.userConnection.get(uid);
        int before = connections == null ? 0 : connections.size();
        socket.close();
        // Waits up to 100 x 20 ms, 2 seconds, for the server to drop one connection, so the next
        // test sees its bookkeeping up to date.
        for (int i = 0; i < 100 && before > 0 && GlobalFields.userConnection.containsKey(uid)
                && GlobalFields.userConnection.get(uid).size() >= before; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
    }
}
