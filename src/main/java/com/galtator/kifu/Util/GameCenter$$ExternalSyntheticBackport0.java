/*
 * Declares an empty final class, with no members, in this package.
 */
package com.galtator.kifu.Util;

public final class GameCenter$$ExternalSyntheticBackport0 {}
