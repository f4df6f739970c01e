/*
 * Marks a class whose names must be kept as they are.
 */
package com.fs.util;

public interface DoNotObfuscate {
}
