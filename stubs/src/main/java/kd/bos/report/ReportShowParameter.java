// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

/** Show parameter of a report form. */
public class ReportShowParameter extends FormShowParameter {
}
