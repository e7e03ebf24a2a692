/*
 * Swing panel that checks a remote update4j configuration, downloads and installs any changed
 * files, then starts the application through ExternalJVMLauncher. startUpdateProcess notifies
 * UpdateListeners and moves checkUpdate onto a background thread. checkUpdate reads the
 * configuration from updateUrl and either launches at once or runs an archive update whose
 * callbacks arrive in DUpdateHandler. DUpdateHandler drives the two progress bars and the labels,
 * and it owns a SpeedCaler thread that turns overall progress into a KB/s figure. The panel is
 * also the launcher's LauncherListener, and updateUrl must be set first or the configuration read
 * fails.
 */
package com.mitavio.launcher.ui;

import com.mitavio.launcher.ExternalJVMLauncher;
import com.mitavio.launcher.LauncherListener;
import com.mitavio.ui.NSwitchPanel;
import com.mitavio.ui.NWaitingPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import org.update4j.Archive;
import org.update4j.Configuration;
import org.update4j.FileMetadata;
import org.update4j.UpdateContext;
import org.update4j.UpdateOptions;
import org.update4j.UpdateResult;
import org.update4j.service.UpdateHandler;

public class NazcaUpdatePanel extends JPanel implements LauncherListener {

    /**
     * Filled by checkUpdate on its background thread and null until the configuration has been
     * read.
     */
    private Configuration config = null;
    private String updateUrl;

    /**
     * Notified in the order they were added; addUpdateListener keeps duplicates out.
     */
    private List<UpdateListener> listeners = new ArrayList<>();
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JProgressBar jProgressBar1;
    private JProgressBar jProgressBar2;
    private NSwitchPanel nSwitchPanel1;
    private NWaitingPanel nWaitingPanel1;
    private JLabel updateFrom;
    private JPanel updatingPane;

    /**
     * The panel starts with the speed label, the count label and the per-file bar hidden, showing
     * the waiting panel with an empty prompt and a running time count.
     */
    public NazcaUpdatePanel() {
        initComponents();

        jLabel2.setVisible(false);
        jLabel3.setVisible(false);

        nWaitingPanel1.setPrompt("");
        nWaitingPanel1.setShowTimeCount(true);
        nSwitchPanel1.switchTo(nWaitingPanel1, 40);

        jProgressBar2.setVisible(false);
    }

    public void addUpdateListener(UpdateListener lis) {
        // Duplicates are judged by equals through contains, so a listener added twice is still
        // notified only once.
        if (listeners.contains(lis)) {
            return;
        }
        listeners.add(lis);
    }

