/*
 * An immutable key and value, with Lombok-generated getters, equals and hashCode.
 */
package com.dravovik.crashsight.symtabtool.common;

import lombok.Data;

@Data
public class Pair<K, V> {
    private final K key;
    private final V value;
}
