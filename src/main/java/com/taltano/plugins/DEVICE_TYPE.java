/*
 * Printer models that PdaPrinter can switch between; NONE means no model is chosen.
 */
package com.taltano.plugins;

enum DEVICE_TYPE {
    NONE,
    JIA_BO,
    U_BO_XUN
}