    public void startUpdateProcess() {
        // Listener notification and the switch to the waiting view happen on the caller's thread.
        // The network and update work runs on a new thread named "check update", so the caller is
        // not blocked.
        fireOnUpdateProcess();

        showUpdateProgress();

        Thread thd = new Thread(() -> {
            checkUpdate();
        }, "check update");
        thd.start();
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(String url) {
        // The address is also shown in the source label under the status text.
        updateFrom.setText(url);
        updateUrl = url;
    }

    private void checkUpdate() {

        System.out.println("Updating from:" + getUpdateUrl());

        // A fresh random name gives each run its own archive file in the system temporary
        // directory.
        String tmpUUID = UUID.randomUUID().toString();

        ExternalJVMLauncher jvmLauncher = new ExternalJVMLauncher(this);

        try {
            Path tmpPth = Path.of(System.getProperty("java.io.tmpdir"), tmpUUID + ".zip");
            System.out.println("use tmp archieve file:" + tmpPth.toString());

            Thread.sleep(1000);

            URL configUrl = new URL(getUpdateUrl());

            Reader in = new InputStreamReader(configUrl.openStream(), StandardCharsets.UTF_8);
            // The configuration is read as UTF-8 text; a network or parse failure falls through to
            // the outer catch below.
            config = Configuration.read(in);

            config.getResolvedProperties().entrySet().forEach((Map.Entry<String, String> e) -> {
                System.out.println(e.getKey() + " > " + e.getValue());
            });

            // requiresUpdate decides between downloading first and launching straight away.
            boolean updateNeed = config.requiresUpdate();
            System.out.println("need update:" + updateNeed);

            if (updateNeed) {
                // The switch to the progress view is queued on the event dispatch thread, because
                // this method runs on the background thread.
                SwingUtilities.invokeLater(() -> {
                    nWaitingPanel1.setIndeterminate(false);
                    nSwitchPanel1.switchTo(updatingPane, 40);
                });

                Thread.sleep(1000);

                // Downloads go into the temporary zip rather than straight into place;
                // DUpdateHandler.doneDownloads installs from that archive.
                UpdateOptions.ArchiveUpdateOptions uo = UpdateOptions.archive(tmpPth).updateHandler(new DUpdateHandler());

                UpdateResult updateResult = config.update(uo);

                // A failed update is reported through the result rather than thrown. The panel
                // shows the message, listeners get the result, and nothing is launched.
                if (updateResult.getException() != null) {
                    Throwable exception = updateResult.getException();
                    exception.printStackTrace();

                    String cause = "文件下载失败。(" + exception.getMessage() + ")";
                    showFailedInfo(cause);

                    fireOnFailed(updateResult, cause);

                } else {
                    // Listeners hear of success before the launch starts, and an exception from
                    // the launch is only printed.
                    fireOnSuccess(updateResult);
                    try {
                        config.launch(jvmLauncher);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                try {
                    // No update is needed, so the files already present are launched right away.
                    config.launch(jvmLauncher);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Any exception from the steps above that was not handled inside ends up here, and
            // listeners receive a null result.
            showFailedInfo("无法读取配置文件");
            fireOnFailed(null, "无法读取配置文件");
            e.printStackTrace();
            System.err.println("Could not load remote config from:" + getUpdateUrl());
        }
    }

    private void launch() {

    }

    private void showUpdateProgress() {
        nWaitingPanel1.resetTimeCount();
        nSwitchPanel1.switchTo(nWaitingPanel1, 40);
    }

    /**
     * Hides the per-file bar and the speed label, reuses the count label for the cause, and
     * switches to the progress view so the message is visible.
     */
    private void showFailedInfo(String cause) {
        jProgressBar2.setVisible(false);
        jLabel3.setText(cause);
        jLabel3.setVisible(true);
        jLabel2.setVisible(false);

        nSwitchPanel1.switchTo(updatingPane, 40);
    }

    private void fireOnFailed(UpdateResult ur, String message) {
        for (UpdateListener lis : listeners) {
            lis.onDeployFailed(ur, message);
        }
    }

    private void fireOnSuccess(UpdateResult ur) {
        for (UpdateListener lis : listeners) {
            lis.onDeploySuccess(ur);
        }
    }

    private void fireOnUpdateProcess() {
        for (UpdateListener lis : listeners) {
            lis.onStartUpdateProgress();
        }
    }

    @Override
    public void onError(String msg) {
        // Replaces the status text with a failure message and shows the small progress bar.
        jLabel1.setText("启动失败，请重新启动。");
        jProgressBar2.setVisible(true);
    }

    @Override
    public void onStartLauncher() {
        // The overall bar turns indeterminate while the external JVM starts, since that step has
        // no measurable progress.
        jProgressBar1.setIndeterminate(true);
        jLabel1.setText("更新完成，正在启动...");
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        updatingPane = new JPanel();
        jProgressBar1 = new JProgressBar();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jProgressBar2 = new JProgressBar();
        jLabel4 = new JLabel();
        nWaitingPanel1 = new NWaitingPanel();
        jLabel1 = new JLabel();
        nSwitchPanel1 = new NSwitchPanel();
        updateFrom = new JLabel();

        jLabel2.setFont(jLabel2.getFont().deriveFont(jLabel2.getFont().getSize()-2f));
        jLabel2.setText("KB/S");

        jLabel3.setFont(jLabel3.getFont().deriveFont(jLabel3.getFont().getSize()-2f));
        jLabel3.setText("0");

        jProgressBar2.setMaximumSize(new Dimension(32767, 6));

        jLabel4.setBackground(new Color(153, 153, 153));
        jLabel4.setFont(jLabel4.getFont().deriveFont(jLabel4.getFont().getSize()-5f));
        jLabel4.setText("...");

        GroupLayout updatingPaneLayout = new GroupLayout(updatingPane);
        updatingPane.setLayout(updatingPaneLayout);
        // Progress view layout: the overall bar spans the full width. Below it is a row with the
        // count label, the speed label, a 59-pixel-wide file bar, and the file-name label pushed
        // to the right.
        updatingPaneLayout.setHorizontalGroup(
                updatingPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(updatingPaneLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(updatingPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jProgressBar1, GroupLayout.DEFAULT_SIZE, 390, Short.MAX_VALUE)
                .addGroup(updatingPaneLayout.createSequentialGroup()
                .addComponent(jLabel3)
                .addGap(18, 18, 18)
                .addComponent(jLabel2)
                .addGap(18, 18, 18)
                .addComponent(jProgressBar2, GroupLayout.PREFERRED_SIZE, 59, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabel4)))
                .addContainerGap()));
        updatingPaneLayout.setVerticalGroup(
                updatingPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(updatingPaneLayout.createSequentialGroup()
                .addContainerGap(60, Short.MAX_VALUE)
                .addComponent(jProgressBar1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(updatingPaneLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(jLabel2)
                .addComponent(jLabel3)
                .addComponent(jProgressBar2, GroupLayout.PREFERRED_SIZE, 8, GroupLayout.PREFERRED_SIZE)
                .addComponent(jLabel4))
                .addContainerGap(50, Short.MAX_VALUE)));

        jLabel1.setText("正在检查更新...");

        updateFrom.setBackground(new Color(51, 51, 51));
        updateFrom.setFont(updateFrom.getFont().deriveFont(updateFrom.getFont().getSize()-4f));
        updateFrom.setForeground(new Color(153, 153, 153));
        updateFrom.setText("正在检查更新...");

        // The outer layout stacks the status label, the source address and the switch panel; the
        // switch panel takes all remaining height.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(nSwitchPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(updateFrom, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(updateFrom)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(nSwitchPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap()));
    }

    /**
     * Receives update4j callbacks during config.update and mirrors them in the panel's labels and
     * bars. init supplies the context that the other callbacks read from.
     */
    class DUpdateHandler implements UpdateHandler {

        private UpdateContext context = null;

        /**
         * Created in startDownloads and stopped in doneDownloads; the null checks cover progress
         * callbacks that arrive outside that window.
         */
        private SpeedCaler caler = null;

        @Override
        public void init(UpdateContext c) {
            this.context = c;
        }

        @Override
        public void startDownloadFile(FileMetadata file) {
            jProgressBar1.setVisible(true);
            jProgressBar2.setVisible(true);

            jLabel2.setVisible(true);

            System.out.println("updating file:" + file.getPath().getFileName());
        }

        @Override
        public void startDownloads() throws Throwable {
            jLabel1.setText("正在下载更新...");

            // Total bytes across all files that need updating, e.g. files of 1,000, 2,000 and
            // 7,000 bytes give 10,000. SpeedCaler uses this total to turn progress fractions back
            // into bytes.
            long sum = context.getRequiresUpdate().stream().mapToLong(f -> f.getSize()).sum();
            caler = new SpeedCaler(sum);
            caler.start();

            jLabel3.setVisible(true);
            // Shows finished files over required files, e.g. 0/3 when the downloads begin.
            jLabel3.setText(context.getUpdated().size() + "/" + context.getRequiresUpdate().size());

        }

        @Override
        public void doneDownloads() throws Throwable {

            if (caler != null) {
                caler.stop();

            }
            jLabel2.setVisible(false);
            jLabel3.setVisible(false);
            jProgressBar2.setVisible(false);

            // Once the speed thread is stopped and the download widgets are hidden, the downloaded
            // archive is read from its location and its files are installed.
            Archive.read(context.getArchiveLocation()).install(true);
        }

        @Override
        public void updateDownloadFileProgress(FileMetadata file, float frac) throws Throwable {
            jLabel4.setText(file.getPath().getFileName().toString());
            // frac runs from 0 to 1 and the bar uses its default 0–100 range. The cast truncates,
            // so 0.378 shows as 37.
            jProgressBar2.setValue((int) (frac * 100f));

            jLabel3.setText(context.getUpdated().size() + "/" + context.getRequiresUpdate().size());
        }

        @Override
        public void updateDownloadProgress(float frac) throws Throwable {
            // The overall fraction is scaled the same way and also handed to SpeedCaler for its
            // next speed sample.
            jProgressBar1.setValue((int) (frac * 100f));

            if (caler != null) {
                caler.onProgress(frac);
            }
        }
    }

    /**
     * Background sampler that converts the change in overall progress fraction into a download
     * speed for the speed label, once per second. The update thread writes curFrac through
     * onProgress, and the loop runs until stop is called.
     */
    class SpeedCaler implements Runnable {

        boolean stop = false;

        long totalSize = 0;
        /**
         * Time and fraction of the last sample; each pass measures against these and then replaces
         * them.
         */
        long previosProgressTime = System.currentTimeMillis();
        float previosFrac = 0f;
        float curFrac = 0f;

        public SpeedCaler(long total) {
            this.totalSize = total;
        }

        public void stop() {
            stop = true;
        }

        @Override
        public void run() {
            while (!stop) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // An interruption is only logged; the loop ends only when stop is called.
                    Logger.getLogger(NazcaUpdatePanel.class.getName()).log(Level.SEVERE, null, ex);
                }

                float speed = 0;

                long now = System.currentTimeMillis();
                long timeDiff = now - previosProgressTime;
                // A zero time difference would make the float division infinite or NaN, so the
                // speed stays 0 in that case.
                if (timeDiff > 0) {
                    // This gives KB moved per second. For example, with totalSize 10,485,760 and
                    // frac rising from 0.10 to 0.15 over 1,000 ms: 0.05 × 10,485,760 × 1000 / 1000
                    // / 1024 = 512.
                    speed = (curFrac - previosFrac) * totalSize * 1000 / timeDiff / 1024;
                }
                previosFrac = curFrac;
                previosProgressTime = now;

                // The pattern keeps two decimals and requires no integer digit, so 512 shows as
                // 512.00 and 0.5 as .50.
                DecimalFormat df = new DecimalFormat(".00");

                String txt = df.format(speed);

                jLabel2.setText(txt + " KB/s");
            }

            System.out.println("speed caler exsit");
        }

        private void start() {
            // Runs the sampler on its own thread named "speedcaler"; startDownloads calls this
            // once.
            Thread thd = new Thread(this, "speedcaler");
            thd.start();
        }

        public void onProgress(float f) {
            // Only the latest fraction is kept between samples; values set between two samples are
            // overwritten.
            curFrac = f;
        }
    }
}
