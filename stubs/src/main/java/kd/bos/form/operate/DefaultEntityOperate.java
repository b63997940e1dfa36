// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.operate;

/** Entity operations without a class of their own (save, submit, audit, delete, enable ...). */
public class DefaultEntityOperate extends FormOperate {
}
