/*
 * Holds three values in public mutable fields; Processor queues session id, channel and timeout
 * this way.
 */
package com.qq.navi;

/**
 * Three values handed over together.
 */
public class Ternary<A, B, C> {

    public A first;

    public B second;

    public C third;

    public Ternary(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
