/*
 * The logical operators, AND and OR, for a repeat option.
 */
package com.dravovel.enums;

public enum RepeatOptionOperator {

    AND,

    OR;
}
