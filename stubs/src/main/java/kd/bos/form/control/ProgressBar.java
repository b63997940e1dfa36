// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/** Progress bar: while started, the client polls it and its listeners set the percent. */
public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private int percent;
    private boolean started;

    public void addProgressListener(ProgresssListener l) { listeners.add(l); }
    public void setPercent(int p) { this.percent = p; }
    public void start() { started = true; }
    public void stop() { started = false; }
    public boolean isStarted() { return started; }

    /** One poll of the client while the bar runs: onProgress on the listeners; returns the percent shown. */
    public int poll() {
        if (started) {
            ProgressEvent e = new ProgressEvent(this, percent);
            for (ProgresssListener l : new ArrayList<>(listeners)) l.onProgress(e);
            percent = e.getProgress();
        }
        return percent;
    }
}
