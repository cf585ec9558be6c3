/*
 * Bundles a form field name, a File and a Long offset, and the only constructor sets all three, so
 * both lateinit fields are always assigned.
 */
package it.syreren.android.smychat.webServiceManager

import java.io.File

class MultipartFile {
    lateinit var formFileName: String
    lateinit var file: File
    var fileOffset: Long = 0

    constructor(formFileName: String, file: File, fileOffset: Long) {
        this.formFileName = formFileName
        this.file = file
        this.fileOffset = fileOffset
    }
}
