/*
 * Holds a mutable repeat count that starts at one and rises only via inc.
 */
package org.welrazo.v2c;

public class V2CRepNumHolder {

    int nRepeat = 1;

    void inc() { ++nRepeat; }

}
