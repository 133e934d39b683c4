package com.kakao.ad.tracking

import java.io.File
import java.io.IOException

/**
 * The files behind CacheStore: one file an entry in the given folder, named by its write time and
 * read oldest first. Called from CacheStore's single worker thread only.
 */
class DiskCache(path: String) {
    private val dir = File(path)
    private val checkedOut = HashSet<String>()
    private var sequence = 0

    @Throws(IOException::class)
    fun write(time: Long, data: String) {
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Cannot create $dir")
        // zero-padded, so that names sort in the order they were written
        val name = String.format("%016d-%06d", time, sequence++ % 1_000_000)
        val temp = File(dir, "$name.tmp")
        temp.writeText(data)
        if (!temp.renameTo(File(dir, name))) throw IOException("Cannot write $name")
    }

    /**
     * The oldest entry that is not being read already, or null when there is none.
     */
    fun nextSnapshot(): DiskCacheSnapshot? {
        val name = entries().firstOrNull { it.name !in checkedOut }?.name ?: return null
        checkedOut.add(name)
        return DiskCacheSnapshot(File(dir, name))
    }

    fun size(): Int = entries().size

    fun needsTrim(): Boolean = size() > MAX_ENTRIES

    /**
     * Drops the oldest entries that are not being read until MAX_ENTRIES are left.
     */
    @Throws(IOException::class)
    fun trim() {
        val all = entries()
        for (file in all.take(all.size - MAX_ENTRIES)) {
            if (file.name !in checkedOut && !file.delete()) throw IOException("Cannot delete ${file.name}")
        }
    }

    private fun entries(): List<File> =
        (dir.listFiles { f -> f.isFile && !f.name.endsWith(".tmp") } ?: emptyArray()).sortedBy { it.name }

    inner class DiskCacheSnapshot(private val file: File) {

        @Throws(IOException::class)
        fun read(): String = file.readText()

        /**
         * The entry was handled: it is deleted.
         */
        @Throws(IOException::class)
        fun remove() {
            checkedOut.remove(file.name)
            if (file.exists() && !file.delete()) throw IOException("Cannot delete ${file.name}")
        }

        /**
         * The entry was not handled: it stays, to be read again.
         */
        fun abort() {
            checkedOut.remove(file.name)
        }
    }

    companion object {
        const val MAX_ENTRIES = 100
    }
}
