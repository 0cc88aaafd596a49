// Stand-in for the hybrid-app engine (host program, not served): the value a jsmethod_*_sync
// method hands back to the page script.
package com.uzmap.pkg.uzcore.uzmodule;

public class ModuleResult {
    private final Object value;

    public ModuleResult(boolean value) {
        this.value = value;
    }

    public ModuleResult(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
