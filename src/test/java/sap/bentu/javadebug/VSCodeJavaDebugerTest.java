/*
 * Runs the debug adapter as a child JVM and drives it over stdin and stdout with Debug Adapter
 * Protocol messages. start launches the process, and a daemon thread running readMessages parses
 * each framed reply into a queue. request writes one framed request, then calls await to pull
 * messages off that queue until its response appears. finish closes the adapter's input, waits for
 * it to exit and returns what it wrote to stderr. seq counts up across the requests of one test.
 */
package sap.bentu.javadebug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the adapter as its own process, the way an editor starts it. */
class VSCodeJavaDebugerTest {

    @TempDir
    Path dir;
    /**
     * Set only by the launch test, so stopAdapter can kill that process if the test fails early;
     * the other tests use local processes and wait for them in finish.
     */
    Process adapter;
    int seq;
    /**
     * Filled by the reader thread and drained by await, which removes every message it inspects,
     * including ones that do not match.
     */
    final BlockingQueue<JsonObject> messages = new LinkedBlockingQueue<>();

    Process start(String logLevel, String... args) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), VSCodeJavaDebuger.class.getName());
        builder.command().addAll(List.of(args));
        // Removed first so a level set in the surrounding environment cannot change what the child
        // logs; each start redirects stderr to the same file and replaces what an earlier process
        // wrote there.
        builder.environment().remove("VSCODE_JAVA_DEBUG_LOG_LEVEL");
        if (logLevel != null) {
            builder.environment().put("VSCODE_JAVA_DEBUG_LOG_LEVEL", logLevel);
        }
        return builder.redirectError(dir.resolve("stderr.txt").toFile()).start();
    }

    @AfterEach
    void stopAdapter() {
        if (adapter != null) {
            adapter.destroyForcibly();
        }
    }

    String finish(Process process) throws Exception {
        // Closing stdin ends the adapter's input; the wait then asserts that the process exits
        // within 30 s.
        process.getOutputStream().close();
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        return Files.readString(dir.resolve("stderr.txt"));
    }

    JsonObject request(String command, String arguments) throws Exception {
        int id = ++seq;
        // The arguments text is spliced in as raw JSON, so callers pass an object literal.
        byte[] body = String.format("{\"seq\":%d,\"type\":\"request\",\"command\":\"%s\",\"arguments\":%s}", id, command, arguments)
                .getBytes(StandardCharsets.UTF_8);
        OutputStream out = adapter.getOutputStream();
        // Content-Length counts the bytes of the UTF-8 body, not its characters, and the blank
        // line ends the header.
        out.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
        // Responses are matched by request_seq against this request's seq; events and other
        // responses polled in the meantime are discarded.
        JsonObject response = await(m -> m.has("request_seq") && m.get("request_seq").getAsInt() == id);
        assertTrue(response.get("success").getAsBoolean(), response::toString);
        return response;
    }

    JsonObject await(Predicate<JsonObject> wanted) throws InterruptedException {
        while (true) {
            JsonObject message = messages.poll(30, TimeUnit.SECONDS);
            assertNotNull(message, "no message within 30 s");
            if (wanted.test(message)) {
                return message;
            }
        }
    }

    void readMessages() {
        try (DataInputStream in = new DataInputStream(adapter.getInputStream())) {
            while (true) {
                int length = 0;
                // Headers are read up to the empty line. At end of stream readLine returns null,
                // and isEmpty then throws the NullPointerException caught below, which ends the
                // loop. 15 is the length of "Content-Length:", and a message without that header
                // leaves length at 0.
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    if (line.startsWith("Content-Length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                byte[] body = new byte[length];
                in.readFully(body);
                messages.add(new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        } catch (IOException | NullPointerException endOfStream) {
            // the adapter closed its output
        }
    }

    @Test
    void launchStopsAtBreakpointAndMapsFramesToSources() throws Exception {
        Path root = dir.resolve("src");
        Path source = root.resolve("demo/App.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, "package demo;\n\npublic class App {\n    public static void main(String[] args) {\n"
                + "        new java.util.ArrayList<>(java.util.List.of(\"a\")).forEach(s ->\n"
                + "            System.out.println(s));\n    }\n}\n");
        Path classes = dir.resolve("classes");
        // -g keeps line and variable tables so the breakpoint line can be matched; run returns 0
        // on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-d", classes.toString(), source.toString()));

        // The source root is the adapter's only argument; without it the adapter exits with status
        // 1, as withoutSourceRootExitsWithStatusOne checks.
        adapter = start(null, root.toString());
        Thread reader = new Thread(this::readMessages);
        reader.setDaemon(true);
        reader.start();
        request("initialize", "{\"adapterID\":\"java\",\"linesStartAt1\":true,\"columnsStartAt1\":true,\"pathFormat\":\"path\"}");
        request("launch", String.format("{\"mainClass\":\"demo.App\",\"classPaths\":[\"%s\"]}", classes));
        JsonObject breakpoints = request("setBreakpoints",
                String.format("{\"source\":{\"path\":\"%s\"},\"breakpoints\":[{\"line\":6}]}", source));
        assertTrue(breakpoints.getAsJsonObject("body").getAsJsonArray("breakpoints").get(0).getAsJsonObject().get("verified").getAsBoolean());
        request("configurationDone", "{}");
        // The stopped event's threadId is reused for stackTrace and continue.
        JsonObject stopped = await(m -> "stopped".equals(m.has("event") ? m.get("event").getAsString() : null));
        int thread = stopped.getAsJsonObject("body").get("threadId").getAsInt();

        JsonObject trace = request("stackTrace", "{\"threadId\":" + thread + "}");
        String forEachPath = null;
        for (JsonElement frame : trace.getAsJsonObject("body").getAsJsonArray("stackFrames")) {
            // If several frames match, the path of the last one is kept.
            if (frame.getAsJsonObject().get("name").getAsString().startsWith("ArrayList.forEach")) {
                forEachPath = frame.getAsJsonObject().getAsJsonObject("source").get("path").getAsString();
            }
        }
        JsonObject top = trace.getAsJsonObject("body").getAsJsonArray("stackFrames").get(0).getAsJsonObject();
        assertEquals(source.toString(), top.getAsJsonObject("source").get("path").getAsString());
        // The JDK frame is expected under the rt: form built from the same source root that was
        // passed to the adapter.
        assertEquals("rt:" + root + "?java/util/ArrayList.java", forEachPath);

        request("continue", "{\"threadId\":" + thread + "}");
        request("disconnect", "{}");
        finish(adapter);
    }

    @Test
    void withoutSourceRootExitsWithStatusOne() throws Exception {
        Process process = start(null);
        String stderr = finish(process);
        assertEquals(1, process.exitValue());
        assertTrue(stderr.contains("SEVERE"), stderr);
    }

    @Test
    void logLevelFineShowsResolverLines() throws Exception {
        Files.writeString(dir.resolve("A.java"), "class A {}\n");
        // Each finish reads stderr.txt after its own process exits, so the second check sees only
        // the run without a level; "scan file: " lines are expected only with FINE.
        assertTrue(finish(start("FINE", dir.toString())).contains("scan file: "));
        assertFalse(finish(start(null, dir.toString())).contains("scan file: "));
    }
}
