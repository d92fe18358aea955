package ServerMain;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/* --- SocketConnection class is responsible for sending required data to the client ---*/
public class SocketConnection {

	//Socket of server
    Socket clientSocket;
    //OutputStream from server
    OutputStream oStream;
    //Send Socket flag
    boolean flag = true;
    //IP Address of user
    private String ip;
    
    /**
     * Constructor assign socket to clientSocket data member and get output stream
     * @param clientSocket
     */
    SocketConnection(Socket clientSocket) {
        try {
            this.clientSocket = clientSocket;
            oStream = clientSocket.getOutputStream();
        } catch (Exception ie) {
            new writeLog(ie, "SocketConnection.java", "SocketConnection");
        }
    }

    /**
     * Set IP address 
     * @param ip
     */
    protected void setIP(String ip) {
        this.ip = ip;
    }

    /**
     * Get IP address
     * @return
     */
    protected String getIP() {
        return ip;
    }

    /**
     * Sends data to the Client
     * @param cmd
     */
    protected void Pack(String cmd) {
        
        // The ';' ending each message is what the receiving side splits on.
        cmd += ";";
        try {
        	// getBytes uses the platform default charset.
        	oStream.write(cmd.getBytes());
            oStream.flush();
        } catch (IOException ie) {
            new writeLog(ie, "SocketConnection.java", "Pack");
        }
    }
    
    /**
     * Close the output stream, ignoring errors
     */
    protected void closeOuputStream(){
    	try {
            	oStream.close();
			} catch (Exception e) {}
    }
    
    /**
     * Disconnect
     */
    protected void disconnect() {
        // During a server shutdown the socket is left as is.
        if (!GlobalFields.shutdown) {
            flag = false;
            closeOuputStream();
            
            try {
                clientSocket.close();
                clientSocket = null;
                // The count drops only when close succeeds.
                GlobalFields.ccount--;
            } catch (Exception ne) {
            	new writeLog(ne, "Receive.java", "disconnect");
            }
        }
    }
}
