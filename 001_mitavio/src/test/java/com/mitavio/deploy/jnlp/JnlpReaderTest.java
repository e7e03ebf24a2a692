/*
 * Tests JnlpReader.readFromJNLP, which the assertions show saving downloads into the current
 * working directory. The first test writes a JNLP and its jars into a temp dir. It expects exactly
 * two new files: the generic jar and the native library, but not the jar listed beside that native
 * library. The second test expects a missing JNLP to add nothing and not throw.
 */
package com.mitavio.deploy.jnlp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JnlpReaderTest {

    @TempDir
    Path dir;

    /**
     * Finds the downloads by comparing the working directory's listing before and after the read.
     * It then sorts them by size so the order is fixed: the 6-byte "native" file comes before the
     * 11-byte "generic jar".
     */
    private List<File> downloadsOf(String url) throws Exception {
        List<File> before = Arrays.asList(new File(".").listFiles());
        JnlpReader.readFromJNLP(url);
        List<File> added = new ArrayList<>(Arrays.asList(new File(".").listFiles()));
        added.removeAll(before);
        added.sort(Comparator.comparing(File::length));
        for (File f : added) {
            // Marks each download for deletion at JVM exit so repeated runs start from a clean
            // working directory.
            f.deleteOnExit();
        }
        return added;
    }

    @Test
    void downloadsGenericJarsAndNativeLibs() throws Exception {
        Files.writeString(dir.resolve("app.jar"), "generic jar");
        Files.writeString(dir.resolve("lib.jar"), "native");
        // The trailing slash is cut from the directory URI, so the reader must put a separator
        // between codebase and href itself to reach dir/app.jar.
        String codebase = dir.toUri().toString().replaceAll("/$", "");
        Files.writeString(dir.resolve("launch.jnlp"), "<jnlp codebase=\"" + codebase + "\">"
                + "<resources><jar href=\"app.jar\"/></resources>"
                + "<resources os=\"Linux\"><jar href=\"skipped.jar\"/><nativelib href=\"lib.jar\"/></resources></jnlp>");

        List<File> files = downloadsOf(dir.resolve("launch.jnlp").toUri().toString());
        assertEquals(2, files.size());
        assertArrayEquals("native".getBytes(), Files.readAllBytes(files.get(0).toPath()));
        assertArrayEquals("generic jar".getBytes(), Files.readAllBytes(files.get(1).toPath()));
    }

    @Test
    void unreadableJnlpDownloadsNothing() throws Exception {
        // A missing file must neither throw, since the test would then fail, nor leave any file
        // behind.
        assertEquals(List.of(), downloadsOf(dir.resolve("missing.jnlp").toUri().toString()));
    }
}
