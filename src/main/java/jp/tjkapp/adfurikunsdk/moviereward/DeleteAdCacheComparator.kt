package jp.tjkapp.adfurikunsdk.moviereward

import java.io.File
import java.util.Comparator
import comparison.LongUtil

class DeleteAdCacheComparator : Comparator<File> {
    override fun compare(file1: File, file2: File): Int {
        val result: Int
        // Orders cache files by their lastModified timestamps, with the sign given by
        // LongUtil.compare.
        val f1: Long = file1.lastModified()
        val f2: Long = file2.lastModified()
        result = LongUtil.compare(f1,f2)
        return result
    }

}
