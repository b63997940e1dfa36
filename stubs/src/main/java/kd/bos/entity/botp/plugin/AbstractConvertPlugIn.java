// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

/** Base of conversion (BOTP) plug-ins. ConvertService sets the entity types before calling the hooks. */
public abstract class AbstractConvertPlugIn {
    private MainEntityType srcMainType;
    private MainEntityType tgtMainType;

    public void setContext(MainEntityType srcMainType, MainEntityType tgtMainType) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
