// Stand-in server: loads this plug-in as Paper does and drives it from a console; not a Minecraft server.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Starts the stand-in server and reads console lines from standard input until "stop" or the end
 * of the input. Arguments: [--no-mythic] [--no-papi] [run folder, default "run"].
 */
public final class Console {

    private Console() { }

    public static void main(String[] args) throws IOException {
        List<String> a = List.of(args);
        String dir = a.stream().filter(s -> !s.startsWith("--")).findFirst().orElse("run");
        StandinServer server = StandinServer.start(new File(dir), !a.contains("--no-mythic"), !a.contains("--no-papi"));
        System.out.print(server.output());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.running() && (line = in.readLine()) != null) {
            System.out.print(server.run(line));
            System.out.flush();
        }
        System.out.print(server.stop());
    }
}
