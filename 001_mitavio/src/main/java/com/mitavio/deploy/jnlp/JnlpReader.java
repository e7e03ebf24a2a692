/*
 * Command-line tool that fetches a JNLP launch descriptor, prints it, maps it onto JnlpDescription
 * with JAXB, and downloads every resource it lists. readFromJNLP builds full URLs by joining the
 * descriptor's codebase with each href. Resources without an os value contribute their jars, and
 * those with one contribute their native libraries. download then saves each URL to a randomly
 * named file in the working directory.
 */
package com.mitavio.deploy.jnlp;

import com.mitavio.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXB;

public class JnlpReader {

    private Path downLocation = Paths.get(System.getProperty("user.home"), "testDown");

    public static void main(String[] args) throws Exception {
        // The first argument, if given, is the descriptor URL; otherwise a built-in default
        // address is used.
        readFromJNLP(args.length > 0 ? args[0] : "https://updates.example/downloads/client/launch.jnlp");
    }

    public static void readFromJNLP(String urlAddr) {

        try {
            URL url = new URL(urlAddr);
            InputStream is = url.openStream();
            String xml = new String(is.readAllBytes());

            System.out.println("jnlp content:" + xml);

            // JAXB reads the descriptor again from the URL rather than from the text already
            // printed above.
            JnlpDescription jnlp = JAXB.unmarshal(new URL(urlAddr), JnlpDescription.class);
            System.out.println(jnlp);
            String codeBase = jnlp.getCodebase();
            List<String> downloadList = new ArrayList<>();

            List<Resources> resources = jnlp.getResources();

            for (Resources res : resources) {
                if (StringUtil.isEmpty(res.getOs())) {
                    // generic resources
                    for (Jar jar : res.getJars()) {
                        // Codebase and href are joined with a slash, e.g. codebase base and href
                        // lib/a.jar give base/lib/a.jar.
                        downloadList.add(codeBase + "/" + jar.getHref());
                    }
                } else {
                    // system dependence resources
                    for (NativeLib nl : res.getNativeLibs()) {
                        downloadList.add(codeBase + "/" + nl.getHref());
                    }
                }

            }

            for (String s : downloadList) {
                download(s);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private static void download(String url) {
        // A random UUID name keeps downloads from overwriting each other, but the original file
        // name and extension are not kept.
        File file = new File(UUID.randomUUID().toString());
        try (InputStream is = new URL(url).openConnection().getInputStream(); BufferedInputStream inStream = new BufferedInputStream(is); FileOutputStream outStream = new FileOutputStream(file)) {

            // available() is only an estimate of the bytes readable right now, not the size of the
            // file.
            System.out.println("begin:" + url + " " + inStream.available());
            byte[] data = new byte[4096];
            int count;
            while ((count = inStream.read(data, 0, 1024)) != -1) {
                outStream.write(data, 0, count);
            }

            System.out.println("end:" + url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
