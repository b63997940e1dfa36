// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.coderule.api;

/** A code rule (a `bos_coderule` row), by its name. */
public class CodeRuleInfo {
    private final String name;

    public CodeRuleInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
