// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
