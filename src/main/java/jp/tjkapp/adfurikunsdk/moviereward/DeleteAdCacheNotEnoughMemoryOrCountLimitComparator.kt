package jp.tjkapp.adfurikunsdk.moviereward

import java.io.File
import java.util.Comparator

 class DeleteAdCacheNotEnoughMemoryOrCountLimitComparator : Comparator<File> {
     override fun compare(file1: File, file2: File): Int {
         // Same ordering as DeleteAdCacheComparator: by lastModified, oldest first.
         return file1.lastModified().compareTo(file2.lastModified())
     }

}
