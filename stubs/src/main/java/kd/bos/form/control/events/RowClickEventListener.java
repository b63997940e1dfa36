// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.control.events;

/** No abstract methods: plug-ins implement it without declaring any. */
public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent e) { }
}
