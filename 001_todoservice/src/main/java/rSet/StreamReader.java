package rSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

/* StreamReader reads a process's output stream on its own thread */
public class StreamReader extends Thread {

    private InputStream is;
    private StringWriter sw = new StringWriter();

    public StreamReader(InputStream is) {
        this.is = is;
    }

    /**
     * Each byte read is stored as one char, so multi-byte text is not decoded; getResult holds all
     * output only after this thread has ended.
     */
    public void run() {
        try {
            int c;
            while ((c = is.read()) != -1) {
                sw.write(c);
            }
        } catch (IOException e) {
        }
    }

    /**
     * @return what was read from the stream
     */
    public String getResult() {
        return sw.toString();
    }
}
