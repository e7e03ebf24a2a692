/*
 * Starts the agent through update4j and falls back to a locally cached configuration when the
 * update server cannot be reached. When online, it reads the remote configuration XML with every
 * DEFAULT_URI occurrence rewritten to the FINN8_URL base, downloads updates into a zip archive,
 * installs that archive and caches the configuration XML under the user's home directory. When
 * offline, it reads that cached file instead. Both paths end by launching the configuration.
 */
package pl.fenrivex.agent.bootstrap

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.update4j.Archive
import org.update4j.Configuration
import org.update4j.UpdateOptions

/**
 * Top-level values initialize in file order, and CONFIGURATION_URL calls replaceWithProxy, which
 * reads this value, so it must stay declared above it.
 */
val FINN8_PROXY = getFinn8Proxy()

const val DEFAULT_URI: String = "https://update.vendor.example/"
val CONFIGURATION_URL = URL(replaceWithProxy(DEFAULT_URI + "agent/update.xml"))
val ZIP_PATH = System.getProperty("user.home") + System.getProperty("file.separator") +
        "finn-agent-update.zip"

val XML_PATH = System.getProperty("user.home") + System.getProperty("file.separator") +
        "finn-agent-update.xml"

fun main(args: Array<String>) {
    val zipFile = File(ZIP_PATH)

    // Removing a leftover archive means the existence check after update only sees an archive
    // written by this run.
    if (zipFile.exists()) {
        zipFile.delete()
    }

    val config = if (isUrlReachable(CONFIGURATION_URL)) {
        val configuration = Configuration.read(modifyXMLInputStream(
            InputStreamReader(CONFIGURATION_URL.openStream())
        ))
        configuration.update(UpdateOptions.archive(Path.of(ZIP_PATH)))
        if (Files.exists(Paths.get(ZIP_PATH))) {
            Archive.read(ZIP_PATH).install()
        }
        // The cache is written from a second fetch, so it holds the XML as served, without the
        // proxy rewrite.
        downloadFile(CONFIGURATION_URL, XML_PATH)
        configuration
    } else {
        // Throws if no cached XML exists yet, for example on a first start without network.
        Configuration.read(
            InputStreamReader(
                FileInputStream(File(XML_PATH))
            )
        )
    }
    config.launch()
}

fun isUrlReachable(url: URL): Boolean {
    try {
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 3000
        connection.connect()
        // Only status 200 counts as reachable; redirects, errors and any exception give false, and
        // the 3000 ms timeout covers connecting only.
        return connection.responseCode == 200
    } catch (e: Exception) {
        return false
    }
}

fun downloadFile(url: URL, fileName: String) {
    url.openStream().use { `in` ->
        BufferedInputStream(`in`).use { bis ->
            FileOutputStream(fileName).use { fos ->
                val dataBuffer = ByteArray(1024)
                var bytesRead: Int
                // The loop ends when read returns -1 at end of stream, and each pass writes only
                // the bytesRead bytes actually filled.
                while (bis.read(dataBuffer, 0, 1024).also { bytesRead = it } != -1) {
                    fos.write(dataBuffer, 0, bytesRead)
                }
            }
        }
    }
}

fun modifyXMLInputStream(inStream: InputStreamReader): InputStreamReader {
    try {
        val xml = inStream.readText()
        val newXML = replaceWithProxy(xml)
        // The text is encoded and decoded with the same default charset, so it comes back
        // unchanged apart from the replacement.
        return InputStreamReader(newXML.byteInputStream(Charset.defaultCharset()))
    } catch (e: Exception) {
        return inStream
    }
}

// Points every default update URL at the configured proxy base.
fun replaceWithProxy(s: String): String {
    return try {
        s.replace(DEFAULT_URI, FINN8_PROXY)
    } catch (e: Exception) {
        s
    }
}

// Base URL from FINN8_URL with a trailing slash, or DEFAULT_URI when unset or empty.
fun getFinn8Proxy(): String {
    val proxy = System.getenv("FINN8_URL")
    if(proxy == null || proxy.isEmpty()){
        return DEFAULT_URI
    }
    if(proxy.endsWith("/")){
        return proxy
    }
    return "${proxy}/"
}
