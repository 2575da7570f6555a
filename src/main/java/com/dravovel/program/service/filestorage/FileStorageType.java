/*
 * Names the storage backends an implementation can report through getFileStorageType.
 */
package com.dravovel.program.service.filestorage;

public enum FileStorageType {

    LOCAL,

    QINIU
}
