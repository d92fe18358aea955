/*
 * Finds server processes among all processes the OS lists, asks each one to end and waits for it.
 * Then, on the Swing event thread, it either starts a new server through ServiceStart or refreshes
 * the status display. The constructor calls setBusy before the thread starts, so
 * GlobalFields.frameObj must already hold the frame.
 */
package todoservice;

import java.awt.EventQueue;
import java.util.concurrent.TimeUnit;

/* ServiceStop ends the running server process, also one that an earlier window started, in the background */
public class ServiceStop extends Thread {

    private boolean restart;

    public ServiceStop() {
        this(false);
    }

    /**
     * @param restart start the server again once it has stopped
     */
    ServiceStop(boolean restart) {
        this.restart = restart;
        GlobalFields.frameObj.setBusy();
        start();
    }

    /**
     * A process whose command line can't be read counts as an empty string and never matches. The
     * current process is left out so the window never ends itself.
     */
    private static boolean isServer(ProcessHandle process) {
        String command = process.info().commandLine().orElse("");
        return process.pid() != ProcessHandle.current().pid()
                && (command.contains("ServerMain.StartServer") || command.contains("ServerMain-"));
    }

    public void run() {
        ProcessHandle.allProcesses().filter(ServiceStop::isServer).forEach(server -> {
            server.destroy();
            try {
                // Waits at most 10 seconds for each process. A timeout or failure is logged, and
                // the loop goes on to the next process.
                server.onExit().get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                new writeLog().writeLogInfo(e, "ServiceStop.java", "run");
            }
        });
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (restart) {
                    new ServiceStart();
                } else {
                    GlobalFields.frameObj.showStatus();
                }
            }
        });
    }
}
