package com.cybemex.include;

/**
 *  Empty marker class. Runtime applications test for presence of this class
 *  to select the qbo format.
 */
public final class QTQBO
{
}
