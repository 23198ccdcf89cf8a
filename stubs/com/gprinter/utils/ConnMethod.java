/*
 * Replacement for the printer maker's SDK (not served by any registry): how the printer is reached.
 */
package com.gprinter.utils;

public enum ConnMethod {
    /**
     * Only Bluetooth here; the SDK also reaches printers over USB and Wi-Fi.
     */
    BLUETOOTH
}
