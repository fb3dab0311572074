/*
 * Holds no state: its constructor takes three ints and a string and stores none of them.
 */
package com.cybemex.conv.ui;

final class Spec
{
    public Spec(int p, int l, int q, String r)
    {
    }
}
