package todoservice;

import java.awt.EventQueue;
import java.io.File;

/* ServiceStart starts the server program (ServerMain.StartServer) as its own java process,
 * from the classpath this window runs with, and waits in the background until it listens */
public class ServiceStart extends Thread {

    public ServiceStart() {
        // setBusy runs on the caller's thread before the background thread starts, so callers must
        // be on the event thread.
        GlobalFields.frameObj.setBusy();
        start();
    }

    public void run() {
        try {
            // Using this JVM's java and classpath starts the same classes; passing user.home gives
            // the server the window's home folder.
            Process server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
                    "ServerMain.StartServer")
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // At most 80 checks 250 ms apart, about 20 seconds; stops early once the process ends
            // or the port answers.
            for (int i = 0; i < 80 && server.isAlive() && !ServiceFrm.isServerRunning(); i++) {
                sleep(250);
            }
        } catch (Exception e) {
            new writeLog().writeLogInfo(e, "ServiceStart.java", "run");
        }
        // The buttons are restored on the event thread even after a failure.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                GlobalFields.frameObj.showStatus();
            }
        });
    }
}
