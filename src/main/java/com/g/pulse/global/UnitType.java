/*
 * Declares five unit constants, M, KM, KMH, CM and KG, as an enum.
 */
package com.g.pulse.global;

public enum UnitType {
    M,
    KM,
    KMH,
    CM,
    KG
}
