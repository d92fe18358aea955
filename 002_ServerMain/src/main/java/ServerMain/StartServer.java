package ServerMain;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/* Logic of this class is:
 * server application creates ServerSocket. 1. waits until a client connects;
 * 2. wait a client to accept connection from client and get the client socket;
 * 3. create a new thread to communicate with the client;
 * 4. go to step 2 
 */

public class StartServer {

    ServerSocket serverSocket;
    Receive recObj;

    /**
     * it contain ServerSocket instance, CreateUSerTable method and ListernState method
     */
    StartServer() {
        try {
            // Fixed port 15110. Failure to bind or another IOException here ends the process with
            // status 1.
            serverSocket = new ServerSocket(15110);
            GlobalFields.db.CreateUserTable();
            ListernState();
        } catch (IOException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    public static void main(String[] args) {
        new StartServer();
    }

    /**
     * this method accepts sockets while the server socket is open and calls Receive class for separate thread per client
     */
    void ListernState() {

        // Runs on the main thread. Each Receive starts its own reader thread, so accept is called
        // again right away.
        while (!serverSocket.isClosed()) {
            try {
                Socket clientSocket = serverSocket.accept();
                // One count per accepted socket. Receive and SocketConnection decrement it when
                // the socket closes.
                GlobalFields.ccount++;
                recObj = new Receive(clientSocket);
            } catch (IOException e) {
                System.err.println("Could not listen on port: 15110.");
                new writeLog(e, "StartServer.java", "ListernState");
            }
        }
    }
}
