/*
 * Three actions for a repeat option: update, create or ignore.
 */
package com.dravovel.enums;

public enum RepeatOptionAction {

    UPDATE,

    CREATE,

    IGNORE;
}
