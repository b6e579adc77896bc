/*
 * What a first look at a file's bytes tells about its format.
 */
package com.dravovik.crashsight.symtabtool.common.goblin;

import lombok.Data;

@Data
public class Hint {
    private final Boolean pe;
}
