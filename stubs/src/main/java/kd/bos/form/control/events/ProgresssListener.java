// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
