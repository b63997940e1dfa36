// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.list;

import java.util.ArrayList;

/** Pks a list is opened on (drill-down). */
public class LinkQueryPkIdCollection extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;

    public void addLinkQueryPkId(Object pk) { add(pk); }
}
