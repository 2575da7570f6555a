package com.dravovel.program.service.executor;

/**
 * Enumerates the SCRIPT, VALUE and NIL assignment kinds; package-private.
 */
enum AssignType {

    SCRIPT,
    VALUE,
    NIL

}
