/*
 * What the shared word-driver engine needs to know of a driver's parsed address: where its words
 * lie, which bit it names and which type its words hold.
 */
package com.rennerio.scadaops.driver;

/**
 * A parsed address in word-addressed PLC memory.
 */
public interface WordAddress {

    /** The protocol's code of the memory area, as sent in read requests. */
    int areaCode();

    /** Index of the first word within the area. */
    int start();

    /** The bit within the first word for BOOL, otherwise -1. */
    int bit();

    WordType type();

    /** Characters of a STRING, otherwise 0. */
    int length();

    /** The address in its one normalized spelling. */
    String canonical();
}
