package harness.callgraph.logger;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class Logger {

    private final Path file;

    public Logger(Path file) {
        this.file = file;
    }

    /**
     * Each message is appended at once, so nothing is lost when the runner ends the JVM with System.exit.
     */
    public synchronized void log(String message, Throwable throwable) {
        StringWriter text = new StringWriter();
        text.append(message).append(System.lineSeparator());
        throwable.printStackTrace(new PrintWriter(text));
        try {
            Files.write(file, text.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
