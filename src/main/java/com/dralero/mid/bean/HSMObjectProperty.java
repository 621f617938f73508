package com.dralero.mid.bean;

/**
 * An object kept in the hardware security module (HsmDevInf).
 */
public class HSMObjectProperty {
}
