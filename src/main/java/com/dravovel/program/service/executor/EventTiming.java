/*
 * Record lifecycle moments; the codes are distinct bits, so they combine into a mask.
 */
package com.dravovel.program.service.executor;

public enum EventTiming {
    ON_CREATE(1), ON_UPDATE(2), ON_DELETE(4);
    private int code;

    EventTiming(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
