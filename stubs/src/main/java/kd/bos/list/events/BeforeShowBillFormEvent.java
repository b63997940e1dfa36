// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;

/** Fired before a list opens a bill (new or an existing row). */
public class BeforeShowBillFormEvent extends EventObject {
    private final BillShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public BillShowParameter getParameter() { return parameter; }
}
