/*
 * Tests the agent bootstrap's top-level main against a local server on fixed port 18765. The
 * served configuration names AgentMain as the main class and lists one empty agent.jar. Its
 * addresses name the vendor host, so files reach this server only through the address rewrite that
 * the second test covers. The first run downloads, saves the configuration and runs AgentMain. The
 * second runs with the server stopped, from what was saved.
 */
package pl.fenrivex.agent.bootstrap

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.util.jar.JarOutputStream
import java.util.zip.Adler32
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// The agent's main class, named by the served configuration.
object AgentMain {
    /**
     * Counts calls to main; the test reads it directly, so AgentMain must run inside this same
     * JVM.
     */
    var runs = 0

    @JvmStatic
    fun main(args: Array<String>) {
        runs++
    }
}

class MainTest {

    @Test
    fun `updates and launches the agent, then launches the saved configuration offline`() {
        // A jar with no entries, enough to give the file a real size and checksum.
        val jar = ByteArrayOutputStream().also { JarOutputStream(it).close() }.toByteArray()
        val checksum = Adler32().apply { update(jar) }.value
        // The ${'$'} escape leaves a literal ${user.home} in the XML for update4j to expand into
        // the install path.
        val config = """<configuration><base uri="https://update.vendor.example/agent/" path="${'$'}{user.home}/agent"/>
            <properties><property key="default.launcher.main.class" value="${AgentMain::class.java.name}"/></properties>
            <files><file path="agent.jar" size="${jar.size}" checksum="${checksum.toString(16)}" classpath="true"/></files>
            </configuration>""".toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 18765), 0)
        server.createContext("/") { ex ->
            val body = mapOf("/agent/update.xml" to config, "/agent/agent.jar" to jar)[ex.requestURI.path]
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        // Deletes and recreates the user.home directory, so the test JVM must run with user.home
        // set to a throwaway location.
        File(System.getProperty("user.home")).apply { deleteRecursively(); mkdirs() }
        server.start()
        try {
            main(arrayOf())
        } finally {
            server.stop(0)
        }
        assertEquals(1, AgentMain.runs)
        assertArrayEquals(jar, File(System.getProperty("user.home"), "agent/agent.jar").readBytes())
        // main must save the exact served bytes at XML_PATH, which the offline run then reads.
        assertArrayEquals(config, File(XML_PATH).readBytes())

        // The server is already stopped, so this run can only use the saved configuration and the
        // installed jar.
        main(arrayOf())
        assertEquals(2, AgentMain.runs)
    }

    @Test
    fun `rules of the update server address`() {
        // The rewrite target must be exactly this server's root, which is why the port is fixed.
        assertEquals("http://127.0.0.1:18765/", getFinn8Proxy())
        val xml = """<a href="https://update.vendor.example/x"/><b href="https://update.vendor.example/y"/>"""
        // Every vendor href is rewritten, not only the first, and the path after the prefix is
        // kept.
        assertEquals("""<a href="http://127.0.0.1:18765/x"/><b href="http://127.0.0.1:18765/y"/>""",
            modifyXMLInputStream(InputStreamReader(xml.byteInputStream())).readText())
    }
}
