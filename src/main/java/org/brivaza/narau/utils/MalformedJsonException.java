/*
 * Signals JSON text that breaks the syntax rules, as a checked IOException.
 */
package org.brivaza.narau.utils;

import java.io.IOException;

public final class MalformedJsonException extends IOException {
    private static final long serialVersionUID = 1L;

    public MalformedJsonException(String msg) {
        super(msg);
    }
  }
