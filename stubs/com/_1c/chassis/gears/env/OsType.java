/*
 * Stand-in for the maker's environment library, which no registry serves: only what this project calls.
 */
package com._1c.chassis.gears.env;

/**
 * Operating system kinds: Windows, and every other system.
 */
public enum OsType {
    WINDOWS,
    OTHER
}
