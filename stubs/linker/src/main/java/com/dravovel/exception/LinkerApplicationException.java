/* Replaces the Linker core library (the maker's data framework, not served by any registry): a working stand-in written from its callers in this program. */
package com.dravovel.exception;

public class LinkerApplicationException extends RuntimeException {

    public LinkerApplicationException(String message) {
        super(message);
    }
}
