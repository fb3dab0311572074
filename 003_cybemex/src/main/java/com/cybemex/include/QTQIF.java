package com.cybemex.include;

/**
 * Marker class: when it is present, the converter writes QIF instead of CSV.
 */
public final class QTQIF {

}
