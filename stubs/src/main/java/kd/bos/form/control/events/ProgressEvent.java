// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A poll of a progress bar; listeners set the percent to show. */
public class ProgressEvent extends EventObject {
    private int progress;

    public ProgressEvent(Object source, int progress) {
        super(source);
        this.progress = progress;
    }

    public void setProgress(int percent) { this.progress = percent; }
    public int getProgress() { return progress; }
}
