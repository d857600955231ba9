package com.example.usbtest.utils

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import com.example.usbtest.filesystem.FileWrapper
import com.example.usbtest.usb.usb.SingletonUsbOtg

/** Paths under the drive's document tree: "otg:/" is its root, "otg:/DIR/FILE" a file in it. */
object OTGUtil {

    fun getDocumentFiles(path: String, context: Context, onFound: (FileWrapper) -> Unit) {
        getDocumentFile(path, context, false)?.listFiles()?.forEach {
            onFound(FileWrapper(it.name, path.trimEnd('/') + "/" + it.name))
        }
    }

    /** The file at the path, or null; with createRecursive, missing folders on the way are made. */
    fun getDocumentFile(path: String, context: Context, createRecursive: Boolean): DocumentFile? {
        val root = SingletonUsbOtg.getInstance().usbOtgRoot ?: return null
        var file = DocumentFile.fromTreeUri(context, root) ?: return null
        path.removePrefix("otg:/").split('/').filter { it.isNotEmpty() }.forEach { name ->
            file = file.findFile(name)
                ?: (if (createRecursive) file.createDirectory(name) else null)
                ?: return null
        }
        return file
    }
}
