/*
 * Stand-in for the vendor's update server, which can't be had here. Serves on
 * 127.0.0.1, at the port given as the only argument:
 *   /launcher.xml      update4j configuration for the Nazca launcher
 *   /agent/update.xml  update4j configuration for the Finn agent bootstrap,
 *                      written with the vendor's addresses as the real one is
 *   /launch.jnlp       JNLP with a generic jar and a Linux native library
 *   /app.jar, /agent/app.jar, /native.jar   the files they list
 * The app jar is compiled at start from STUB_APP below; every size and Adler-32
 * checksum is computed from the served bytes. Run: java UpdateServer.java PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.Adler32;

import javax.tools.ToolProvider;

public class UpdateServer {

    static final String STUB_APP = """
            public class StubApp {
                public static void main(String[] args) {
                    System.out.println("StubApp started, arguments: " + String.join(" ", args));
                }
            }
            """;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String base = "http://127.0.0.1:" + port + "/";

        Path dir = Files.createTempDirectory("stub-app");
        Path src = Files.writeString(dir.resolve("StubApp.java"), STUB_APP);
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), src.toString());
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "StubApp");
        byte[] app = jar(manifest, "StubApp.class", Files.readAllBytes(dir.resolve("StubApp.class")));

        Map<String, byte[]> files = new HashMap<>();
        files.put("/app.jar", app);
        files.put("/agent/app.jar", app);
        files.put("/native.jar", jar(new Manifest(), "StubApp.java", STUB_APP.getBytes(StandardCharsets.UTF_8)));
        files.put("/launcher.xml", configuration(base, "${user.home}/nazca-app", app, "",
                property("nazca.launcher.mainjar", "app.jar")
                + property("nazca.launcher.jvm", "-Xmx64m")
                + property("nazca.launcher.argument", "hello")));
        files.put("/agent/update.xml", configuration("https://update.vendor.example/agent/", "${user.home}/finn-agent", app,
                " classpath=\"true\"", property("default.launcher.main.class", "StubApp")));
        files.put("/launch.jnlp", ("<jnlp codebase=\"" + base.substring(0, base.length() - 1) + "\">\n"
                + "  <resources><jar href=\"app.jar\"/></resources>\n"
                + "  <resources os=\"Linux\"><nativelib href=\"native.jar\"/></resources>\n"
                + "</jnlp>\n").getBytes(StandardCharsets.UTF_8));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + (body == null ? 404 : 200));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("update server stand-in on " + base);
    }

    static byte[] jar(Manifest manifest, String entry, byte[] content) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(out, manifest)) {
            jar.putNextEntry(new JarEntry(entry));
            jar.write(content);
        }
        return out.toByteArray();
    }

    static String property(String key, String value) {
        return "    <property key=\"" + key + "\" value=\"" + value + "\"/>\n";
    }

    static byte[] configuration(String uri, String path, byte[] app, String attributes, String properties) {
        Adler32 checksum = new Adler32();
        checksum.update(app);
        return ("<configuration>\n  <base uri=\"" + uri + "\" path=\"" + path + "\"/>\n"
                + "  <properties>\n" + properties + "  </properties>\n"
                + "  <files>\n    <file path=\"app.jar\" size=\"" + app.length + "\" checksum=\""
                + Long.toHexString(checksum.getValue()) + "\"" + attributes + "/>\n  </files>\n"
                + "</configuration>\n").getBytes(StandardCharsets.UTF_8);
    }
}
