/*
 * Persists Xtream live, movie and series catalogs as binary files under the no-backup directory,
 * one file per profile, server source and catalog type. Each save writes a header (magic number,
 * format version, normalized server URL, save time) and then the catalog as length-prefixed lists
 * and strings into a temporary file, which is then renamed over the target. Each load checks that
 * header and decodes the fields in the same order, deleting any file that fails to parse. Each
 * reader and its matching writer must stay in exact field order.
 */
package com.elvimex.tv.data.xtream

import android.content.Context
import android.system.Os
import com.elvimex.tv.data.library.libraryProfileId
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.security.MessageDigest

class CatalogCacheStore(context: Context) {
    /**
     * Files are named profileId_sourceKey_type.bin. Older files named profileId_type.bin are still
     * read as a fallback.
     */
    private val directory = File(context.applicationContext.noBackupFilesDir, "xtream_catalogs")

    /**
     * Returns null when no file exists, the file belongs to another server, or decoding fails.
     * Channel records do not depend on the format version.
     */
    fun loadLive(credentials: XtreamCredentials): CachedCatalog<XtreamCatalog>? = read(credentials, "live") { input, _ ->
        XtreamCatalog(
            categories = input.readCategories(),
            channels = input.readList(MAX_LIVE_ITEMS) { readChannel() },
        )
    }

    fun saveLive(credentials: XtreamCredentials, catalog: XtreamCatalog) = write(credentials, "live") { output ->
        output.writeCategories(catalog.categories)
        output.writeList(catalog.channels) { writeChannel(it) }
    }

    /**
     * The header version is passed down so that version 3 files, which have no trailer field,
     * still decode.
     */
    fun loadMovies(credentials: XtreamCredentials): CachedCatalog<XtreamMovieCatalog>? = read(credentials, "movies") { input, version ->
        XtreamMovieCatalog(
            categories = input.readCategories(),
            movies = input.readList(MAX_VOD_ITEMS) { readMovie(version) },
        )
    }

    fun saveMovies(credentials: XtreamCredentials, catalog: XtreamMovieCatalog) = write(credentials, "movies") { output ->
        output.writeCategories(catalog.categories)
        output.writeList(catalog.movies) { writeMovie(it) }
    }

    fun loadSeries(credentials: XtreamCredentials): CachedCatalog<XtreamSeriesCatalog>? = read(credentials, "series") { input, version ->
        XtreamSeriesCatalog(
            categories = input.readCategories(),
            series = input.readList(MAX_VOD_ITEMS) { readSeries(version) },
        )
    }

    fun saveSeries(credentials: XtreamCredentials, catalog: XtreamSeriesCatalog) = write(credentials, "series") { output ->
        output.writeCategories(catalog.categories)
        output.writeList(catalog.series) { writeSeries(it) }
    }

    /**
     * The prefix also matches older files without a source key and leftover .bin.tmp files, so
     * every source of the profile is cleared. If the directory is missing, listFiles returns null
     * and nothing happens.
     */
    fun deleteProfileCaches(credentials: XtreamCredentials) {
        val profilePrefix = "${libraryProfileId(credentials)}_"
        directory.listFiles()
            ?.filter { file ->
                file.name.startsWith(profilePrefix) && (file.name.endsWith(".bin") || file.name.endsWith(".bin.tmp"))
            }
            ?.forEach(File::delete)
    }

    fun pruneSources(credentials: XtreamCredentials) {
        val profilePrefix = "${libraryProfileId(credentials)}_"
        val files = directory.listFiles().orEmpty().filter { it.name.startsWith(profilePrefix) && it.name.endsWith(".bin") }
        // The key is the text between the profile prefix and the next underscore. Older
        // profileId_type.bin files yield keys like "live.bin", which fail the 24-hex-digit filter,
        // so pruning never touches them.
        val bySource = files.groupBy { it.name.removePrefix(profilePrefix).substringBefore('_') }
            .filterKeys { key -> key.length == 24 && key.all { it in '0'..'9' || it in 'a'..'f' } }
        val active = listOf(sourceKey(credentials))
        // Sources are ranked by the newest modification time among their files. Example: active A,
        // recency order B, A, C, D gives keep {A, B, C}, and D's files are deleted. If A has no
        // files yet, it still takes one of the three places.
        val recent = bySource.entries
            .sortedByDescending { entry -> entry.value.maxOf(File::lastModified) }
            .map { it.key }
        // The active source plus the most recently used ones, three in all, are kept.
        val keep = (active + recent).distinct().take(3).toSet()
        bySource
            .filterKeys { it !in keep }
            .values
            .flatten()
            .forEach(File::delete)
    }

