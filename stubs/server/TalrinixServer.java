// Stand-in for the talrinix SDK server (config, lazy config, creatives, end-card files, log and push-token posts):
// a StubServer answering from the data files under stubs/data/talrinix/.
package server;

import java.io.File;
import java.io.IOException;

public class TalrinixServer extends StubServer {

    public TalrinixServer(int port) {
        this(port, new File("stubs/data/talrinix"));
    }

    public TalrinixServer(int port, File dataDir) {
        super(port, dataDir);
    }

    /** Launcher: serves stubs/data/talrinix on 127.0.0.1:18080 (or the port given) until stopped. */
    public static void main(String[] args) throws IOException {
        new TalrinixServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080).start();
    }
}
