// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.field;

/** Reference to a bill; its F7 works as a basedata F7. */
public class RefBillEdit extends BasedataEdit {
}
