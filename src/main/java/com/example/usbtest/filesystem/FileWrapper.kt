package com.example.usbtest.filesystem

/** A file found on the drive: its name and its "otg:/" path. */
class FileWrapper(val name: String?, val path: String)
