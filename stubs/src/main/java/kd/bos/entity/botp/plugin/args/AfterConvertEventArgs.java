// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

public class AfterConvertEventArgs {
    private final ExtendedDataEntitySet targetExtDataEntitySet;

    public AfterConvertEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }
}
