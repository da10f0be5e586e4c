/*
 * Holds five values of any types in public mutable fields, set by the constructor in argument
 * order and then read or replaced directly.
 */
package com.qq.navi.udp;

/**
 * Five values handed over together.
 */
public class Quin<A, B, C, D, E> {

    public A first;

    public B second;

    public C third;

    public D forth;

    public E fifth;

    public Quin(A first, B second, C third, D forth, E fifth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.forth = forth;
        this.fifth = fifth;
    }
}
