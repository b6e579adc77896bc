/*
 * Holds four values of independent types, each fixed once by the all-arguments constructor.
 */
package com.dravovik.crashsight.symtabtool.pdb.types;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class Quaternion<A, B, C, D> {
    public final A v1;
    public final B v2;
    public final C v3;
    public final D v4;
}