    private fun cacheFile(credentials: XtreamCredentials, type: String): File =
        File(directory, "${libraryProfileId(credentials)}_${sourceKey(credentials)}_$type.bin")

    /**
     * The first 12 digest bytes become 24 lowercase hex digits, the exact shape pruneSources
     * filters for. Because the URL is normalized first, case and trailing-slash variants share one
     * key.
     */
    private fun sourceKey(credentials: XtreamCredentials): String =
        MessageDigest.getInstance("SHA-256")
            .digest(credentials.serverUrl.cacheSourceServerUrl().toByteArray(Charsets.UTF_8))
            .take(12)
            .joinToString("") { "%02x".format(it) }

    private fun <T> read(
        credentials: XtreamCredentials,
        type: String,
        body: (DataInputStream, Int) -> T,
    ): CachedCatalog<T>? {
        // A file under the older name is still checked against the server URL in its header.
        val file = cacheFile(credentials, type).takeIf(File::isFile)
            ?: File(directory, "${libraryProfileId(credentials)}_$type.bin").takeIf(File::isFile)
            ?: return null
        return runCatching {
            DataInputStream(BufferedInputStream(file.inputStream(), BUFFER_SIZE)).use { input ->
                require(input.readInt() == MAGIC)
                val version = input.readInt()
                require(version in MIN_READABLE_VERSION..VERSION)
                // A cache written for another server is ignored but left on disk.
                if (input.readString() != credentials.serverUrl.cacheSourceServerUrl()) return null
                // The save time is in epoch milliseconds, taken when writing began.
                val cachedAt = input.readLong()
                CachedCatalog(
                    value = body(input, version),
                    savedAtEpochMs = cachedAt,
                )
            }
        }.getOrElse {
            // This covers truncated data (EOFException), out-of-range counts and lengths, and I/O
            // errors. The next load then finds no file and returns null.
            file.delete()
            null
        }
    }

    /**
     * A failure deletes the temporary file and rethrows, so callers see the exception and the
     * previous target stays intact.
     */
    private fun write(credentials: XtreamCredentials, type: String, body: (DataOutputStream) -> Unit) {
        directory.mkdirs()
        val target = cacheFile(credentials, type)
        // The .bin.tmp suffix is what deleteProfileCaches matches when cleaning up interrupted
        // writes.
        val temp = File(directory, "${target.name}.tmp")
        runCatching {
            DataOutputStream(BufferedOutputStream(temp.outputStream(), BUFFER_SIZE)).use { output ->
                output.writeInt(MAGIC)
                output.writeInt(VERSION)
                output.writeString(credentials.serverUrl.cacheSourceServerUrl())
                output.writeLong(System.currentTimeMillis())
                body(output)
            }
            // The rename runs after use has flushed and closed the stream. On the same filesystem
            // it replaces the target in one step, so a reader sees either the old file or the
            // complete new one.
            Os.rename(temp.absolutePath, target.absolutePath)
        }.onFailure { temp.delete() }.getOrThrow()
    }

    private fun DataInputStream.readCategories(): List<XtreamCategory> =
        readList(MAX_CATEGORY_ITEMS) {
            XtreamCategory(id = readString(), name = readString())
        }

    private fun DataOutputStream.writeCategories(categories: List<XtreamCategory>) =
        writeList(categories) {
            writeString(it.id)
            writeString(it.name)
        }

    /**
     * A null channel number is stored as -1, and any negative value reads back as null.
     */
    private fun DataInputStream.readChannel() = XtreamChannel(
        id = readInt(),
        categoryId = readString(),
        name = readString(),
        logoUrl = readNullableString(),
        epgChannelId = readNullableString(),
        number = readInt().takeIf { it >= 0 },
        containerExtension = readString(),
        catchupEnabled = readBoolean(),
        catchupDays = readInt(),
    )

    private fun DataOutputStream.writeChannel(channel: XtreamChannel) {
        writeInt(channel.id)
        writeString(channel.categoryId)
        writeString(channel.name)
        writeNullableString(channel.logoUrl)
        writeNullableString(channel.epgChannelId)
        // -1 is the sentinel for a missing number, matched by takeIf on the read side.
        writeInt(channel.number ?: -1)
        writeString(channel.containerExtension)
        writeBoolean(channel.catchupEnabled)
        writeInt(channel.catchupDays)
    }

    /**
     * NaN marks a missing rating and 0 a missing added time. Any time of 0 or less reads back as
     * null.
     */
    private fun DataInputStream.readMovie(
        version: Int,
    ) = XtreamMovie(
        id = readInt(),
        categoryId = readString(),
        name = readString(),
        posterUrl = readNullableString(),
        containerExtension = readString(),
        rating = readDouble().takeUnless(Double::isNaN),
        year = readNullableString(),
        addedAtEpochSeconds = readLong().takeIf { it > 0L },
        trailer = if (version >= 4) readNullableString() else null,
    )

