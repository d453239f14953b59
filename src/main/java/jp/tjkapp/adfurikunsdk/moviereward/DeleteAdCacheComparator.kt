package jp.tjkapp.adfurikunsdk.moviereward

import java.io.File
import java.util.Comparator

class DeleteAdCacheComparator : Comparator<File> {
    override fun compare(file1: File, file2: File): Int {
        // Orders cache files by their lastModified timestamps, oldest first.
        return file1.lastModified().compareTo(file2.lastModified())
    }

}
