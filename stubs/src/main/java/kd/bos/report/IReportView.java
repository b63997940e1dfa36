// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.report;

import kd.bos.form.IFormView;

/** View of a report form. */
public interface IReportView extends IFormView {
    /** Runs the report query again with the current filters. */
    void refresh();
}
