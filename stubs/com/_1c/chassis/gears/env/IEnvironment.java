/*
 * Stand-in for the maker's environment library, which no registry serves: only what this project calls.
 */
package com._1c.chassis.gears.env;

/**
 * The environment the caller runs in.
 */
public interface IEnvironment {

    /**
     * @return the operating system of the caller
     */
    OsType getOsType();
}
