// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.mvc.bill;

import kd.bos.mvc.form.FormView;

/** View of a bill or base data form. */
public class BillView extends FormView {
}
