/*
 * Drives NazcaUpdatePanel against a local HTTP server. The server serves an update4j configuration
 * that lists app.jar with its Adler-32 checksum, a variant whose checksum is "0", and the jar
 * bytes; any other path gets 404. A listener pushes each update event into a queue that the tests
 * poll, and the panel's children are scanned for the launch-failure label. The class is also its
 * own launched program, which the process test runs in child JVMs. One test checks the command
 * layout built by ExternalJVMLauncher.
 */
package com.mitavio.launcher.ui;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mitavio.launcher.ExternalJVMLauncher;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.zip.Adler32;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.update4j.UpdateResult;

class NazcaUpdatePanelTest {

    private static final byte[] DATA = "app bytes".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path base;

    private HttpServer server;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @BeforeEach
    void serve() throws Exception {
        Adler32 sum = new Adler32();
        sum.update(DATA);
        // Port 0 lets the operating system choose a free port; url() reads it back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // bad.xml differs only in this checksum. The Adler-32 of DATA cannot be 0, because its
            // low half is 1 plus the byte sum, so that download must fail verification.
            String checksum = path.equals("/bad.xml") ? "0" : Long.toHexString(sum.getValue());
            // The base uri is this server's root, so app.jar resolves to /app.jar; the base path
            // is the temp dir, so the installed file lands there.
            byte[] body = path.equals("/app.jar") ? DATA : path.matches("/(config|bad).xml") ? ("<configuration>"
                    + "<base uri=\"" + url("/") + "\" path=\"" + base + "\"/><files><file path=\"app.jar\" size=\""
                    + DATA.length + "\" checksum=\"" + checksum + "\"/></files></configuration>").getBytes() : null;
            // A length of -1 tells HttpServer that the 404 reply has no body.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private NazcaUpdatePanel start(String path) {
        NazcaUpdatePanel panel = new NazcaUpdatePanel();
        panel.setUpdateUrl(url(path));
        panel.addUpdateListener(new UpdateListener() {
            public void onDeploySuccess(UpdateResult result) {
                events.add("success");
            }

            public void onStartUpdateProgress() {
                events.add("start");
            }

            public void onDeployFailed(UpdateResult result, String message) {
                events.add("failed:" + message);
            }
        });
        panel.startUpdateProcess();
        // A poll() without a timeout returns null unless the event is already queued, so
        // startUpdateProcess must fire start before it returns.
        assertEquals("start", events.poll());
        return panel;
    }

    @Test
    void installsTheChangedFileThenFailsToLaunchWithoutMainJar() throws Exception {
        NazcaUpdatePanel panel = start("/config.xml");
        // Waits up to 20 s for the next event; success must also leave DATA in app.jar under the
        // base path.
        assertEquals("success", events.poll(20, SECONDS));
        assertArrayEquals(DATA, Files.readAllBytes(base.resolve("app.jar")));

        // The configuration names no main jar, so after installing the panel must show the
        // launch-failure label. The loop checks its children every 100 ms for up to 10 s.
        long end = System.currentTimeMillis() + 10_000;
        while (Arrays.stream(panel.getComponents()).noneMatch(NazcaUpdatePanelTest::showsLaunchFailure)) {
            assertTrue(System.currentTimeMillis() < end, "launch failure not shown");
            Thread.sleep(100);
        }
    }

    private static boolean showsLaunchFailure(Component c) {
        // Compares the exact label text, so any change to that message in the panel breaks this
        // check.
        return c instanceof JLabel && "启动失败，请重新启动。".equals(((JLabel) c).getText());
    }

    @Test
    void reportsUnreadableConfigurationAndFailedDownload() throws Exception {
        start("/missing.xml");
        // The 404 for the configuration must be reported as the configuration-read failure.
        assertEquals("failed:无法读取配置文件", events.poll(20, SECONDS));

        // Reuses the shared queue: the assertion inside start() consumes this second run's start
        // event.
        start("/bad.xml");
        // Only the prefix up to the opening parenthesis is fixed; the detail after it is not
        // checked.
        assertTrue(events.poll(20, SECONDS).startsWith("failed:文件下载失败。("));
    }

    /** Without arguments this is the launched app that writes nothing and runs until the launcher closes its input. */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            // Blocks until a byte arrives or standard input closes, and prints nothing, which is
            // the silence the process test needs.
            System.in.read();
            return;
        }
        // With a URL it runs the update without any frame. This is the launcher JVM of the process
        // test.
        NazcaUpdatePanel panel = new NazcaUpdatePanel();
        panel.setUpdateUrl(args[0]);
        panel.startUpdateProcess();
    }

    @Test
    void launcherExitsWhileTheLaunchedAppWritesNothing() throws Exception {
        // The child JVMs reuse this class path, so both the test class and the launcher classes
        // are found there.
        String classPath = System.getProperty("java.class.path");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, getClass().getName());
        // Manifest Class-Path entries are space-separated URLs, so each class-path element becomes
        // a file URI; silent.jar itself holds no classes.
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, Arrays.stream(classPath.split(File.pathSeparator))
                .map(p -> Path.of(p).toUri().toString()).collect(Collectors.joining(" ")));
        // Writes a jar with only the manifest, whose Main-Class makes the launched app run this
        // class's main.
        new JarOutputStream(Files.newOutputStream(base.resolve("silent.jar")), manifest).close();
        // The configuration lists no files, only a base path and the main-jar property, so nothing
        // is downloaded and launching silent.jar is all that happens.
        Path config = Files.writeString(base.resolve("config.xml"), "<configuration><base path=\"" + base + "\"/><properties>"
                + "<property key=\"" + ExternalJVMLauncher.MAINJAR_PROPERTY_KEY + "\" value=\"silent.jar\"/></properties></configuration>");

        Path log = base.resolve("launcher.log");
        // The launcher's output and errors both go to launcher.log, which is read once the
        // launcher has exited.
        Process launcher = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-cp", classPath, getClass().getName(), config.toUri().toString())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            // The launcher must end within 30 s while the app it started prints nothing; a
            // launcher that blocked reading the app's output would time out here.
            assertTrue(launcher.waitFor(30, SECONDS), "launcher still waits for the app's output");
            // The log must show the launcher reached the point of starting the app process.
            assertTrue(Files.readString(log).contains("process pid:"));
        } finally {
            // Destroys any app process still running, including grandchildren, so none outlives
            // the test.
            launcher.descendants().forEach(ProcessHandle::destroy);
            launcher.destroy();
        }
    }

    @Test
    void launchCommandPutsOptionsBeforeJarAndArgumentAfter() {
        // The option string is split on spaces into two arguments. The first element is the java
        // executable, so only the rest is compared exactly.
        List<String> command = ExternalJVMLauncher.launchJvmWithExeJar("-Xmx64m -Da=b", "app.jar", "hello").command();
        assertEquals(List.of("-Xmx64m", "-Da=b", "-jar", "app.jar", "hello"), command.subList(1, command.size()));
        assertTrue(command.get(0).endsWith("java"));
    }
}
