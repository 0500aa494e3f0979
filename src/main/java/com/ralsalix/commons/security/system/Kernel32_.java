package com.ralsalix.commons.security.system;

import com.sun.jna.Library;

/**
 * Declares no native functions, so nothing can be called through it.
 */
public interface Kernel32_ extends Library {

}
