// Stand-in for libaums' javafs module, which no registry serves: it hands on to the FAT32 file
// system reader of the served libaums 0.6.0.
package me.jahnen.libaums.javafs

import com.github.mjdev.libaums.fs.FileSystemCreator
import com.github.mjdev.libaums.fs.fat32.Fat32FileSystemCreator

class JavaFsFileSystemCreator : FileSystemCreator by Fat32FileSystemCreator()
