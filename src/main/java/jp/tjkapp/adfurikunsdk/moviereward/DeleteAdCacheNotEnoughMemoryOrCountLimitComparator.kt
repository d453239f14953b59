package jp.tjkapp.adfurikunsdk.moviereward

import java.io.File
import java.util.Comparator
import comparison.LongUtil

 class DeleteAdCacheNotEnoughMemoryOrCountLimitComparator : Comparator<File> {
     override fun compare(file1: File, file2: File): Int {
         // Same ordering as DeleteAdCacheComparator: by lastModified, through LongUtil.compare.
         return LongUtil.compare(file1.lastModified() , file2.lastModified())
     }

}
