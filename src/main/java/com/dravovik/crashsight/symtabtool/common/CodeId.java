/*
 * The code id of an image: its timestamp and image size in hex, as the INFO CODE_ID line shows it.
 */
package com.dravovik.crashsight.symtabtool.common;

import lombok.Data;

@Data
public class CodeId {
    private final String inner;
}