    private fun DataOutputStream.writeMovie(movie: XtreamMovie) {
        writeInt(movie.id)
        writeString(movie.categoryId)
        writeString(movie.name)
        writeNullableString(movie.posterUrl)
        writeString(movie.containerExtension)
        writeDouble(movie.rating ?: Double.NaN)
        writeNullableString(movie.year)
        writeLong(movie.addedAtEpochSeconds ?: 0L)
        // The trailer is always written, because every new file carries VERSION 4 in its header.
        writeNullableString(movie.trailer)
    }

    /**
     * Uses the same sentinels as movies: NaN for no rating, a non-positive timestamp for none, and
     * a trailer field only from version 4.
     */
    private fun DataInputStream.readSeries(
        version: Int,
    ) = XtreamSeries(
        id = readInt(),
        categoryId = readString(),
        name = readString(),
        posterUrl = readNullableString(),
        plot = readString(),
        cast = readString(),
        director = readString(),
        genre = readString(),
        releaseDate = readString(),
        rating = readDouble().takeUnless(Double::isNaN),
        backdropUrl = readNullableString(),
        lastModifiedEpochSeconds = readLong().takeIf { it > 0L },
        trailer = if (version >= 4) readNullableString() else null,
    )

    private fun DataOutputStream.writeSeries(series: XtreamSeries) {
        writeInt(series.id)
        writeString(series.categoryId)
        writeString(series.name)
        writeNullableString(series.posterUrl)
        writeString(series.plot)
        writeString(series.cast)
        writeString(series.director)
        writeString(series.genre)
        writeString(series.releaseDate)
        writeDouble(series.rating ?: Double.NaN)
        writeNullableString(series.backdropUrl)
        writeLong(series.lastModifiedEpochSeconds ?: 0L)
        writeNullableString(series.trailer)
    }

    /**
     * The count is checked before List allocates, so a corrupt or negative count fails fast
     * instead of allocating a huge list. The IllegalArgumentException lands in read's failure
     * path.
     */
    private inline fun <T> DataInputStream.readList(
        maximum: Int,
        reader: DataInputStream.() -> T,
    ): List<T> {
        val count = readInt()
        require(count in 0..maximum)
        return List(count) { reader() }
    }

    private inline fun <T> DataOutputStream.writeList(
        values: List<T>,
        writer: DataOutputStream.(T) -> Unit,
    ) {
        writeInt(values.size)
        values.forEach { writer(it) }
    }

    /**
     * A string over 2 MiB of UTF-8 fails the require and aborts the whole save through write's
     * failure handling.
     */
    private fun DataOutputStream.writeString(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_STRING_BYTES)
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataOutputStream.writeNullableString(value: String?) {
        // -1 marks null. readString rejects -1, so a null can never be decoded where a required
        // string is expected.
        if (value == null) writeInt(-1) else writeString(value)
    }

    private fun DataInputStream.readString(): String {
        val length = readInt()
        if (length !in 0..MAX_STRING_BYTES) throw EOFException("Invalid cached string length")
        // readFully reads exactly length bytes, for example 5 for "hello", and throws EOFException
        // if the file ends sooner.
        return ByteArray(length).also(::readFully).toString(Charsets.UTF_8)
    }

    private fun DataInputStream.readNullableString(): String? {
        val length = readInt()
        if (length == -1) return null
        if (length !in 0..MAX_STRING_BYTES) throw EOFException("Invalid cached string length")
        return ByteArray(length).also(::readFully).toString(Charsets.UTF_8)
    }

    private companion object {
        /**
         * Must be the first int of every file. Any other value makes read delete the file.
         */
        const val MAGIC = 0x4D434157
        /**
         * Written into each new header. Raising it without keeping the readers compatible would
         * make existing files fail the range check and be deleted.
         */
        const val VERSION = 4
        const val BUFFER_SIZE = 256 * 1024
        const val MAX_STRING_BYTES = 2 * 1024 * 1024
        const val MAX_LIVE_ITEMS = 1_000_000
        const val MAX_VOD_ITEMS = 1_000_000
        const val MAX_CATEGORY_ITEMS = 20_000
        /**
         * The oldest header version still decoded. Files below it are deleted on load.
         */
        const val MIN_READABLE_VERSION = 3
    }
}

private fun String.cacheSourceServerUrl(): String = trim().trimEnd('/').lowercase()
