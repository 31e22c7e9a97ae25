/*
 * Keeps a list of entities as a text file with one encoded JSON entity per line, found through
 * getFile. Writes encode each line and reads decode each line before the subclass's fromJson turns
 * it back into an entity. Upsert and the remove methods load the whole list, change it in memory
 * and write it back with saveAll. Every such method is @Synchronized on the store instance, and
 * the lock is reentrant, so the nested loadAll and saveAll calls run inside one locked
 * read-modify-write.
 */
package com.syvonix.lib.applet.cache

import android.content.Context

/**
 * Keeps entities in a file, one encoded JSON entity per line.
 */
abstract class EntityFileStore<T>(context: Context) : BaseStore<T>(context) {
    /**
     * All methods except saveAll pass this same name to getFile, and getDirectoryName returns it
     * too, so each instance uses a single file.
     */
    private val directory = "data"

    override fun getDirectoryName(entity: List<T>): String {
        return directory
    }

    abstract fun fromJson(content: String): T?

    @Synchronized
    open fun loadAll(): List<T>? {
        // Returns null when the file doesn't exist, which is not the same as an empty list from an
        // existing file with no entities.
        return loadFromFile(directory)
    }

    @Synchronized
    open fun save(entity: T) {
        val file = getFile(directory)
        ensureDirectory(file)
        val json = gson.toJson(entity)
        // Appending skips the key check, so one key can end up on several lines; the next upsert
        // with that key removes all of them.
        file.appendText(encode(json) + "\n")
    }

    @Synchronized
    open fun saveAll(entity: List<T>) {
        val file = getFile(getDirectoryName(entity))
        ensureDirectory(file)
        val serialized = entity.joinToString(separator = "\n") { encode(toJson(it)) }
        // Replaces the whole file. The trailing newline keeps a later save from joining the last
        // line, and an empty list writes only a blank line, which loadFromFile skips.
        file.writeText("$serialized\n")
    }

    open fun toJson(entity: T): String {
        return gson.toJson(entity)
    }

    @Synchronized
    open fun clear() {
        deleteFile(directory)
    }

    @Synchronized
    fun upsert(entity: T) {
        val all = (loadAll() ?: emptyList()).toMutableList()
        // Matches by key, not equality. With stored keys a, b, c, upserting b gives a, c, b, so
        // the newest entry moves to the end.
        all.removeAll { getKey(it) == getKey(entity) }
        all.add(entity)
        saveAll(all)
    }

    @Synchronized
    fun removeById(id: String) {
        val all = (loadAll() ?: emptyList()).toMutableList()
        all.removeAll { getKey(it) == id }
        saveAll(all)
    }

    @Synchronized
    fun removeAll(entities: List<T>) {
        val all = (loadAll() ?: emptyList()).toMutableList()
        // Removes an entity when its key matches the key of any entity passed in.
        all.removeAll { entities.map { getKey(it) }.contains(getKey(it)) }
        saveAll(all)
    }

    abstract fun getKey(entity: T): String

    @Synchronized
    fun removeWhere(predicate: (T) -> Boolean) {
        val all = (loadAll() ?: emptyList()).toMutableList()
        all.removeAll(predicate)
        saveAll(all)
    }

    override fun parseLines(content: String): List<T>? {
        // Unlike loadFromFile, this doesn't call decode, so it expects plain JSON lines.
        return content.split("\n").filter { it.isNotEmpty() }.mapNotNull {
            fromJson(it)
        }
    }

    @Synchronized
    open fun loadFromFile(id: String): List<T>? {
        val file = getFile(id)
        if (!file.exists()) {
            return null
        }
        // Lines that are blank or whose fromJson returns null are dropped silently.
        return file.readLines().filter { it.isNotBlank() }.mapNotNull {
            val text = decode(it)
            fromJson(text)
        }
    }

    override fun serialize(entity: List<T>): String {
        return entity.joinToString(separator = "\n") {
            gson.toJson(it)
        }
    }
}
