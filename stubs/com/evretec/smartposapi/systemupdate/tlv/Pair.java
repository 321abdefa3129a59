/*
 * Stand-in for the terminal vendor's Pair (com.evretec.smartposapi.systemupdate.tlv; no registry serves it): a TLV value and its kind (TagBinaryValue or TagHexValue).
 */
package com.evretec.smartposapi.systemupdate.tlv;

public class Pair<K, V> {
    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() { return key; }
    public V getValue() { return value; }
}
