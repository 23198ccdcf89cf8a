/*
 * Replacement for the printer maker's SDK (not served by any registry): the printer's command set.
 */
package com.gprinter.utils;

public enum Command {
    /**
     * Only TSC here; the SDK also has ESC and CPCL.
     */
    TSC
}
