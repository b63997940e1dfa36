// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
