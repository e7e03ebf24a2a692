/*
 * Starts the configured application jar in a separate JVM once update4j hands over control, then
 * shuts the launcher down. run reads the main jar, JVM options and program argument from the
 * configuration's resolved properties. launchJvmWithExeJar turns them into a command line for the
 * current Java installation. The child's merged output is echoed for a few seconds before
 * System.exit. Progress and failures go to the LauncherListener given at construction.
 */
package com.mitavio.launcher;

import com.mitavio.util.StringUtil;
import com.mitavio.util.SystemInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.update4j.Configuration;
import org.update4j.LaunchContext;
import org.update4j.service.Launcher;

public class ExternalJVMLauncher implements Launcher {

    /**
     * Shared prefix of the configuration property keys, so the main jar is looked up under
     * nazca.launcher.mainjar.
     */
    private final static String DOMAIN_PREFIX = "nazca.launcher";

    public final static String MAINJAR_PROPERTY_KEY = DOMAIN_PREFIX + ".mainjar";

    public final static String ARGUMENT_PROPERTY_KEY_PREFIX = DOMAIN_PREFIX + ".argument";

    public final static String SYSTEM_PROPERTY_KEY_PREFIX = DOMAIN_PREFIX + ".system";

    public final static String JVM_PROPERTY_KEY_PREFIX = DOMAIN_PREFIX + ".jvm";

    private LauncherListener listener;

    //<editor-fold defaultstate="collapsed" desc="构造函数">
    public ExternalJVMLauncher(LauncherListener listener) {
        this.listener = listener;
    }
    //</editor-fold>

    public static ProcessBuilder launchJvmWithExeJar(String jvmArgs, String jarName, String arguments) {
        // Builds the command list java, JVM options, -jar, jarName, arguments, but does not start
        // it. For example, jvmArgs "-Xms2g -Xmx4g" with jar app.jar on a 64-bit JVM gives java
        // -Xms2g -Xmx4g -jar app.jar.
        String jvm = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

        List<String> command = new ArrayList<>();
        command.add(jvm);
        List<String> args = new ArrayList<>();
        if (jvmArgs != null && jvmArgs.trim().length() > 0) {
            // Options are split on single spaces, so each space-separated token becomes one
            // command element.
            String[] jvmOptions = jvmArgs.split(" ");
            for (String jvmOp : jvmOptions) {
                // Any initial-heap option becomes -Xms1g when this JVM reports a 32-bit data
                // model. The child uses the same java.home, so the check applies to it too.
                if (jvmOp.startsWith("-Xms")) {
                    String arch = System.getProperty("sun.arch.data.model");
                    if (arch.equals("32")) {
                        // limit the initial heap on 32 bit JVMs
                        jvmOp = "-Xms1g";
                    }
                }
                // On macOS the option that disables UI scaling is dropped rather than passed on.
                if (SystemInfo.getInstance().getType() == SystemInfo.OSType.MacOSX && jvmOp.contains("-Dsun.java2d.uiScale.enabled=false")) {
                    continue;
                }
                args.add(jvmOp);
            }
        }

        command.addAll(args);

        command.add("-jar");
        command.add(jarName);

        // arguments is added as one command element, so spaces inside it do not split it into
        // separate program arguments.
        if (arguments != null) {
            command.add(arguments);
        }

        String cmd = "";
        for (String s : command) {
            cmd += " " + s;
        }

        System.out.println("command line:" + cmd);

        return new ProcessBuilder(command);
    }

    @Override
    public void run(LaunchContext lc) {
        // The listener is told first, so the UI shows the launch state before the property lookups
        // and the process start.
        listener.onStartLauncher();

        try {
            Configuration configuration = lc.getConfiguration();

            String mainJar = configuration.getResolvedProperty(MAINJAR_PROPERTY_KEY);
            String jvmArgs = configuration.getResolvedProperty(JVM_PROPERTY_KEY_PREFIX);
            // The argument prefix constant serves here as the complete key.
            String args = configuration.getResolvedProperty(ARGUMENT_PROPERTY_KEY_PREFIX);

            // Without a main jar there is nothing to start. The listener gets an error and the
            // method returns without exiting the launcher JVM.
            if (StringUtil.isEmpty(mainJar)) {
                listener.onError("启动应用失败，请尝试重新启动。");
                return;
            }
            // The main jar name is resolved against the configuration's base path.
            Path jarPath = configuration.getBasePath().resolve(mainJar);

            System.out.println("launch main jar:" + jarPath);

            ProcessBuilder processBuilder = ExternalJVMLauncher.launchJvmWithExeJar(jvmArgs, jarPath.toString(), args);

            // stderr is merged into stdout so a single reader sees all of the child's output.
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();

            System.out.println("process pid:" + process.pid());
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            int waitSecond = 0;
            // This makes at most three passes (waitSecond 0, 1, 2). Each pass echoes at most one
            // ready line and sleeps one second. The loop ends sooner once the child has exited and
            // no output is buffered.
            while (waitSecond <= 2 && (process.isAlive() || in.ready())) {
                if (in.ready() && (line = in.readLine()) != null) {
                    System.out.println(line);
                }
                Thread.sleep(1000);
                waitSecond++;
            }

            // After that window the launcher JVM exits with status 0, whether or not the child is
            // still running.
            System.exit(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, including a failed process start, reaches the listener as the
            // exception's message, which may be null.
            listener.onError(ex.getMessage());
        }
    }

}
