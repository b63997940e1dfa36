// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {
}
