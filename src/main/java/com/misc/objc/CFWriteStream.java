package com.misc.objc;

/**
 * The writing half of a CFStream socket pair.
 */
public class CFWriteStream extends CFStream {
}
