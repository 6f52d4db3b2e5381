package com.misc.objc;

/**
 * The reading half of a CFStream socket pair.
 */
public class CFReadStream extends CFStream {
}
